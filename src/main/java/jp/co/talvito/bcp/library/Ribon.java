/*
 * Plain holder of a code string and a name string, both empty at first.
 */
package jp.co.talvito.bcp.library;

/**
 * ファイルクラス Ribon
 */
class Ribon {

  public String RibonCode = "";	//エレメント項目
  public String RibonName = "";	//エレメント項目
}
