/*
 * Holds the copy count used when sending commands; it is zero after construction and after each
 * Clear.
 */
package jp.co.talvito.bcp.library;

//**************************************************************
//* クラス名		：PrinterInfoComm
//* 概要			：コマンド送信時のコミュニケーションに関する情報をまとめる構造体
//**************************************************************
class PrinterInfoComm {
	
	public PrinterInfoComm(){
		numCopies=0;
	}
	
	@Override
	protected void finalize() {
		Clear();
	}
	
	public void Clear(){
		numCopies=0;
	}
	
	public int numCopies;
};
