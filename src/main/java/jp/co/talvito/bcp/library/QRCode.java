/*
 * Describes a QR code field of a label layout. LoadFigure reads the error-correction level, mode,
 * cell size, rotation, model and mask settings, plus sample data, from the layout file.
 * SetFormatCommand appends an XB format command to the caller's transfer block. SetDataCommand
 * builds the RB data command and splits it across transfer blocks obtained from ComInf.
 * GetSendDataSize measures m_szIssData2, which SetDataCommand fills, so its result depends on that
 * call having run.
 */
package jp.co.talvito.bcp.library;

import java.io.UnsupportedEncodingException;

//**************************************************************
//* クラス名		：QRCode
//* 概説			：QRCode
//**************************************************************
class QRCode extends Figure {

	protected BarRotate m_BarRotate;

	protected int iMaskIndex, iModel;

	protected boolean bMaskAppoint;

	protected char iCheckDigit;

	protected int Increment, Rotation, Height, Cell, Mode, EccLevel,
			BarLeng;

	public QRCode(Generate.ProfileInterface profileInterface){
		super(profileInterface);
		m_BarRotate=new BarRotate();
		iMaskIndex=iModel=0;
		bMaskAppoint=false;
		iCheckDigit=0x00;
		Increment=Rotation=Height=Cell=Mode=EccLevel=BarLeng=0;
	}

	@Override
	public boolean LoadFigure(int index, String fileName) {
		String wIni;
		String field;
		String key;
		// The base class loads the common figure data first; any failure there stops the load
		// before the extension keys are read.
		if (super.LoadFigure(index, fileName) == false) {
			return false;
		}
		key = Integer.toString(index);
		// 拡張情報の取得
		wIni = GetPrivateProfileString("Extention", key, "", fileName);
		if (wIni.length() == 0){
			// Falls back to a second section name, written as Unicode escapes, when the English
			// name is missing. With neither, the figure fails to load.
			wIni = GetPrivateProfileString("\u62e1\u5f35", key, "", fileName);
		}
		if (wIni.length() == 0) {
			return false;
		}
		// Extension fields 0, 1, 3 and 4 give EccLevel, Mode, Cell and Rotation; field 2 is not
		// read. Any non-numeric field becomes 0.
		field = Generate.GetOneFieldFromString(wIni, 0);
		try {
			EccLevel = Integer.parseInt(field);
		} catch (NumberFormatException e) {
			EccLevel = 0;
		}
		field = Generate.GetOneFieldFromString(wIni, 1);
		try {
			Mode = Integer.parseInt(field);
		} catch (NumberFormatException e) {
			Mode = 0;
		}
		field = Generate.GetOneFieldFromString(wIni, 3);
		try {
			Cell = Integer.parseInt(field);
		} catch (NumberFormatException e) {
			Cell = 0;
		}
		field = Generate.GetOneFieldFromString(wIni, 4);
		try {
			Rotation = Integer.parseInt(field);
		} catch (NumberFormatException e) {
			Rotation = 0;
		}
		// プレ拡張情報の取得
		wIni = GetPrivateProfileString("PREXTENTION", key, "", fileName);
		// This section is not checked for emptiness; each field simply falls back as handled
		// below.
		field = Generate.GetOneFieldFromString(wIni, 1);
		try {
			iModel = Integer.parseInt(field);
		} catch (NumberFormatException e) {
			iModel = 0;
		}
		field = Generate.GetOneFieldFromString(wIni, 2);
		// Only the exact text "0" clears the mask flag; any other text, such as "1" or " 0", sets
		// it.
		if(field.compareTo("0")==0){
			bMaskAppoint=false;
		}else{
			bMaskAppoint=true;
		}
		field = Generate.GetOneFieldFromString(wIni, 3);
		try {
			iMaskIndex =Integer.parseInt(field);
		} catch (NumberFormatException e) {
			iMaskIndex =0;
		}
		wIni = GetPrivateProfileString("Sample", key, "", fileName);
		if (wIni.length() == 0){
			wIni = GetPrivateProfileString("\u30c7\u30fc\u30bf", key, "", fileName);
		}
		if (wIni.length() == 0){
			return false;
		}
		// Only the first field of the sample line becomes the data to print.
		m_szIssData = Generate.GetOneFieldFromString(wIni, 0);
		super.CheckCrlf();
		return true;
	}

	@Override
	public void SetRotate(BarRotate r) {
		m_BarRotate.Rotate0=r.Rotate0;
		m_BarRotate.Rotate90=r.Rotate90;
		m_BarRotate.Rotate180=r.Rotate180;
		m_BarRotate.Rotate270=r.Rotate270;
	}

	@Override
	public int CheckObjID() {
		return 3;
	}

	@Override
	public int GetSendFormatSize() {
		return 34;
	}

