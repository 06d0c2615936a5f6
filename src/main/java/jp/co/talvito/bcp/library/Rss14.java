/*
 * Holds one barcode element read from a profile file and turns it into printer commands.
 * LoadFigure must run first: it fills the element fields and the print data. SetFormatCommand then
 * appends a fixed-layout format command to the caller's block. SetDataCommand splits the encoded
 * data command into transfer blocks obtained from comData. GetSendFormatSize and GetSendDataSize
 * report the lengths of those two commands.
 */
package jp.co.talvito.bcp.library;

import java.io.UnsupportedEncodingException;

class Rss14 extends Figure {
  /**
   * Private copy of the rotation flags; SetRotate copies values into it, so later changes to the
   * caller's object do not affect this element.
   */
  protected BarRotate m_BarRotate = new BarRotate();
  protected long Increment = 0;	//エレメント項目
  protected int BarHeight = 0;	//エレメント項目
  protected int Orientation = 0;	//エレメント項目
  protected int BarLeng = 0;	//エレメント項目
  protected int DetailVer = 0;	//エレメント項目
  protected int ModuleDot = 0;	//エレメント項目

  public Rss14(Generate.ProfileInterface profileInterface) {
    super(profileInterface);
  }

  /**
   * エレメント項目データをロードする
   * @param fileID ファイルID（区分名のインデックス取得）
   * @param fileName ファイル名（設定ファイル）
   */
  public boolean LoadFigure(int fileID, String fileName) {
    String strTmp = "";
    // The base class loads the common fields first; if it fails, nothing below runs.
    if (!super.LoadFigure(fileID, fileName)) {
      return false;
    }
    strTmp = Integer.toString(fileID);
    // The element block is keyed by the file ID as text; an empty result falls back to a second
    // section name given as a Unicode escape, and if both are empty loading fails.
    String eleBlock = GetPrivateProfileString("Extention", strTmp, "", fileName);
    // ファイルID拡張（区分名対応）
    if (eleBlock.length() == 0) {
      eleBlock = GetPrivateProfileString("\u62e1\u5f35", strTmp, "", fileName);
    }
    if (eleBlock.length() == 0) {
      return false;
    }

    String szParamNum;
    int paramInt = 0;

    // バーレングス
    szParamNum = Generate.GetOneFieldFromString(eleBlock, 0);
    // A missing or non-integer field becomes 0, the same pattern used for fields 1 to 4.
    try {
      paramInt = Integer.parseInt(szParamNum);
    } catch (NumberFormatException e1) {
      paramInt = 0;
    }
    BarLeng = paramInt;

    // 詳細バージョン
    szParamNum = Generate.GetOneFieldFromString(eleBlock, 1);
    try {
      paramInt = Integer.parseInt(szParamNum);
    } catch (NumberFormatException e1) {
      paramInt = 0;
    }
    DetailVer = paramInt;

    // モジュールドット
    szParamNum = Generate.GetOneFieldFromString(eleBlock, 2);
    try {
      paramInt = Integer.parseInt(szParamNum);
    } catch (NumberFormatException e1) {
      paramInt = 0;
    }
    ModuleDot = paramInt;

    // バーハイト
    szParamNum = Generate.GetOneFieldFromString(eleBlock, 3);
    try {
      paramInt = Integer.parseInt(szParamNum);
    } catch (NumberFormatException e1) {
      paramInt = 0;
    }
    BarHeight = paramInt;

    // 配置
    szParamNum = Generate.GetOneFieldFromString(eleBlock, 4);
    try {
      paramInt = Integer.parseInt(szParamNum);
    } catch (NumberFormatException e1) {
      paramInt = 0;
    }
    Orientation = paramInt;

    // + -(増分)
    szParamNum = Generate.GetOneFieldFromString(eleBlock, 5);
    // Field 5 switches the increment on or off: fields '0' and '25' give Increment 0, '1' and '25'
    // give 25, and a non-number in field 5 counts as 0.
    paramInt = 0;
    try {
      paramInt = Integer.parseInt(szParamNum);
    } catch (NumberFormatException e1) {
    }
    // 増分
    szParamNum = Generate.GetOneFieldFromString(eleBlock, 6);
    try {
      Increment = paramInt == 0 ? 0 : Integer.parseInt(szParamNum);
    } catch (NumberFormatException e1) {
      Increment = 0;
    }

    // Print data is field 0 of a second block under the same key, again with a fallback section;
    // if none is found the call fails, though the element fields are already stored.
    String eleBlock2 = GetPrivateProfileString("Sample", strTmp, "", fileName);
    // ファイルID拡張（区分名対応）
    if (eleBlock2.length() == 0) {
      eleBlock2 = GetPrivateProfileString("\u30c7\u30fc\u30bf", strTmp, "", fileName);
    }
    if (eleBlock2.length() == 0) {
      return false;
    }
    m_szIssData = Generate.GetOneFieldFromString(eleBlock2, 0);
    super.CheckCrlf();
    return true;
  }

