/*
 * Turns one PDF417 field from a profile file into printer command strings. LoadFigure reads the
 * common settings through Figure, then SCC level, columns, rows, height and rotation from the
 * "Extention" (or "拡張") section and the data from "Sample" (or "データ"), so it has to run before the
 * command builders. SetFormatCommand appends an XB format command built from the position that
 * SetXYPos computes and these settings. SetDataCommand appends an RB command wrapping the data,
 * copied in chunks into blocks from ComStruct, and the two size methods report the byte counts for
 * those commands.
 */
package jp.co.talvito.bcp.library;

import java.io.UnsupportedEncodingException;

/**
 * The class for converting a PDF417 format.
 */
class Pdf417 extends Figure {

	/**
	 * Own copy of the rotation flags, filled by SetRotate and read by SetXYPos.
	 */
	protected BarRotate m_BarRotate = new BarRotate();

	/**
	 * A nonzero value makes SetDataCommand apply a check digit; LoadFigure in this class does not
	 * set it.
	 */
	protected char iCheckDigit = 0;
	protected long  Increment = 0;
	protected int Rotation = 0;
	protected int Height = 0;
	protected int Rows = 0;
	protected int Col = 0;
	protected int SccLevel = 0;
	protected int BarLeng = 0;

	public Pdf417(Generate.ProfileInterface profileInterface)
	{
		super(profileInterface);
	}

	// スタートコマンドにセットするコントロールコード(cmd)を取得する。
	@Override
	public int CheckObjID()
	{
		return 3;
	}

	/**
	 * データコマンドを作成する.<br>
	 * 
	 * @param ctlcode  スタートコマンドのコントロールコード
	 * @param pTransBlock  転送用のブロック情報
	 */
	@Override
	public boolean SetDataCommand(int ctlcode, TRANSBLOCK pTransBlock, BarSet pBarInfo, ComStruct pComSet)
	{
		super.SetCtlCode(ctlcode);
		// After these assignments both m_szIssData and m_szIssData2 hold the loaded data.
		m_szIssData2 = m_szIssData;
		m_szIssData = "";
		m_szIssData = m_szIssData2;

		m_szIssData2 = "";
		m_szIssData2 = m_szIssData;

		// The check digit and Set2BarData run before m_szIssData2 is wrapped into the command
		// below.
		if(iCheckDigit != 0)
			SetCheckDigit(iCheckDigit);
		Set2BarData();

		// The frame is cTop, "RB", the object id as two digits, ';', the data and cLast1 and
		// cLast2.
		String str = String.format("%1$cRB%2$02d;", cTop, m_ObjID) + m_szIssData2 + String.format("%1$c%2$c", cLast1, cLast2);

		byte[] strArray = null;
		try {
			// If the encoding is unsupported, nothing is written and false is returned.
			strArray = str.getBytes(GetCurrentEncoding().name());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		}

		int istr = 0;
		int size = 0;
		int orgSize = strArray.length;
		// Splits the bytes into pieces of at most COMMANDSIZE; with COMMANDSIZE 100 and 250 bytes,
		// the chunks are 100, 100 and 50. Each one goes into the block GetTransBlock returns for
		// that size, at its BlockSize offset. Reassigning the parameter does not change the
		// caller's reference.
		while (orgSize > istr) {
			// 一度に送るコマンドデータサイズ計算
			size = Math.min(pComSet.COMMANDSIZE, orgSize - istr);
			byte[] tmp = new byte[size];
			// 送信用データ作成
			pTransBlock = pComSet.GetTransBlock(tmp.length);
			System.arraycopy(strArray, istr, tmp, 0, tmp.length);

			System.arraycopy(tmp, 0, pTransBlock.pBlock, pTransBlock.BlockSize, tmp.length);
			pTransBlock.BlockSize += tmp.length;
			// 現在の処理サイズ更新
			istr = istr + size;
		}

		return true;
	}

