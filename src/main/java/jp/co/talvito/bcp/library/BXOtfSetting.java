/*
 * Holds five integer settings, and Clear resets them to 0, except CharFormat, which it sets to 1.
 */
package jp.co.talvito.bcp.library;

class BXOtfSetting {
	public BXOtfSetting() {
		Clear();
	}

	@Override
	protected void finalize() {
		Clear();
	}

	public void Clear() {
		Enable = 0;
		Send = 0;
		Algorithm = 0;
		UnknownChar = 0;
		CharFormat = 1;
	}

	public int Enable;
	public int Send;
	public int Algorithm;
	public int UnknownChar;
	public int CharFormat;
}
