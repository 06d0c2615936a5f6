/*
 * Groups the communication, configuration and header information for a printer. Clear resets all
 * three parts, and the constructor creates them before calling it because Clear calls into each
 * one.
 */
package jp.co.talvito.bcp.library;

//**************************************************************
//* クラス名		：PrinterInfo
//**************************************************************
class PrinterInfo {
	
	public PrinterInfo()
	{
		piComm=new PrinterInfoComm();
		piConfig=new PrinterInfoConfig();
		piHead=new PrinterInfoHeader();
		
		Clear();
	}

	@Override
	protected void finalize() {
		Clear();
	}
	
	public PrinterInfoComm piComm;
	
	public PrinterInfoConfig piConfig;
	public PrinterInfoHeader piHead;

	public void Clear() {
		piComm.Clear();
		piConfig.Clear();
		piHead.Clear();
	}
}
