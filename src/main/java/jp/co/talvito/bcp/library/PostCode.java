/*
 * Builds the printer command strings for a postal barcode field read from a profile file.
 * LoadFigure reads the common settings, then fifteen comma fields from "Extention" (or "拡張"),
 * including the bar kind, bar widths and spaces, height, check digit, increment and orientation,
 * followed by the data from "Sample" (or "データ"). SetFormatCommand appends an XB command with the
 * position from SetXYPos, SetDataCommand appends an RB command carrying the data in COMMANDSIZE
 * chunks, and the size methods give their byte counts.
 */
package jp.co.talvito.bcp.library;

import java.io.UnsupportedEncodingException;

/**
 * The class for converting a PostNet, Customer barcode format.
 */
class PostCode extends Figure {
	// <b>Save the rotation data of the barcode.</b><br>
	protected BarRotate m_BarRotate = new BarRotate();

	protected char iCheckDigit = 0;
	protected long  Increment = 0;
	protected int GuardBar=0;
	protected int BarHeight=0;
	protected char CDKind=0;
	protected int Orientation=0;
	protected int UnderChar=0;
	protected int CharSpace=0;
	protected int WideSpace=0;
	protected int NarrowSpace=0;
	protected int WideBar=0;
	protected int NarrowBar=0;
	protected int BarLeng = 0;
	protected int BarKind = 0;

	public PostCode(Generate.ProfileInterface profileInterface){
		super(profileInterface);
	}

	@Override
	public boolean SetDataCommand(int ctlcode, TRANSBLOCK pTransBlock, BarSet pBarInfo, ComStruct pComSet){
		super.SetCtlCode(ctlcode);

		// After these assignments both data strings hold the loaded data, which is what the
		// command below wraps.
		m_szIssData2 = m_szIssData;
		m_szIssData = "";
		m_szIssData = m_szIssData2;

		m_szIssData2 = "";
		m_szIssData2 = m_szIssData;

		String str = String.format("%1$cRB%2$02d;", cTop, m_ObjID) + m_szIssData2 + String.format("%1$c%2$c", cLast1, cLast2);

		byte[] strArray = null;
		try {
			strArray = str.getBytes(GetCurrentEncoding().name());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		}

		int istr = 0;
		int size = 0;
		int orgSize = strArray.length;
		// For example, with COMMANDSIZE 100, a 250-byte command is copied in pieces of 100, 100
		// and 50, each appended at the BlockSize offset of the block GetTransBlock returns.
		while(orgSize > istr){
			size = Math.min(pComSet.COMMANDSIZE, orgSize - istr);
			byte[] tmp = new byte[size];
			pTransBlock = pComSet.GetTransBlock(tmp.length);
			System.arraycopy(strArray, istr, tmp, 0, tmp.length);

			System.arraycopy(tmp, 0, pTransBlock.pBlock, pTransBlock.BlockSize, tmp.length);
			pTransBlock.BlockSize += tmp.length;
			istr = istr + size;

		}

		return true;
	}

