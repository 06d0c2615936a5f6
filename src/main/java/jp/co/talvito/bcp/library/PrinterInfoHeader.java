/*
 * Stores the printer type and version strings. Clear, which the constructor also runs, resets both
 * to empty strings, so a new header has no null fields.
 */
package jp.co.talvito.bcp.library;

//**************************************************************
//* クラス名		：PrinterInfoHeader
//* 概要			：プリンタ情報コマンドにより、プリンタからの
//*	その機種に応じたライブラリ内のパラメータをまとめる構造体
//**************************************************************
class PrinterInfoHeader {

	public PrinterInfoHeader() {
		Clear();					
	}
	
	@Override
	protected void finalize() {
		piType=null;
		piVer=null;
	}
	
	public String piType;		
	public String piVer;

	public void Clear(){
		piType=null;
		piVer=null;
		piType=new String("");
		piVer=new String("");
	}
};
