/*
 * Runs one printer job on a background thread. It configures the BCPControl object from a
 * ConnectionData, opens the port unless the shared open flag says it is already open, and sets a
 * print mode for some printer types. It then writes data or reads status according to the command
 * mode, waits for the send or print to finish, and closes the port. Library calls report through
 * the shared mPrintResult and mPrintStatus holders, which makePrintResult turns into messages.
 * onPostExecute shows the outcome, may launch a callback URI, re-enables buttons, and may ask the
 * activity to finish.
 */
package jp.co.talvito.bcp.bcpissueweb.task;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import jp.co.talvito.bcp.bcpissueweb.R;
import jp.co.talvito.bcp.bcpissueweb.common.CommonDefines;
import jp.co.talvito.bcp.bcpissueweb.common.Util;
import jp.co.talvito.bcp.library.BCPControl;
import jp.co.talvito.bcp.library.IntRef;
import jp.co.talvito.bcp.library.LongRef;
import jp.co.talvito.bcp.library.StringRef;

/**
 * The task takes a ConnectionData and returns a String that is PRINT_RESULT_SUCCESS, an error
 * message from makePrintResult, or the writeTargetData resource text.
 */
public class PrintExecuteTask extends AsyncTask<ConnectionData, String, String> {

	/**
	 * The hosting Activity implements this. Both constructors cast the context to it, so an
	 * Activity without it throws ClassCastException when the task is built.
	 */
	public interface EventListener
	{
		public abstract void requestFinish();
	}

	BCPControl m_bcpObj = null;
	ConnectionData mConnectData = null;

	Activity mContext = null;
	private EventListener mEventListener;
	EditText mEdtStatus = null;
	Button mBtnClosePort = null;
	LinearLayout mBtnStatusUpd = null;
	LinearLayout mBtnTestPrint = null;

	/**
	 * This out-parameter is filled by GetStatus and ReadStatus and read by makePrintResult,
	 * getDetailStatus and getRestPage. Calls that must not overwrite it pass their own StringRef
	 * instead.
	 */
	StringRef mPrintStatus = null;
	String mPrintStatusMsg = null;
	/**
	 * This holds the result code of the last library call that was given it. makePrintResult
	 * treats 0 as no error.
	 */
	LongRef mPrintResult = null;
	String mPrintResultMsg = null;

	public static final String PRINT_RESULT_SUCCESS = "Success";
	/**
	 * These are the milliseconds slept between ReadStatus polls in loopReadStatus.
	 */
	public static final int READ_STATUS_SLEEP_TIME = 1000;

	public static final String CLASSNAME = "PrintExecuteTask";

	/**
	 * getPrintStatus calls ReadStatus for READ_STATUS and GetStatus for any other value.
	 */
	public static final int GET_STATUS = 1;
	public static final int READ_STATUS = 2;



	/**
	 * Any widget may be null, and every use checks for that. The context must implement
	 * EventListener.
	 */
	public PrintExecuteTask(Activity context, EditText edtStatus, Button btnClosePort, LinearLayout btnStatusUpd, LinearLayout btnTestPrint, BCPControl bcpObj) {
		mContext = context;
		mEventListener = (PrintExecuteTask.EventListener)context;
		m_bcpObj = bcpObj;
		mEdtStatus = edtStatus;
		mBtnClosePort = btnClosePort;
		mBtnStatusUpd  = btnStatusUpd;
		mBtnTestPrint = btnTestPrint;
		mPrintStatus = new StringRef("");
		mPrintResult = new LongRef(0);
	}

	/**
	 * No widgets are kept here, so setResult and the button toggling do nothing. Only the callback
	 * and the auto-close request still have an effect.
	 */
	public PrintExecuteTask(Activity context, BCPControl bcpObj) {
		mContext = context;
		mEventListener = (PrintExecuteTask.EventListener)context;
		m_bcpObj = bcpObj;
		mEdtStatus = null;
		mPrintStatus = new StringRef("");
		mPrintResult = new LongRef(0);
	}

