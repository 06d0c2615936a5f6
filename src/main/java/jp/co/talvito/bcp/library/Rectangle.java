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
		
		// The Extention key is read first and the 拡張 section is only a fallback. An empty value in
		// both fails the load.
		szParam = GetPrivateProfileString("Extention",szIndex,"",fileName);
		if (szParam.length() == 0) {
			szParam = GetPrivateProfileString("拡張",szIndex,"",fileName);
			
			if (szParam.length() == 0) {
				return false;
			}
		}

		String mStr = Generate.GetOneFieldFromString(szParam, 0);
		try {
			// A non-numeric first field sets DrawFlag to 0 rather than failing.
			DrawFlag = Integer.parseInt(mStr);
		} catch( NumberFormatException e ) {
			DrawFlag = 0;
		}
		
		// A missing PREXTENTION entry is allowed, since its empty field parses to 0.
		szParam = GetPrivateProfileString("PREXTENTION",szIndex,"",fileName);
		mStr = Generate.GetOneFieldFromString(szParam, 0);
		try {
			PointLine = Integer.parseInt(mStr);
		} catch( NumberFormatException e ) {
			PointLine = 0;
		}
		
		return true;
	}

	@Override
	public boolean SetDataCommand(int mJobId, TRANSBLOCK Tran, BarSet cCurrentSet, ComStruct mComStr)
	{
		super.SetCtlCode(mJobId);
		String szValue;
		// Only top and bottom widen to five digits, so the command grows from 33 to 35 characters.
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
		byte[] mData = GetBytes(szValue, szValue.length(), null);
		int mI = 0;
		// Copies the command in pieces of at most COMMANDSIZE. Each piece is appended after the
		// block's current BlockSize.
		while( mI < mData.length) {
			int mSize = mData.length - mI;
			int mCnt  = Math.min(mComStr.COMMANDSIZE,mSize);
			byte[] mBuf = new byte[mCnt];
			
			TRANSBLOCK tb = mComStr.GetTransBlock(mCnt);
			System.arraycopy(mData, mI, mBuf,0,mCnt);
			
			System.arraycopy(mBuf,0,tb.pBlock,tb.BlockSize,mCnt);
			
			tb.BlockSize += mCnt;
			
			mI += mCnt;
		}
		return true;
	}
	
	@Override
	public int GetSendDataSize() {
		// This is the four-digit command with a one-digit PointLine: 1+3+20+2+1+4+2 = 33.
		return 33;
	}
}
