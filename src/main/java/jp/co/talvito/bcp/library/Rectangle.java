/*
 * Reads a draw flag and a point-line value for one figure index from a profile file, then turns
 * the field rectangle into an LC command and appends its bytes into transfer blocks. LoadFigure
 * must succeed before SetDataCommand, or PointLine stays 0. Values that are missing or non-numeric
 * fall back to 0, not to an error.
 */
package jp.co.talvito.bcp.library;

class Rectangle extends Figure {
	private int		PointLine = 0;
	private int		DrawFlag = 0;
	public Rectangle(@SuppressWarnings("rawtypes") Generate.ProfileInterface iniCtrl)
	{
		super(iniCtrl);
	}
	@Override
	public boolean LoadFigure(int Index, String fileName)
	{
		if( !super.LoadFigure(Index,fileName) ){
			return false;
		}

		String szParam;
		String szIndex;

		szIndex = Integer.toString(Index);
		
		// The Extention section is tried first and the 拡張 section only when it yields nothing; if
		// both are empty the figure fails to load.
		szParam = GetPrivateProfileString("Extention",szIndex,"",fileName);
		if (szParam.length() == 0) {
			szParam = GetPrivateProfileString("拡張",szIndex,"",fileName);
			
			if (szParam.length() == 0) {
				return false;
			}
		}

		// Only the first field is used; text such as "abc" fails parsing and leaves the flag at 0.
		String field = Generate.GetOneFieldFromString(szParam, 0);
		try {
			DrawFlag = Integer.parseInt(field);
		} catch( NumberFormatException e ) {
			DrawFlag = 0;
		}
		
		// No fallback section here, so a missing entry yields an empty string, which fails parsing
		// and gives 0.
		szParam = GetPrivateProfileString("PREXTENTION",szIndex,"",fileName);
		field = Generate.GetOneFieldFromString(szParam, 0);
		try {
			PointLine = Integer.parseInt(field);
		} catch( NumberFormatException e ) {
			PointLine = 0;
		}
		
		return true;
	}

	@Override
	public boolean SetDataCommand(int ctlCode, TRANSBLOCK block, BarSet barSet, ComStruct comStruct)
	{
		super.SetCtlCode(ctlCode);
		String szValue;
		// When top or bottom passes 9999, those two widen to five digits, so a top of 500 prints
		// as 00500 rather than 0500.
		if (mFieldRect.getTop() > 9999 || mFieldRect.getBottom() > 9999) {
			szValue = String.format("%1$cLC;%2$04d,%3$05d,%4$04d,%5$05d,%6$c,%7$d,000%8$c%9$c",
					cTop,
					mFieldRect.getLeft(),
					mFieldRect.getTop(),
					mFieldRect.getRight(),
					mFieldRect.getBottom(),
					'1',
					PointLine,
					cLast1,
					cLast2
					);
		} else {
			szValue = String.format("%1$cLC;%2$04d,%3$04d,%4$04d,%5$04d,%6$c,%7$d,000%8$c%9$c",
					cTop,
					mFieldRect.getLeft(),
					mFieldRect.getTop(),
					mFieldRect.getRight(),
					mFieldRect.getBottom(),
					'1',
					PointLine,
					cLast1,
					cLast2
					);
		}
		byte[] data = GetBytes(szValue, szValue.length(), null);
		int pos = 0;
		// Copies the command in chunks of at most COMMANDSIZE bytes, each appended at the current
		// end of the block GetTransBlock returns; 40 bytes with a size of 32 go as 32, then 8.
		while( pos < data.length) {
			int restSize = data.length - pos;
			int size  = Math.min(comStruct.COMMANDSIZE,restSize);
			byte[] buf = new byte[size];
			
			TRANSBLOCK tb = comStruct.GetTransBlock(size);
			System.arraycopy(data, pos, buf,0,size);
			
			System.arraycopy(buf,0,tb.pBlock,tb.BlockSize,size);
			
			// Advancing BlockSize makes the next chunk land after this one, not over it.
			tb.BlockSize += size;
			
			pos += size;
		}
		return true;
	}
	
	@Override
	public int GetSendDataSize() {
		return 33;
	}
}