	@Override
	public int GetSendDataSize(){
		byte[] strArray = null;
		try {
			strArray = m_szIssData2.getBytes(GetCurrentEncoding().name());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		int orgSize = (strArray == null ? 0 : strArray.length);
		// コマンド分を加算
		orgSize += 8;
		return orgSize;
	}

	// 印字フォーマットコマンドデータを返す。
	@Override
	public boolean SetFormatCommand(int cmd, TRANSBLOCK pTransBlock, BarSet pBarInfo, ComStruct pComSet){
		super.SetCtlCode(cmd);

		StartPosition startpos = new StartPosition(0,0);
		SetXYPos(Orientation, this.mFieldRect, m_BarRotate, startpos);

		String  stNewFormat;
		// Y values above 9999 switch to five digits; the rest of the layout is the same in both
		// forms.
		if (startpos.pY > 9999){
			stNewFormat = String.format("%1$cXB%2$02d;%3$04d,%4$05d,%5$c,3,%6$02d,%7$d,%8$04d%9$c%10$c",
					cTop, m_ObjID,
					startpos.pX, startpos.pY,
					(BarKind==0x30)?'R':'S',
					NarrowBar, Orientation,
					BarHeight,
					cLast1, cLast2);
		} else {
			stNewFormat = String.format("%1$cXB%2$02d;%3$04d,%4$04d,%5$c,3,%6$02d,%7$d,%8$04d%9$c%10$c",
					cTop, m_ObjID,
					startpos.pX, startpos.pY,
					(BarKind==0x30)?'R':'S',
					NarrowBar, Orientation,
					BarHeight,
					cLast1, cLast2);
		}
		byte[] strArray = GetBytes(stNewFormat, stNewFormat.length(), null);
		System.arraycopy(strArray, 0, pTransBlock.pBlock, pTransBlock.BlockSize, strArray.length);
		// The four-digit-Y form is 31 bytes when every field fits its width (GetSendFormatSize),
		// the five-digit-Y form one more.
		pTransBlock.BlockSize += strArray.length;
	
		return true;
	}

	@Override
	public int GetSendFormatSize(){
		// This count is 6 bytes for the prefix, 5 for X with its comma, 5 for Y, then 2 for the
		// kind, 2 for "3,", 3 for the narrow bar, 2 for orientation, 4 for the height and 2 for
		// the closing characters.
		return 31;
	}

	
// LoadFigure()
// [定義情報]
// @param[in]  index  オブジェクトのインデックス
// @param[in]  fileName  フォーマットを取得する文字列
// @return 取得情報の成否
	@Override
	public boolean LoadFigure(int index, String fileName)
	{
		// 1.共通部分の印字項目を取得
		if(!super.LoadFigure(index, fileName))
			return false;

		// 2.＜Exten″ion＞から印字位置（その他の情報）の取得
		String key = Integer.toString(index);
		String data = GetPrivateProfileString("Extention", key, "", fileName);
		if(data.length()==0)
		{
			data = GetPrivateProfileString("拡張", key, "", fileName);
			if(data.length()==0)
				return false;
		}

		// バーコードの種類を設定。
		String szInt = Generate.GetOneFieldFromString(data, 0);
		try{
			// Stores the character code of the first character; for example '0' gives 0x30.
			BarKind = szInt.charAt(0);
		}catch(NumberFormatException x){
			BarKind = 0;
		}

		szInt = Generate.GetOneFieldFromString(data, 1);
		try{
			BarLeng = Integer.parseInt(szInt);
		}catch(NumberFormatException x){
			BarLeng = 0;
		}

		szInt = Generate.GetOneFieldFromString(data, 2);
		try{
			NarrowBar = Integer.parseInt(szInt);
		}catch(NumberFormatException x){
			NarrowBar = 0;
		}

		szInt = Generate.GetOneFieldFromString(data, 3);
		try{
			WideBar = Integer.parseInt(szInt);
		}catch(NumberFormatException x){
			WideBar = 0;
		}

		szInt = Generate.GetOneFieldFromString(data, 4);
		try{
			NarrowSpace = Integer.parseInt(szInt);
		}catch(NumberFormatException x){
			NarrowSpace = 0;
		}

		szInt = Generate.GetOneFieldFromString(data, 5);
		try{
			WideSpace = Integer.parseInt(szInt);
		}catch(NumberFormatException x){
			WideSpace = 0;
		}

		szInt = Generate.GetOneFieldFromString(data, 6);
		try{
			CharSpace = Integer.parseInt(szInt);
		}catch(NumberFormatException x){
			CharSpace = 0;
		}

		szInt = Generate.GetOneFieldFromString(data, 7);
		try{
			UnderChar = Integer.parseInt(szInt);
		}catch(NumberFormatException x){
			UnderChar = 0;
		}

		szInt = Generate.GetOneFieldFromString(data, 8);
		try{
			BarHeight = Integer.parseInt(szInt);
		}catch(NumberFormatException x){
			BarHeight = 0;
		}

		szInt = Generate.GetOneFieldFromString(data, 9);
		try{
			GuardBar = Integer.parseInt(szInt);
		}catch(NumberFormatException x){
			GuardBar = 0;
		}

		// バーコードのチェックデジットを設定。
		szInt = Generate.GetOneFieldFromString(data, 10);
		// Fields 10 and 11 are kept as single characters rather than parsed as numbers.
		iCheckDigit = szInt.charAt(0);

		szInt = Generate.GetOneFieldFromString(data, 11);
		CDKind = szInt.charAt(0);

		int swFlag = 0;
		szInt = Generate.GetOneFieldFromString(data, 12);
		try{
			swFlag = Integer.parseInt(szInt);
		}catch(NumberFormatException x){
			swFlag = 0;
		}

		szInt = Generate.GetOneFieldFromString(data, 13);
		try{
			// Field 13 is parsed only when the switch in field 12 is nonzero. For example, a
			// switch of "0" gives Increment 0 whatever field 13 holds.
			Increment = swFlag==0?0:Integer.parseInt(szInt);
		}catch(NumberFormatException x){
			Increment = 0;
		}

		// Orientation
		szInt = Generate.GetOneFieldFromString(data, 14);
		try{
			Orientation = Integer.parseInt(szInt);
		}catch(NumberFormatException x){
			Orientation = 0;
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
		m_BarRotate.Rotate0 = pRotate.Rotate0;
		m_BarRotate.Rotate90 = pRotate.Rotate90;
		m_BarRotate.Rotate180 = pRotate.Rotate180;
		m_BarRotate.Rotate270 = pRotate.Rotate270;

	}

	@Override
	public int CheckObjID() {
		return 3;
	}

}
