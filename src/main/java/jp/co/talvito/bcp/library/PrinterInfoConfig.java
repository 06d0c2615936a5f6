/*
 * Gathers the label size, position adjustment, density adjustment, execute and OtfSetting objects.
 * Four flags record whether each related command has been sent during label issue. Clear resets
 * the objects and the flags together, and each flag has a getter and setters.
 */
package jp.co.talvito.bcp.library;

//**************************************************************
//* クラス名		：PrinterInfoConfig
//* 概要			：プリンタ設定コマンドに関する情報をまとめる構造体
//**************************************************************
class PrinterInfoConfig {
	
	public PrinterInfoConfig()
	{
		m_exeCmdSend=false;
		m_DensAdjSend=false;
		m_PosAdjSend=false;
		m_LabelSizeSend=false;
		LabelSize=new BXLabelSize();
		PosAdjust=new BXPosAdjust();
		DensAdjust=new BXDensAdjust();
		executeCmd=new BXExecute();
		OtfSetting=new BXOtfSetting();
		// Clear resets all five settings objects and sets every flag to false, so a new object
		// starts with no command marked as sent.
		Clear();
	}
	
	@Override
	protected void finalize() {
		Clear();
	}
	
	// ラベル発行時の通信中に当コマンドが送信されていないかを検査するための各コマンド用のフラグ。未送信時はfalse、
	// 送信するときにtrueに設定。
	public boolean m_exeCmdSend;	// 実行コマンド
	public boolean m_DensAdjSend;	// 濃度調整
	public boolean m_PosAdjSend;	// 印字座標調整
	public boolean m_LabelSizeSend;	// ラベルサイズ
	
	public BXLabelSize LabelSize;
	public BXPosAdjust PosAdjust;
	public BXDensAdjust DensAdjust;
	public BXExecute executeCmd;
	public BXOtfSetting OtfSetting;
	
	public void Clear(){
		DensAdjust.Clear();
		executeCmd.Clear();
		LabelSize.Clear();
		PosAdjust.Clear();
		OtfSetting.Clear();
		
		m_LabelSizeSend=false;
		m_DensAdjSend=false;
		m_PosAdjSend=false;
		m_exeCmdSend=false;
	}
	
	/**
	 * Each no-argument setter sets its flag to false instead of true. To mark a command as sent,
	 * pass true to the one-argument form.
	 */
	public void SetLabelSizeSendState(){
		SetLabelSizeSendState(false);
	}
	public void SetLabelSizeSendState(boolean s){m_LabelSizeSend=s;}
	public boolean GetLabelSizeSendState(){
		return m_LabelSizeSend;
	}
	public void SetDensAdjSendState(){
		SetDensAdjSendState(false);
	}
	public void SetDensAdjSendState(boolean s){m_DensAdjSend=s;}
	public boolean GetDensAdjSendState(){
		return m_DensAdjSend;
	}
	public void SetPosAdjSendState(){
		SetPosAdjSendState(false);
	}
	public void SetPosAdjSendState(boolean s){m_PosAdjSend=s;}
	public boolean GetPosAdjSendState(){
		return m_PosAdjSend;
	}
	public void SetExeCmdSendState(){
		SetExeCmdSendState(false);
	}
	public void SetExeCmdSendState(boolean s){m_exeCmdSend=s;}
	public boolean GetExeCmdSendState(){
		return m_exeCmdSend;
	}
};