	// 印字フォーマットコマンドデータを返す。
	@Override
	public boolean SetFormatCommand(int ctlcode, TRANSBLOCK pTransBlock, BarSet pBarInfo, ComStruct pComSet)
	{
		super.SetCtlCode(ctlcode);
		
		StartPosition startpos = new StartPosition(0,0);
		// SetXYPos fills startpos from the rotation, the field rectangle and the rotation flags.
		SetXYPos(Rotation, this.mFieldRect, m_BarRotate, startpos);

		String  stNewFormat;
		// Y values above 9999 need five digits: 12345 prints as "12345", while 800 prints as
		// "0800" in the four-digit form.
		if (startpos.pY > 9999){
			stNewFormat = String.format("%1$cXB%2$02d;%3$04d,%4$05d,P,%5$02d,%6$02d,%7$02d,%8$d,%9$04d%10$c%11$c",
				cTop,
				m_ObjID, startpos.pX, startpos.pY,
				SccLevel, Rows, Col, Rotation, Height,
				cLast1, cLast2);
		} else {
			stNewFormat = String.format("%1$cXB%2$02d;%3$04d,%4$04d,P,%5$02d,%6$02d,%7$02d,%8$d,%9$04d%10$c%11$c",
				cTop,
				m_ObjID, startpos.pX, startpos.pY,
				SccLevel, Rows, Col, Rotation, Height,
				cLast1, cLast2);
		}
		
		byte[] strArray = GetBytes(stNewFormat, stNewFormat.length(), null);
		System.arraycopy(strArray, 0, pTransBlock.pBlock, pTransBlock.BlockSize, strArray.length);
		// The four-digit-Y form is 35 bytes when every field fits its width (GetSendFormatSize),
		// the five-digit-Y form one more.
		pTransBlock.BlockSize += strArray.length;

		return true;
	}

	@Override
	public boolean LoadFigure(int index, String fileName)
	{
		// 1.共通部分の印字項目を取得
		if(!super.LoadFigure(index, fileName))
			return false;

		// 2.＜Exten″ion＞から印字位置（その他の情報）の取得
		String key = Integer.toString(index);
		// The English section name is tried first and the Japanese one is the fallback; if neither
		// has this index, loading fails.
		String data = GetPrivateProfileString("Extention", key, "", fileName);
		if(data.length()==0)
		{
			data = GetPrivateProfileString("拡張", key, "", fileName);
			if(data.length()==0)
				return false;
		}

		// SCC level
		String szInt = Generate.GetOneFieldFromString(data, 0);
		try{
			SccLevel = Integer.parseInt(szInt);
		}catch(NumberFormatException x){
			SccLevel = 0;
		}
		
		// Col.
		szInt = Generate.GetOneFieldFromString(data, 2);
		try{
			Col = Integer.parseInt(szInt);
		}catch(NumberFormatException x){
			Col = 0;
		}

		// Rows
		szInt = Generate.GetOneFieldFromString(data, 3);
		try{
			Rows = Integer.parseInt(szInt);
		}catch(NumberFormatException x){
			Rows = 0;
		}

		// Height
		szInt = Generate.GetOneFieldFromString(data, 4);
		try{
			Height = Integer.parseInt(szInt);
		}catch(NumberFormatException x){
			Height = 0;
		}
		
		// Rotation
		szInt = Generate.GetOneFieldFromString(data, 5);
		try{
			Rotation = Integer.parseInt(szInt);
		}catch(NumberFormatException x){
			Rotation = 0;
		}

		// 3.データを設定
		String sampleData = GetPrivateProfileString("Sample", key, "", fileName);
		if(sampleData.length()==0)
		{
			sampleData = GetPrivateProfileString("データ", key, "", fileName);
			if(sampleData.length()==0)
				return false;
		}

		// Only the first field of the sample entry becomes the print data.
		m_szIssData = Generate.GetOneFieldFromString(sampleData, 0);
		CheckCrlf();
		
		return true;
	}	

	// 個別定義の回転情報を渡す
	@Override
	public void SetRotate(BarRotate pRotate){
		// The flags are copied rather than the object being kept, so later changes to the caller's
		// object do not affect this field.
		m_BarRotate.Rotate0 = pRotate.Rotate0;
		m_BarRotate.Rotate90 = pRotate.Rotate90;
		m_BarRotate.Rotate180 = pRotate.Rotate180;
		m_BarRotate.Rotate270 = pRotate.Rotate270;
	}

	@Override
	protected void finalize() {
	}


	@Override
	public int GetSendDataSize(){
		byte[] strArray = null;
		try {
			// Reads m_szIssData2, which SetDataCommand fills, so the result reflects the data as
			// prepared there.
			strArray = m_szIssData2.getBytes(GetCurrentEncoding().name());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		int orgSize = (strArray == null ? 0 : strArray.length);
		// コマンド分を加算
		orgSize += 8;
		return orgSize;
	}
	
	@Override
	public int GetSendFormatSize(){
		return 35;
	}
}
