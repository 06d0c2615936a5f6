/*
 * Plain holder of a rotate code and name, both initially empty strings.
 */
package jp.co.talvito.bcp.library;

/**
 * ファイルクラス Rotation
 */
class Rotation {

  public String RotateCode = "";	//エレメント項目
  public String RotateName = "";	//エレメント項目
}
