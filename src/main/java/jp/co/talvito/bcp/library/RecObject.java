/*
 * Holds one received payload string and its status; SetRecDataEx stores a trimmed slice of raw
 * text plus the status, GetRecData returns both, and clone copies both fields into a new instance.
 */
package jp.co.talvito.bcp.library;

class RecObject implements Cloneable {
	String		lpData = null;
	protected long mReceiveStatus = 0;

	public RecObject() {
		lpData = null;
		lpData = new String("");
		mReceiveStatus = 0;
	}
	
	void Finalize()
	{
		lpData = null;
	}
	@Override
	public RecObject clone() {
		RecObject cloned = new RecObject();
		cloned.lpData = lpData;
		cloned.mReceiveStatus = mReceiveStatus;
		return cloned;
	}

	public long GetRecData(StringRef szData)
	{
		if (lpData != null) {
			szData.stringValue = lpData;
		} else {
			szData.stringValue = "";
		}
		return mReceiveStatus;
	}

	public void SetRecDataEx(int mStateCode, String szTemp, int iSize)
	{
		if (szTemp != null && iSize != 0) 
		{
			// Drops the first two characters and everything from index iSize-4 on; with iSize 10
			// it keeps characters 2 to 5, so iSize must be at least 6 and at most the text length.
			lpData = szTemp.substring(2, iSize - 4);
		}
		// Masking keeps the code unsigned in the long, so -1 is stored as 4294967295.
		mReceiveStatus = mStateCode & 0xffffffffL;
	}
}
