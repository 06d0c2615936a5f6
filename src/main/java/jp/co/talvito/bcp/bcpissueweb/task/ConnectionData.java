/*
 * Holds the settings and data for one print issue job: port string, issue mode, printer type and
 * the PrintData to send. setPrintData derives the command mode and callback flag, and
 * setPrinterType derives the printer number through CommonDefines, so those setters must run
 * before the matching getters. The open flag is an AtomicBoolean that can be swapped for an
 * instance shared with other code.
 */
package jp.co.talvito.bcp.bcpissueweb.task;

import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.talvito.bcp.bcpissueweb.common.CommonDefines;
import jp.co.talvito.bcp.bcpissueweb.common.PrintData;

/*********************
 * 発行時に必要なデータをまとめたクラス
 * class for managed data of issuing
 *********************/
public class ConnectionData {
	private int mIssueMode;
	private String mPortSetting;
	/**
	 * Starts false; setIsOpen replaces the object itself, so callers holding the old instance no
	 * longer see changes made here.
	 */
	private AtomicBoolean mIsOpen = new AtomicBoolean(false);
	private PrintData mPrintData;
	private String mCommandMode;
	private boolean mIsCallBack;
	private String mPrinterType;
	private int mCodePage = 0;
	private int mUsePrinter;
	private String mWriteData;

	public void setIssueMode(int mode) {
		mIssueMode = mode;
	}

	public int getIssueMode() {
		return mIssueMode;
	}

	public void setPortSetting(String port) {
		mPortSetting = port;
	}

	public String getPortSetting() {
		return mPortSetting;
	}

	public void setIsOpen(AtomicBoolean isopen) {
		mIsOpen = isopen;
	}

	public AtomicBoolean getIsOpen() {
		return mIsOpen;
	}

	public void setPrintData(PrintData printData) {
		mPrintData = printData;
		// The command mode is copied from the print data, overwriting any earlier setCommandMode;
		// call setCommandMode afterwards to override it.
		mCommandMode = printData.getCommandMode();
		// Takes the new data's value, so a job without a "callback" parameter fires no callback
		// even after an earlier job or setIsCallBack set it.
		mIsCallBack = mPrintData.haveParameter("callback");
	}

	public PrintData getPrintData() {
		return mPrintData;
	}

	public String getWritePortData() {
		// Requires setPrintData first; before that, mPrintData is null and this throws.
		return mPrintData.getPrintData();
	}

	public String getCommandMode() {
		return mCommandMode;
	}

	public void setCommandMode(String commandMode) {
		mCommandMode = commandMode;
	}

	public void setIsCallBack(boolean flag) {
		mIsCallBack = flag;
	}

	public boolean isCallBack() {
		return mIsCallBack;
	}

	public String getPrinterType() {
		return mPrinterType;
	}

	public void setPrinterType(String printerType) {
		this.mPrinterType = printerType;
		// The printer number is recomputed each time the type is set, so getPrinterNo tracks the
		// last type given.
		mUsePrinter = CommonDefines.getPrinterNo(mPrinterType);
	}

	public int getPrinterNo() {
		return mUsePrinter;
	}

	public void setWriteData(String data) {
		mWriteData = data;
	}

	public String getWriteData() {
		return mWriteData;
	}
}
