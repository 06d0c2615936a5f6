/*
 * Holds one feed-speed entry from the print mode status file: a one-character code and its display
 * name. Both start as empty strings, so a new entry has no null fields.
 */
package jp.co.talvito.bcp.library;

//**************************************************************
//* クラス名		：PrintSpeed
//**************************************************************
//発行速度を格納する構造体
class PrintSpeed {
	
	public PrintSpeed(){
		SpeedCode=null;
		SpeedName=null;
		SpeedCode=new String("");
		SpeedName=new String("");
	}
	
	@Override
	protected void finalize() {
		SpeedCode=null;
		SpeedName=null;
	}
	
	public String SpeedCode;	// 速度コードの先頭1文字を格納
	public String SpeedName;	// 発行速度名を格納
};