  @Override
  public void SetRotate(BarRotate objRotate) {
    m_BarRotate.Rotate0 = objRotate.Rotate0;
    m_BarRotate.Rotate90 = objRotate.Rotate90;
    m_BarRotate.Rotate180 = objRotate.Rotate180;
    m_BarRotate.Rotate270 = objRotate.Rotate270;
  }

  /**
   * フォーマットコマンドデータ設定
   */
  @Override
  public boolean SetFormatCommand(int ctlCode, TRANSBLOCK pTransBlock, BarSet barSet, ComStruct comData) {
    super.SetCtlCode(ctlCode);

    StartPosition sP = new StartPosition(0, 0);
    // sP receives the start coordinates derived from Orientation, the field rectangle and the
    // copied rotation flags.
    SetXYPos(Orientation, mFieldRect, m_BarRotate, sP);

    // オブジェクトID, x座標, y座標, 下地=b, 詳細バージョン(16進), モジュールドット,
    // 配置, バーハイト, 符号, 増分, 拡張黒バー=00
    String szFormatCommand = String.format("%1$cXB%2$02d;%3$04d,%4$04d,b,%5$X,%6$02d,%7$d,%8$04d,%9$c%10$010d,00%11$c%12$c",
        cTop, m_ObjID, sP.pX, sP.pY, DetailVer, ModuleDot, Orientation, BarHeight,
        ((Increment < 0 ? '-' : '+')), Math.abs(Increment), cLast1, cLast2);

    // Example: ObjID 3, position (12,340), DetailVer 10, ModuleDot 3, Orientation 0, BarHeight 50,
    // Increment -5 give XB03;0012,0340,b,A,03,0,0050,-0000000005,00 between cTop and the two end
    // characters. The bytes go at pTransBlock.BlockSize and the size advances, so repeated calls
    // stack commands in one block.
    byte[] tmpbyte = Generate.StrToBytes(szFormatCommand, szFormatCommand.length());
    System.arraycopy(tmpbyte, 0, pTransBlock.pBlock, pTransBlock.BlockSize, tmpbyte.length);
    pTransBlock.BlockSize += tmpbyte.length;
    return true;
  }

  /**
   * データコマンドデータ設定
   */
  @Override
  public boolean SetDataCommand(int ctlCode, TRANSBLOCK pTransBlock, BarSet barSet, ComStruct comData) {
    super.SetCtlCode(ctlCode);

    //印刷データを設定する
    m_szIssData2 = m_szIssData;

    // The copy in m_szIssData2 is what GetSendDataSize measures later; the command frames it with
    // cTop, RB, the two-digit ID and ';' before, and two end characters after.
    String szDataCommand = String.format("%1$cRB%2$02d;%3$s%4$c%5$c", cTop, m_ObjID, m_szIssData2, cLast1, cLast2);
    
    byte pBinData[] = null;
    
    try {
      // An encoding failure ends the call with false before any block is requested.
      final String currentEncord = GetCurrentEncoding().name();
      pBinData = szDataCommand.getBytes(currentEncord);
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      return false;
    }
    
    // 印字データをコマンドサイズごとに区切る
    // データ加算開始位置
    int sPos = 0;
    // Each pass puts at most COMMANDSIZE bytes into its own block from comData; 250 bytes with
    // COMMANDSIZE 100 give blocks of 100, 100 and 50.
    while (pBinData.length > sPos) {
      // コマンド分取得
      byte[] pBinData2 = new byte[Math.min(comData.COMMANDSIZE, pBinData.length - sPos)];
      TRANSBLOCK pData = comData.GetTransBlock(pBinData2.length);
      System.arraycopy(pBinData, sPos, pBinData2, 0, pBinData2.length);
      System.arraycopy(pBinData2, 0, pData.pBlock, pData.BlockSize, pBinData2.length);
      pData.BlockSize += pBinData2.length;
      sPos += pBinData2.length;
    }
    return true;
  }

  /**
   * 送信データ長計算
   * @return 送信データ長
   */
  @Override
  public int GetSendDataSize() {
    // 8 counts the framing characters that SetDataCommand puts around the data; the data adds its
    // byte length in the current encoding, or nothing if encoding fails.
    int size = 8;
    byte[] tmpByte = null;
    try {
      tmpByte = m_szIssData2.getBytes(GetCurrentEncoding().name());
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    if (tmpByte == null) {
      tmpByte = new byte[0];
    }
    size += tmpByte.length;
    return size;
  }

  @Override
  public int CheckObjID() {
    return 3;
  }

  @Override
  protected void finalize() {
  }

  @Override
  public int GetSendFormatSize() {
    // 46 equals the format command length when every field has its minimum width, with DetailVer
    // one hex digit and Orientation one digit.
    return 46;
  }
}