	/**
	 * This runs on the UI thread before doInBackground. It leaves only the close-port button
	 * usable while the job runs. onPostExecute restores the other two buttons.
	 */
	@Override
	protected void onPreExecute() {
		if (mBtnClosePort != null) {
			mBtnClosePort.setEnabled(true);
		}
		if (mBtnStatusUpd != null) {
			mBtnStatusUpd.setEnabled(false);
		}
		if (mBtnTestPrint != null) {
			mBtnTestPrint.setEnabled(false);
		}
	}

	/**
	 * Only params[0] is read. Each failure path tries to close an open port and returns
	 * mPrintResultMsg. Only the path that reaches the final close returns PRINT_RESULT_SUCCESS,
	 * even if that close fails.
	 */
	@Override
	protected String doInBackground(ConnectionData... params) {
		String portSetting = null;
		mConnectData = params[0];
		Boolean bRet = false;

		Boolean sendError = false;

		// For /sendfile with no data, this returns before any port work. onPostExecute matches
		// this exact resource string and shows a dialog instead of a result.
		if( mConnectData.getCommandMode().equals("/sendfile") )
		{		
			String printData = mConnectData.getPrintData().getPrintData();
			if( printData == null )
			{
		    	Log.i( "getCommandMode ", "★★★" );
				return mContext.getString(R.string.writeTargetData);
			}
			
			if( printData == null || printData.length() == 0 ) {
				return mContext.getString(R.string.writeTargetData);				
			}
		}

		portSetting = mConnectData.getPortSetting();


		Log.i( "portSetting ", portSetting);


		m_bcpObj.setPortSetting(portSetting);

		m_bcpObj.setUsePrinter(mConnectData.getPrinterNo( ));

		
		// Without print data the code page falls back to 0.
		if (mConnectData.getPrintData() == null) {
			m_bcpObj.setCodePage(0);
		} else {
			m_bcpObj.setCodePage(mConnectData.getPrintData().getCodePage());
		}

		Log.d(CLASSNAME, "IssueMode:" + mConnectData.getIssueMode());
		Log.d(CLASSNAME, "CodePage:" + m_bcpObj.getCodePage());
		Log.d(CLASSNAME, "UsePrinter:" + m_bcpObj.getUsePrinter());
		m_bcpObj.setControlCode(CommonDefines.CONTROL_CODE_0);

		// If the port is closed, OpenPort gets one immediate retry. The open flag records the
		// final outcome for later jobs. makePrintResult runs before the early return so the
		// message describes the open failure.
		if (mConnectData.getIsOpen().get() == false) {

			Log.d(CLASSNAME, "open port process");

			bRet = m_bcpObj.OpenPort(mConnectData.getIssueMode(), mPrintResult);

			if (bRet == false) {
				 Log.i( CLASSNAME, "TestPrint OpenPort Retry." );

				 bRet = m_bcpObj.OpenPort(mConnectData.getIssueMode(), mPrintResult);
			 	if( bRet == false ) {
					 Log.i(CLASSNAME, "TestPrint OpenPort Retry Error.");
				}
			}

			mConnectData.getIsOpen().set(bRet);
			makePrintResult();
			if (bRet == false) {
				return mPrintResultMsg;
			}
		}
		else {
			// A port left open by an earlier job counts as a successful open.
			bRet = true;
		}

		String printerType = mConnectData.getPrinterType();
		// A print mode is set only for a non-null printer type that matches none of the listed
		// PRINTER_LIST entries. A null type skips this step.
		if( printerType != null &&
			!printerType.equals(CommonDefines.PRINTER_LIST[4]) &&
			!printerType.equals(CommonDefines.PRINTER_LIST[5]) &&
			!printerType.equals(CommonDefines.PRINTER_LIST[6]) &&
			!printerType.equals(CommonDefines.PRINTER_LIST[7]) &&
			!printerType.equals(CommonDefines.PRINTER_LIST[9]) &&
			!printerType.equals(CommonDefines.PRINTER_LIST[10]) &&
			!printerType.equals(CommonDefines.PRINTER_LIST[11]) ) {
			// Print mode depends on the command: 0x41 for TPCL, 0x31 for receipt
			int iSetPintMode = 0;
			if (mConnectData.getCommandMode().equals("/tpcl")) {
				iSetPintMode = CommonDefines.PRINT_MODE_TPCL;
			} else if (mConnectData.getCommandMode().equals("/receipt")) {
				iSetPintMode = CommonDefines.PRINT_MODE_RECEIPT;
			}
			// Commands other than /tpcl and /receipt leave the mode at 0, so SetPrintMode is not
			// called.
			if (iSetPintMode != 0 && mConnectData.getIsOpen().get() == true) {
				Log.d(CLASSNAME, "set print mode start!" + iSetPintMode);
				bRet = m_bcpObj.SetPrintMode(iSetPintMode, mPrintResult);
				makePrintResult();
				if (bRet == false) {
					// GetStatus writes to a throwaway LongRef. That way mPrintResult keeps the
					// SetPrintMode error while mPrintStatus gains the printer status for the
					// message.
					LongRef longResult = new LongRef(0);
					m_bcpObj.GetStatus(mPrintStatus, longResult);
					makePrintResult();

					if (mConnectData.getIsOpen().get() == true) {
						LongRef resultCode = new LongRef(0);
						if (m_bcpObj.ClosePort(resultCode) == false) {
							Log.e(CLASSNAME, "close port Error!");
						} else {
							mConnectData.getIsOpen().set(false);
							Log.d(CLASSNAME, "close port ok!");
						}
					}
					return mPrintResultMsg;
				} else {
					Log.d(CLASSNAME, "set print mode ok!");
				}
			}
		}

		Log.d(CLASSNAME, "getstatus/write port start!");

		if (mConnectData.getIsOpen().get() == true) {
			// For any other command mode nothing is written and bRet keeps true from the open
			// step. The job then goes on to close the port and reports success.
			if (mConnectData.getCommandMode().equals("/status")) {
				bRet = getPrintStatus(GET_STATUS);
			} else if (mConnectData.getCommandMode().equals("/tpcl") || mConnectData.getCommandMode().equals("/receipt")) {

				Log.d(CLASSNAME, "WritePort Data:" + mConnectData.getWritePortData());
				bRet = m_bcpObj.WritePort(mConnectData.getWritePortData(), mPrintResult);

				if (bRet == false) {
					// As above, only the status is refreshed, so the reported result code stays
					// the WritePort error.
					LongRef longResult = new LongRef(0);
					m_bcpObj.GetStatus(mPrintStatus, longResult);
					makePrintResult();
				}

			} else if (mConnectData.getCommandMode().equals("/senddata")) {
				Log.d(CLASSNAME, "WritePort Data:" + mConnectData.getWritePortData());
				bRet = m_bcpObj.WritePort(mConnectData.getWritePortData(), mPrintResult);
			} else if (mConnectData.getCommandMode().equals("/sendfile")) {
				Log.d(CLASSNAME, "WritePort Data(sendfile):" + mConnectData.getWritePortData());
				bRet = m_bcpObj.WritePort(mConnectData.getWritePortData(), mPrintResult);
			}
		}

		// The messages are rebuilt so they describe the status or write call just made before the
		// success check.
		makePrintResult();

		if (bRet == false) {
			Log.d(CLASSNAME, String.format("WritePort Error = [%x]%s ", mPrintResult.getLongValue(), mPrintResultMsg ));
			if (mConnectData.getIsOpen().get() == true) {
				LongRef resultCode = new LongRef(0);
				if (m_bcpObj.ClosePort(resultCode) == false) {
					Log.e(CLASSNAME, "close port Error!");
				} else {
					mConnectData.getIsOpen().set(false);
					Log.d(CLASSNAME, "close port ok!");
				}
			}
			return mPrintResultMsg;
		} else {
			Log.d(CLASSNAME, "getstatus/write port ok!");
			if (mConnectData.getCommandMode().equals("/tpcl")) {

				// This path reads getPrintData() without a null check, so /tpcl jobs need print
				// data.
				if (mConnectData.getPrintData().isAutoStatus() == true) {
					Log.d(CLASSNAME, "loop read status start!");
					bRet = loopReadStatus();
					makePrintResult();
					if (bRet == false) {
						Log.d(CLASSNAME, String.format("ReadStatus Error = [%x]%s ", mPrintResult.getLongValue(), mPrintResultMsg));
						Log.d(CLASSNAME, String.format("ReadStatus Error status = [%s]%s ", mPrintStatus.getStringValue(), mPrintStatusMsg));

						if (mConnectData.getIsOpen().get() == true) {
							LongRef resultCode = new LongRef(0);
							if (m_bcpObj.ClosePort(resultCode) == false) {
								Log.e(CLASSNAME, "close port Error!");
							} else {
								mConnectData.getIsOpen().set(false);
								Log.d(CLASSNAME, "close port ok!");
							}
						}

						return mPrintResultMsg;
					}

					Log.d(CLASSNAME, "loop read status ok!");
				}
				else {
					// The "{WS|}" command is followed by up to 10 ReadStatus attempts 100 ms
					// apart, about one second at most. The outcome is only logged. Local holders
					// keep mPrintResult and mPrintStatus unchanged, so this step never turns the
					// job into a failure.
					Log.d(CLASSNAME, "Waiting for sending..");					
					Log.d( CLASSNAME, "Send WS Command." );

					LongRef resultCode = new LongRef(0);
					Boolean bWsRet = false;

					bWsRet = m_bcpObj.WritePort( "{WS|}", resultCode );
					if( bWsRet == true ) {
						StringRef StatusCode = new StringRef("");
						LongRef readResult = new LongRef(0);
						for( int iLoop = 0; iLoop < 10; iLoop++ ) {
							bWsRet = m_bcpObj.ReadStatus( StatusCode, readResult );
							Log.d( CLASSNAME, "ReadStatus done. ret=" + bWsRet + " PrintStatus=" + StatusCode.getStringValue() + " Result=" + readResult.getLongValue() );
							if( bWsRet == true ){
								break;
							}
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) { ; }
						}
					}
					else {
						Log.e( CLASSNAME, "WritePort(WS Command) failed." );
					}

				}
			} else if (mConnectData.getCommandMode().equals("/senddata")) {
				IntRef Count = new IntRef(0);
				LongRef resultCode = new LongRef(0);
				// This blocks until the library reports an empty send buffer or fails to count it,
				// polling every 100 ms, so the port is not closed while data is still queued.
				do {
					bRet = m_bcpObj.GetSendBuffCount(Count, resultCode);
					sendError = !bRet;
					if (sendError == true) {
						Log.e(CLASSNAME, "GetSendBuffCount failed!");
						break;
					}
					Log.d(CLASSNAME, "GetSendBuffCount Count=" + Count.getIntValue());
					if (Count.getIntValue() == 0) {break;}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) { ; }
				} while (true);
				// Once the buffer has drained, or counting has failed, the job sleeps the
				// configured close delay in milliseconds before closing.
				int closeDelayTime = mConnectData.getPrintData().getCloseDelay();
				Log.d(CLASSNAME, "closeDelayTime=" + closeDelayTime);
				try {
					Thread.sleep(closeDelayTime);
				} catch (InterruptedException e) {
					;
				}
			} else if (mConnectData.getCommandMode().equals("/sendfile")) {
				// This drains the buffer like /senddata but has no close delay. /sendfile gets the
				// close wait that follows instead.
				IntRef Count = new IntRef(0);
				LongRef resultCode = new LongRef(0);
				do {
					bRet = m_bcpObj.GetSendBuffCount(Count, resultCode);
					sendError = !bRet;
					if (sendError == true) {
						Log.e(CLASSNAME, "GetSendBuffCount failed!");
						break;
					}
					Log.d(CLASSNAME, "GetSendBuffCount Count=" + Count.getIntValue());
					if (Count.getIntValue() == 0) {break;}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) { ; }
				} while (true);
			}
		}

		// The close wait applies to every mode except /senddata, which already slept its close
		// delay, and /status.
		if (mConnectData.getCommandMode().equals("/senddata") == false &&
			mConnectData.getCommandMode().equals("/status") == false) {
			int closeWaitTime = mConnectData.getPrintData().getBtCloseWaitTime();
			Log.d("PrintExecuteTask", "closeWaitTime =" + closeWaitTime);

			try {
				Thread.sleep(closeWaitTime);
			} catch (InterruptedException e) { ; }
		}

		Log.d(CLASSNAME, "close port start!");

		// A failed final close is only logged. The open flag then stays true and the job still
		// reports success.
		LongRef resultCode = new LongRef(0);
		if (m_bcpObj.ClosePort(resultCode) == false) {
			Log.e(CLASSNAME, "close port Error!");
		} else {
			mConnectData.getIsOpen().set(false);
			Log.d(CLASSNAME, "close port ok!");
		}

		return PRINT_RESULT_SUCCESS;
	}

	/**
	 * This runs on the UI thread. The missing-data case only shows a dialog and returns, so
	 * buttons, callback and auto close are left as they are.
	 */
	@Override
	protected void onPostExecute(String printResult) {
		if (mContext.getString(R.string.writeTargetData).equals(printResult))
		{
			Util.showAlertDialog(mContext, printResult);
			return;
		}
	
		setResult(printResult);

		// The "callback" parameter gives the base URI. The query is built from the result and
		// status left by the last makePrintResult.
		if (mConnectData.isCallBack()) {
			callBackIntent(mConnectData.getPrintData().getParameter("callback"));
		}

		// Both branches end in the same state: close-port is disabled, and status update and test
		// print are enabled.
		if (mConnectData.getCommandMode().equals("/tpcl") && mConnectData.getPrintData().isAutoStatus() == true) {

			if (mBtnClosePort != null) {
				mBtnClosePort.setEnabled(false);
			}
			if (mBtnStatusUpd != null) {
				mBtnStatusUpd.setEnabled(true);
			}
			if (mBtnTestPrint != null) {
				mBtnTestPrint.setEnabled(true);
			}
		} else {
			if (mBtnClosePort != null) {
				mBtnClosePort.setEnabled(false);
			}
			if (mBtnStatusUpd != null) {
				mBtnStatusUpd.setEnabled(true);
			}
			if (mBtnTestPrint != null) {
				mBtnTestPrint.setEnabled(true);
			}
		}

		// Auto close is asked for only when no callback is used. It is withheld after a failed
		// /senddata job or a failed auto-status job. Any other outcome asks for it, so a failed
		// /tpcl job without auto status still requests finish.
		if (mConnectData.getPrintData() != null &&
			mConnectData.getPrintData().isAutoClose() &&
			mConnectData.isCallBack() == false)
		{
			boolean requestFinish = false;

			if (mConnectData.getCommandMode().equals("/senddata") &&
				PRINT_RESULT_SUCCESS.equals(printResult) == false) {
				Log.d(CLASSNAME, "Don't make a auto close request. CommandMode=" + mConnectData.getCommandMode() + "result=" + printResult);
			}
			else if (mConnectData.getPrintData().isAutoStatus() &&
					 PRINT_RESULT_SUCCESS.equals(printResult) == false) {
				Log.d(CLASSNAME, "Don't make a auto close request. CommandMode=" + mConnectData.getCommandMode() + "result=" + printResult);
			}
			else {
				requestFinish = true;
			}

			if (requestFinish == true) {
				Log.d(CLASSNAME, "Request auto close.");
				mEventListener.requestFinish();
			}
		}
	}

	/**
	 * Each message goes through setResult in turn, so the last one is left displayed.
	 */
	@Override
	protected void onProgressUpdate(String... messages) {
		for (String msg : messages) {
			setResult(msg);
		}
	}

	/**
	 * On success the decoded status message is shown. On failure a non-empty status message is
	 * preferred over the returned result text.
	 */
	private void setResult(String result) {
		if (mEdtStatus != null) {
			if (PRINT_RESULT_SUCCESS.equals(result)) {
				mEdtStatus.setText(mPrintStatusMsg);
				if(  mConnectData.getCommandMode().equals("/status") ){
					mEdtStatus.setText(mPrintStatusMsg);
				}
				Log.d(mContext.getClass().getName(), "printExecute Success");
			} else {
				if (mPrintStatusMsg != null && mPrintStatusMsg.length() > 0) {
					mEdtStatus.setText(mPrintStatusMsg);
					Log.d(mContext.getClass().getName(), "printExecute Error:" + mPrintResult.getLongValue() + mPrintStatusMsg);
				} else {
					mEdtStatus.setText(result);
					Log.d(mContext.getClass().getName(), "printExecute Error:" + result);
				}

			}
		}
	}

	/**
	 * The messages are rebuilt after each call, so callers can read mPrintResultMsg and
	 * mPrintStatusMsg straight away.
	 */
	private boolean getPrintStatus(int mode) {
		boolean result = false;

		if (mode == READ_STATUS) {
			result = m_bcpObj.ReadStatus(mPrintStatus, mPrintResult);
		} 
		else {
			result = m_bcpObj.GetStatus(mPrintStatus, mPrintResult);
		}

		makePrintResult();
		return result;
	}

	/**
	 * Both messages are reset first, so none is left over from an earlier call. A non-zero result
	 * code becomes the library's text, or, if lookup fails, its decimal digits: code 5 with no
	 * text gives "5". The status string is always looked up and falls back to its raw value.
	 */
	private void makePrintResult() {
		StringRef message = new StringRef("");
		mPrintStatusMsg = "";
		mPrintResultMsg = "";

		if (mPrintResult.getLongValue() == 0x00) {
			mPrintResultMsg = "";
		} else {
			if (m_bcpObj.GetMessage(mPrintResult.getLongValue(), message)) {
				mPrintResultMsg = message.getStringValue();
			} else {
				mPrintResultMsg = "" + mPrintResult.getLongValue();
			}
		}

		if (m_bcpObj.GetMessage(mPrintStatus.getStringValue(), message)) {
			mPrintStatusMsg = message.getStringValue();
		} else {
			mPrintStatusMsg = mPrintStatus.getStringValue();
		}
	}

	/**
	 * This builds "resultcode=N;resultmessage=M;statuscode=S;statusmessage=T". Both messages are
	 * URI-encoded, but the status code is appended raw. Code 0 with empty messages and status
	 * gives "resultcode=0;resultmessage=;statuscode=;statusmessage=". On an exception the part
	 * built so far is returned.
	 */
	private String makeCallBackQuery() {
		StringBuffer sb = new StringBuffer();

		try {
			sb.append("resultcode");
			sb.append("=");
			sb.append(mPrintResult.getLongValue());
			sb.append(";");
			sb.append("resultmessage");
			sb.append("=");
			String resultMsg = mPrintResultMsg;
			resultMsg = Uri.encode(new String(resultMsg.getBytes(), "UTF-8"));
			if (resultMsg == null) {
				resultMsg = "";
			}
			sb.append(resultMsg);
			sb.append(";");
			sb.append("statuscode");
			sb.append("=");
			String statusCode = mPrintStatus.getStringValue();
			if (statusCode == null) {
				statusCode = "";
			}
			sb.append(statusCode);
			sb.append(";");
			sb.append("statusmessage");
			sb.append("=");
			String statusMsg = mPrintStatusMsg;
			statusMsg = Uri.encode(new String(statusMsg.getBytes(), "UTF-8"));
			if (statusMsg == null) {
				statusMsg = "";
			}
			sb.append(statusMsg);
		} catch (Exception e) {
			Log.d(CLASSNAME, e.getMessage());
		}

		return sb.toString();
	}

	/**
	 * The query is joined after "?" and opened with ACTION_VIEW, so whatever activity handles that
	 * URI receives the result fields.
	 */
	private void callBackIntent(String uri) {
		String url = uri + "?" + makeCallBackQuery();

		Uri u = Uri.parse(url);

		Intent intent = new Intent(Intent.ACTION_VIEW, u);
		mContext.startActivity(intent);
	}

	// Polls the printer status until printing completes or an unexpected result is reported
	private boolean loopReadStatus() {
		// The loop also stops when the open flag turns false, returning the last ReadStatus
		// outcome. An interrupted sleep returns false.
		boolean bRet = true;
		int count = 0;
		while (mConnectData.getIsOpen().get() == true) {
			Log.d(CLASSNAME, "loopReadStatus looping " + (count++));
			bRet = getPrintStatus(READ_STATUS);
			makePrintResult();
			Log.d(CLASSNAME, "loopReadStatus looping :" + mPrintResult.getLongValue() + " " + mPrintStatus.getStringValue() + mPrintStatusMsg);
			// Polling continues only while the result code is STATUS_NOT_RECEIVED, or is
			// STATUS_RECEIVED with detail "41" or with detail "40" and pages still left. Any other
			// result code or detail status returns false at once.
			if (bRet == true && mPrintResult.getLongValue() == BCPControl.STATUS_RECEIVED) {
				String detailStatus = getDetailStatus();
				Log.d(CLASSNAME, "DetailStatus=" + detailStatus);
				if (detailStatus.equals(CommonDefines.STATUS_NORMAL_END)) {
					// finished once no pages remain
					if (getRestPage() == 0) {
						return true;
					}
				} else if (detailStatus.equals(CommonDefines.STATUS_FEED_END)) {
					Log.d(CLASSNAME, "Ignored. Continue loopReadStatus.");
				} else {
					return false;
				}
			} else if (mPrintResult.getLongValue() != BCPControl.STATUS_NOT_RECEIVED) {
				return false;
			}

			try {
				Thread.sleep(READ_STATUS_SLEEP_TIME);
			} catch (Exception e) {
				Log.d(CLASSNAME, e.getMessage());
				return false;
			}
		}

		return bRet;
	}

	/**
	 * This parses from REST_PAGE_START_POSITION to the end of a status longer than 3 characters. A
	 * short status or a parse failure gives 0, which loopReadStatus treats as no pages left after
	 * a normal end.
	 */
	private int getRestPage() {
		int restPage = 0;

		try {
			if (mPrintStatus != null && mPrintStatus.getStringValue() != null && mPrintStatus.getStringValue().length() > 3) {
				restPage = Integer.parseInt(mPrintStatus.getStringValue().substring(CommonDefines.REST_PAGE_START_POSITION));
			}
		} catch (Exception e) {
			Log.d(CLASSNAME, e.getMessage());
		}

		return restPage;
	}

	/**
	 * This cuts the detail code from DETAIL_START_POSITION to DETAIL_END_POSITION of a status
	 * longer than 2 characters. A shorter status, or a cut that throws, returns an empty string.
	 */
	private String getDetailStatus() {
		String status = "";

		try {
			if (mPrintStatus != null && mPrintStatus.getStringValue() != null && mPrintStatus.getStringValue().length() > 2) {
				status = mPrintStatus.getStringValue().substring(CommonDefines.DETAIL_START_POSITION, CommonDefines.DETAIL_END_POSITION);
			}
		} catch (Exception e) {
			Log.d(CLASSNAME, e.getMessage());
		}

		return status;
	}
}