	@Override
	public int GetSendDataSize() {
		byte[] strArray = null;
		try {
			strArray = m_szIssData2.getBytes(GetCurrentEncoding().name());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (strArray == null) {
			strArray = new byte[0];
		}
		// 8 is the fixed part of the data command: cTop, "RB", the two-digit ID and ';' make 6
		// characters, and the two terminator characters make 2.
		return strArray.length + 8; // コマンド長とプリントデータ長の合計
	}

	@Override
	public boolean SetFormatCommand(int CtlCmd, TRANSBLOCK sTB,
			BarSet BarSetting, ComStruct ComInf) {
		super.SetCtlCode( CtlCmd);
		String szWkDt, szWkDt2;
		StartPosition startPos = new StartPosition(0, 0);
		super.SetXYPos(Rotation, mFieldRect, m_BarRotate, startPos);
		// Y up to 9999 is zero-padded to four digits and larger values use five, so pY 250 gives
		// 0250 and 12345 gives 12345. EccLevel must be 0 to 3 and Mode 0 or 1, because they index
		// "LMQH" and "MA"; other values throw StringIndexOutOfBoundsException.
		if( startPos.pY > 9999 ){
			szWkDt = String.format("%1$cXB%2$02d;%3$04d,%4$05d,T,%5$c,%6$02d,%7$c,%8$d,M%9$d", cTop,
					m_ObjID, startPos.pX, startPos.pY,
					"LMQH".charAt(EccLevel), Cell,
					"MA".charAt(Mode), Rotation,iModel);
		}else{
			szWkDt = String.format("%1$cXB%2$02d;%3$04d,%4$04d,T,%5$c,%6$02d,%7$c,%8$d,M%9$d", cTop,
					m_ObjID, startPos.pX, startPos.pY,
					"LMQH".charAt(EccLevel), Cell,
					"MA".charAt(Mode), Rotation,iModel);
		}
		// With a mask set, ",K" and the mask index come before the two terminator characters, so
		// index 3 gives ",K3".
		if(bMaskAppoint){
			szWkDt2=String.format(",K%1$d%2$c%3$c",iMaskIndex,cLast1,cLast2);
		}else{
			szWkDt2=String.format(",%1$c%2$c", cLast1, cLast2);
		}
		szWkDt+=szWkDt2;
		byte[] strArray = GetBytes(szWkDt, szWkDt.length(), null);
		// Writes at the block's current length and then advances BlockSize, so pBlock must have
		// room for the whole command.
		System.arraycopy(strArray, 0, sTB.pBlock, sTB.BlockSize, strArray.length);
		sTB.BlockSize += strArray.length;
		return true;
	}

	@Override
	public boolean SetDataCommand(int CtlCmd, TRANSBLOCK sTB,
			BarSet BarSetting, ComStruct ComInf) {
		byte[] strArray;
		String szWkDt, szWkDt2;
		super.SetCtlCode(CtlCmd);
		// This exchange leaves m_szIssData unchanged and m_szIssData2 empty, until m_szIssData2 is
		// set to a copy of the data below.
		m_szIssData2 = m_szIssData;
		m_szIssData = "";
		m_szIssData = m_szIssData2;
		m_szIssData2 = "";
		// Set2BarDataの前に、チェックディジット
		szWkDt = m_szIssData;
		m_szIssData2 = szWkDt;
		// A zero check-digit setting skips that step. Set2BarData runs before m_szIssData2 is
		// placed into the command.
		if(iCheckDigit!=0x00){
			SetCheckDigit(iCheckDigit);
		}
		Set2BarData();

		// ヘッダ部分
		szWkDt = String.format("%1$cRB%2$02d;", cTop, m_ObjID);
		// データ部分
		szWkDt += m_szIssData2;
		// フッタ部分
		szWkDt2 = String.format("%1$c%2$c", cLast1, cLast2);
		szWkDt += szWkDt2;
		// 文字コードを変えて分割送信
		try {
			strArray = szWkDt.getBytes(GetCurrentEncoding().name());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		}
		int cbTotalLen = 0;
		int cbSrcLen = strArray.length;
		TRANSBLOCK sWkTB;
		byte[] item;

		// The command goes out in pieces of at most COMMANDSIZE bytes, each copied into its own
		// transfer block. For example, 300 bytes with COMMANDSIZE 128 are sent as 128, 128 and 44
		// bytes.
		while (cbTotalLen < cbSrcLen) {
			item = new byte[Math.min(ComInf.COMMANDSIZE, (cbSrcLen - cbTotalLen))];
			sWkTB = ComInf.GetTransBlock(item.length);
			System.arraycopy(strArray, cbTotalLen, item, 0, item.length);
			System.arraycopy(item, 0, sWkTB.pBlock, sWkTB.BlockSize,
					item.length);
			sWkTB.BlockSize += item.length;
			cbTotalLen += item.length;
		}
		return true;
	}
}
