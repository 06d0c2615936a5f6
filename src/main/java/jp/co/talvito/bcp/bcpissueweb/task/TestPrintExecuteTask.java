/*
 * Runs one printer job on a background thread against a shared BCPControl: it configures the port,
 * opens it if needed, optionally sets the print language, then either requests status or writes
 * print data, polls until the printer reports completion, and closes the port. The refs
 * mPrintStatus and mPrintResult are passed as out parameters to every printer call, and
 * makePrintResult turns whatever they hold into the two message fields. doInBackground returns
 * "Success" or the result message. onPostExecute then shows that on the status field, optionally
 * fires a browser callback, and restores the button states set in onPreExecute.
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

import jp.co.talvito.bcp.bcpissueweb.common.CommonDefines;
import jp.co.talvito.bcp.library.BCPControl;
import jp.co.talvito.bcp.library.LongRef;
import jp.co.talvito.bcp.library.StringRef;


/**
 * テスト印字実行タスク
 */
public class TestPrintExecuteTask extends AsyncTask<ConnectionData, String, String> {

    public static final String CLASSNAME = "TestPrintExecuteTask";

    // BCP制御クラス
    BCPControl m_bcpObj = null;

    /**
     * Set only in doInBackground; onPostExecute and setResult read it later, so the task must be
     * executed with at least one ConnectionData.
     */
    ConnectionData mConnectData = null;
    // 呼びだし元activity
    Activity mContext = null;

    /**
     * Null when built with the two-argument constructor, in which case setResult shows nothing.
     */
    EditText mEdtStatus = null;
    // ポート閉じるボタン
    Button mBtnClosePort = null;
    // ステータス更新ボタン
    LinearLayout mBtnStatusUpd = null;
    // テスト印字ボタン
    LinearLayout mBtnTestPrint = null;

    // ステータスコードゲッティング用
    StringRef mPrintStatus = null;

    /** ステータスメッセージ取得用 */
    String mPrintStatusMsg = null;

    // 結果コードゲッティング用
    LongRef mPrintResult = null;

    /** 結果メッセージ取得用 */
    String mPrintResultMsg = null;


    /**
     * Only READ_STATUS is checked in getPrintStatus; this or any other value selects GetStatus.
     */
    public static final int GET_STATUS = 1; // GetStatus() 用
    public static final int READ_STATUS = 2; // ReadStatus() 用
    /**
     * Milliseconds passed to Thread.sleep between ReadStatus polls in loopReadStatus.
     */
    public static final int READ_STATUS_SLEEP_TIME = 1000; // ReadStatus() 再発行時のSleep時間

    /**
     * コンストラクタ
     *
     * @param aContext activity
     * @param aEdtStatus ステータス表示欄
     * @param aBtnClosePort ポート閉じるボタン
     * @param aBtnStatusUpd ステータス更新ボタン
     * @param aBtnTestPrint テスト印字ボタン
     * @param aBcpObj BCP制御クラス
     */
    public TestPrintExecuteTask(Activity aContext, EditText aEdtStatus, Button aBtnClosePort,
                                LinearLayout aBtnStatusUpd, LinearLayout aBtnTestPrint, BCPControl aBcpObj) {
        mContext = aContext;
        m_bcpObj = aBcpObj;
        mEdtStatus = aEdtStatus;
        mBtnClosePort = aBtnClosePort;
        mBtnStatusUpd = aBtnStatusUpd;
        mBtnTestPrint = aBtnTestPrint;

        // These refs are created once and reused by every printer call in this task, so each call
        // overwrites the previous code and status.
        mPrintStatus = new StringRef("");
        mPrintResult = new LongRef(0L);
    }

    /**
     * コンストラクタ
     *
     * @param aContext activity
     * @param aBcpObj BCP制御クラス
     */
    public TestPrintExecuteTask(Activity aContext, BCPControl aBcpObj) {
        mContext = aContext;
        m_bcpObj = aBcpObj;
        // The button fields stay null here; every button toggle is null-guarded, so this form
        // drives the printer without touching the UI.
        mEdtStatus = null;

        mPrintStatus = new StringRef("");
        mPrintResult = new LongRef(0L);
    }

    /**
     * Runs on the UI thread before doInBackground, so while the job runs only closing the port
     * stays clickable.
     */
    @Override
    protected void onPreExecute() {
        // ポート閉じる押下可能
        if (mBtnClosePort != null) {
            mBtnClosePort.setEnabled(true);
        }
        // ステータス更新押下不可
        if (mBtnStatusUpd != null) {
            mBtnStatusUpd.setEnabled(false);
        }
        // テスト印字押下不可
        if (mBtnTestPrint != null) {
            mBtnTestPrint.setEnabled(false);

        }
    }

    @Override
    protected String doInBackground(ConnectionData... connectDatas) {
        // Only the first argument is used; calling execute with none would throw
        // ArrayIndexOutOfBoundsException here.
        mConnectData = connectDatas[0];
        boolean resultBool = false;
        // 通信設定セット
        String portSetting = mConnectData.getPortSetting();
        Log.i("portSetting ", portSetting);
        m_bcpObj.setPortSetting(portSetting);
        m_bcpObj.setUsePrinter(mConnectData.getPrinterNo());
        //コードページセット
        // プリントデータ
        if (mConnectData.getPrintData() == null) {
            // Without print data the code page falls back to 0.
            m_bcpObj.setCodePage(0);
        } else {
            m_bcpObj.setCodePage(mConnectData.getPrintData().getCodePage());
        }
        Log.d(CLASSNAME, "IssueMode:" + mConnectData.getIssueMode());
        Log.d(CLASSNAME, "CodePage:" + m_bcpObj.getCodePage());
        Log.d(CLASSNAME, "UsePrinter:" + m_bcpObj.getUsePrinter());
        // 制御コードセット
        m_bcpObj.setControlCode(CommonDefines.CONTROL_CODE_0);
        // オープン済みの場合は無処理
        if (!mConnectData.getIsOpen().get()) {
            Log.d(CLASSNAME, "open port process");
            // ポートオープン
            resultBool = m_bcpObj.OpenPort(mConnectData.getIssueMode(), mPrintResult);
            if (!resultBool) {
                // リトライ
                Log.i(CLASSNAME, "TestPrint OpenPort Retry.");
                resultBool = m_bcpObj.OpenPort(mConnectData.getIssueMode(), mPrintResult);
                if (!resultBool) {
                    Log.i(CLASSNAME, "TestPrint OpenPort Retry Error.");
                }
            }
            // ポートオープンができたかを格納
            mConnectData.getIsOpen().set(resultBool);
            // 結果メッセージを取得
            makePrintResult();
            // ポートオープンに失敗した場合
            if (!resultBool) {
                // 結果を返す
                return mPrintResultMsg;
            }
        } else {
            // An already open port counts as a successful open so later steps run.
            resultBool = true;
        }
        // BCP用拡張設定　印字言語設定  一部のプリンタ種別の場合は無処理
        String printer = mConnectData.getPrinterType();
        // A null printer type or a type at index 4, 5, 6, 7, 9, 10 or 11 of PRINTER_LIST skips
        // SetPrintMode entirely.
        if (printer != null
                && !printer.equals(CommonDefines.PRINTER_LIST[4]) && !printer.equals(CommonDefines.PRINTER_LIST[5])
                && !printer.equals(CommonDefines.PRINTER_LIST[6]) && !printer.equals(CommonDefines.PRINTER_LIST[7])
                && !printer.equals(CommonDefines.PRINTER_LIST[9]) && !printer.equals(CommonDefines.PRINTER_LIST[10])
                && !printer.equals(CommonDefines.PRINTER_LIST[11])) {
            // Stays 0 for command modes other than "/tpcl" and "/receipt", such as "/status", so
            // no print mode is set.
            int langMode = 0;
            if (mConnectData.getCommandMode().equals("/tpcl")) {
                // TPCL用のPrgMode
                langMode = CommonDefines.PRINT_MODE_TPCL;
            } else if (mConnectData.getCommandMode().equals("/receipt")) {
                // ネイティブ用のPrgMode
                langMode = CommonDefines.PRINT_MODE_RECEIPT;
            }
            if (langMode != 0 && mConnectData.getIsOpen().get()) {
                Log.d(CLASSNAME, "set print mode start!" + langMode);
                // On failure a separate LongRef is passed to GetStatus so mPrintResult keeps the
                // SetPrintMode error code while mPrintStatus gets the printer status for the
                // message.
                resultBool = m_bcpObj.SetPrintMode(langMode, mPrintResult);
                // 結果メッセージを取得
                makePrintResult();
                // 印字言語設定エラー
                if (!resultBool) {
                    // 印字情報取得
                    LongRef result = new LongRef(0L);
                    m_bcpObj.GetStatus(mPrintStatus, result);
                    // 結果メッセージを取得
                    makePrintResult();
                    return mPrintResultMsg;
                }
                Log.d(CLASSNAME, "set print mode ok!");
            }
        }
        // 印字データ書き込み/ステータス要求
        Log.d(CLASSNAME, "getstatus/write port start!");

        // A failed open has already returned, so this is normally true; a command mode other than
        // the three handled leaves resultBool true and goes straight to polling.
        if (mConnectData.getIsOpen().get()) {
            //要求IFがStatus取得の場合
            if (mConnectData.getCommandMode().equals("/status")) {
                // 印字情報取得
                resultBool = getPrintStatus(GET_STATUS);
                // 要求IFが印字の場合
            } else if (mConnectData.getCommandMode().equals("/tpcl")
                    || mConnectData.getCommandMode().equals("/receipt")) {
                // BCP/TPCL、BCP/ネイティブの印字処理の場合
                // 印字
                Log.d(CLASSNAME, "WritePort Data:" + mConnectData.getWritePortData());
                // The logged value comes from getWritePortData, while the bytes sent come from
                // getWriteData.
                resultBool = m_bcpObj.WritePort(mConnectData.getWriteData(), mPrintResult);
                if (!resultBool) {
                    // 印字情報取得
                    LongRef result = new LongRef(0L);
                    // As with SetPrintMode, the status call uses its own result ref so the
                    // WritePort error code survives for the message and the callback query.
                    m_bcpObj.GetStatus(mPrintStatus, result);
                    // メッセージを取得
                    makePrintResult();
                }
            }
        }
        // 結果メッセージを取得
        makePrintResult();
        if (!resultBool) {
            Log.d(CLASSNAME, String.format("WritePort Error = [%x]%s ", mPrintResult.getLongValue(), mPrintResultMsg));
            return mPrintResultMsg;
        }
        Log.d(CLASSNAME, "getstatus/write port ok!");

        Log.d(CLASSNAME, "loop read status start!");
        // Blocks this background thread, polling once per second until the printer reports the job
        // done or an error.
        resultBool = loopReadStatus();
        // 結果メッセージを取得
        makePrintResult();
        if (!resultBool) {
            Log.d(CLASSNAME, String.format("ReadStatus Error = [%x]%s ", mPrintResult.getLongValue(), mPrintResultMsg));
            Log.d(CLASSNAME, String.format("ReadStatus Error status = [%s]%s ", mPrintStatus.getStringValue(), mPrintStatusMsg));
            return mPrintResultMsg;
        }
        Log.d(CLASSNAME, "loop read status ok!");
        Log.d(CLASSNAME, "close port start!");

        // ポートを閉じる
        LongRef iErrorCode = new LongRef(0L);
        // A close failure is only logged: the open flag stays true and the task still reports
        // "Success".
        resultBool = m_bcpObj.ClosePort(iErrorCode);
        if (!resultBool) {
            Log.e(CLASSNAME, "close port Error!");
        } else {
            mConnectData.getIsOpen().set(false);
            Log.d(CLASSNAME, "close port ok!");
        }
        // This literal is the success marker that setResult compares against.
        return "Success";
    }

    /**
     * Runs on the UI thread with the string returned by doInBackground.
     */
    @Override
    protected void onPostExecute(String result) {
        // 結果を設定
        setResult(result);

        // コールバック依頼の場合はActivityを通じてリクエストする。
        if (mConnectData.isCallBack()) {
            // The callback URL is the "callback" parameter of the print data, so a callback
            // request needs non-null print data.
            callBackIntent(mConnectData.getPrintData().getParameter("callback"));
        }
        // ポート閉じるボタン押下不可
        if (mBtnClosePort != null) {
            mBtnClosePort.setEnabled(false);
        }
        // ステータス更新ボタン押下可能
        if (mBtnStatusUpd != null) {
            mBtnStatusUpd.setEnabled(true);
        }
        // テスト印字押下可能
        if (mBtnTestPrint != null) {
            mBtnTestPrint.setEnabled(true);
        }

    }

    /**
     * Each published value is shown in turn, so the last one is what stays on screen.
     */
    @Override
    protected void onProgressUpdate(String... result) {
        // 結果を設定
        for (String value : result) {
            setResult(value);
        }
    }

    // 結果を設定
    private void setResult(String result) {
        // Statusテキストフィールドがある場合は結果を表示
        if (mEdtStatus != null) {
            // 正常の場合
            if (result.equals("Success")) {
                // 結果メッセージ
                mEdtStatus.setText(mPrintStatusMsg);
                // For "/status" the decoded status message is the answer itself; other modes show
                // it too.
                if (mConnectData.getCommandMode().equals("/status")) {
                    mEdtStatus.setText(mPrintStatusMsg);
                }
                Log.d(mContext.getClass().getName(), "printExecute Success");
                // エラーの場合
            } else {
                // On error a decoded status message is preferred; otherwise the returned result
                // message, or its numeric code, is shown.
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
     * 印字ステータスを取得
     *
     * @param iCommandType READ_STATUS ... ReadStatus(), それ以外 ... GetStatus()
     * @return Boolean
     */
    private boolean getPrintStatus(int iCommandType) {
        // Writes into the shared refs, then refreshes both message fields before returning the
        // call's own success flag.
        boolean result = false;
        if (iCommandType == READ_STATUS) {
            result = m_bcpObj.ReadStatus(mPrintStatus, mPrintResult);
        } else {
            result = m_bcpObj.GetStatus(mPrintStatus, mPrintResult);
        }

        // 結果メッセージを取得
        makePrintResult();

        return result;
    }

    /**
     * 各結果メッセージを取得
     */
    private void makePrintResult() {
        // メッセージ取得用
        StringRef statusMsg = new StringRef("");
        // Both messages are cleared first, so a lookup that fails never leaves text from an
        // earlier call.
        mPrintStatusMsg = "";
        mPrintResultMsg = "";
        // 結果メッセージを取得
        if (mPrintResult.getLongValue() == 0) {
            mPrintResultMsg = "";
        } else {
            // A nonzero code is looked up; if no message exists the code itself is used, so code
            // 12 becomes "12".
            if (m_bcpObj.GetMessage(mPrintResult.getLongValue(), statusMsg)) {
                mPrintResultMsg = statusMsg.getStringValue();
            } else {
                mPrintResultMsg = "" + mPrintResult.getLongValue();
            }
        }
        // ステータスメッセージを取得
        if (m_bcpObj.GetMessage(mPrintStatus.getStringValue(), statusMsg)) {
            mPrintStatusMsg = statusMsg.getStringValue();
        } else {
            mPrintStatusMsg = mPrintStatus.getStringValue();
        }
    }

    /**
     * コールバック用のQuery文字列を作成
     */
    private String makeCallBackQuery() {
        // Builds four semicolon-separated key=value pairs; with code 0 and empty fields the result
        // is "resultcode=0;resultmessage=;statuscode=;statusmessage=".
        StringBuffer strQuery = new StringBuffer();
        try {
            strQuery.append("resultcode");
            strQuery.append("=");
            strQuery.append(mPrintResult.getLongValue());
            strQuery.append(";");

            strQuery.append("resultmessage");
            strQuery.append("=");
            // Messages are percent-encoded with Uri.encode so spaces, semicolons and non-ASCII
            // text don't break the query; the status code is appended as is.
            String result = Uri.encode(new String(mPrintResultMsg.getBytes(), "UTF-8"));
            strQuery.append(result == null ? "" : result);
            strQuery.append(";");

            strQuery.append("statuscode");
            strQuery.append("=");
            String status = mPrintStatus.getStringValue();
            strQuery.append(status == null ? "" : status);
            strQuery.append(";");

            strQuery.append("statusmessage");
            strQuery.append("=");
            String statusmsg = Uri.encode(new String(mPrintStatusMsg.getBytes(), "UTF-8"));
            strQuery.append(statusmsg == null ? "" : statusmsg);

        } catch (Exception ex) {
            // Any exception leaves the pairs appended so far, so a partial query is still
            // returned.
            Log.d(CLASSNAME, ex.getMessage());
        }
        // Queryを返します。
        return strQuery.toString();
    }


    /**
     * ブラウザCallBack用のIntent発行
     */
    private void callBackIntent(String strUrl) {
        // The query is joined to the callback URL with "?", and ACTION_VIEW hands it to whatever
        // activity handles that URI.
        Uri uri = Uri.parse(strUrl + "?" + makeCallBackQuery());
        Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
        mContext.startActivity(myIntent);
    }

    /**
     * 印字状況のループ　完了まで
     *
     * @return 完了した場合true
     */
    private boolean loopReadStatus() {
        boolean result = true;
        int count = 0;
        // The loop has no count limit; it ends only by break, a sleep failure, or the open flag
        // being cleared elsewhere. If the port is not open, true is returned at once.
        while (mConnectData.getIsOpen().get()) {
            Log.d(CLASSNAME, "loopReadStatus looping " + count);
            // 印字状況をReadする。
            result = getPrintStatus(READ_STATUS);

            makePrintResult();
            Log.d(CLASSNAME, "loopReadStatus looping :" + mPrintResult.getLongValue() + mPrintStatus.getStringValue() + mPrintStatusMsg);

            // 有効なエラーコードの場合
            if (result && mPrintResult.getLongValue() == BCPControl.STATUS_RECEIVED) {
                // 抜き取り待ち処理継続
                String detailStatus = getDetailStatus();
                Log.d(CLASSNAME, "DetailStatus=" + detailStatus);
                if (detailStatus.equals(CommonDefines.STATUS_NORMAL_END)) {
                    int page = getRestPage();
                    if (page == 0) {
                        break;
                    }
                } else if (detailStatus.equals(CommonDefines.STATUS_FEED_END)) {
                    Log.d(CLASSNAME, "Ignored. Continue loopReadStatus.");
                } else {
                    // Any other detail status stops polling as a failure.
                    result = false;
                    break;
                }
            } else if (mPrintResult.getLongValue() == BCPControl.STATUS_NOT_RECEIVED) {
                //ループ続行
            } else {
                result = false;
                break;
            }

            try {
                Thread.sleep(READ_STATUS_SLEEP_TIME);
            } catch (Exception ex) {
                Log.d(CLASSNAME, ex.getMessage());
                // An interrupted or failed sleep aborts the wait as a failure.
                result = false;
                break;
            }
            count++;

        }
        return result;
    }

    /**
     * ステータスを取得してカット枚数を取得する。
     *
     * @return カット枚数
     */
    private int getRestPage() {
        int ret = 0;
        try {
            // ステータス確認
            if (mPrintStatus != null && mPrintStatus.getStringValue() != null && mPrintStatus.getStringValue().length() > 3) {
                String status = mPrintStatus.getStringValue();
                ret = Integer.parseInt(status.substring(CommonDefines.REST_PAGE_START_POSITION));
            }
        } catch (Exception ex) {
            // A parse failure leaves 0, which loopReadStatus treats as no pages left and ends
            // polling.
            Log.d(CLASSNAME, ex.getMessage());
        }
        return ret;
    }

    /**
     * ステータスを取得してステータス詳細情報を取得する。
     *
     * @return ステータス詳細情報
     */
    private String getDetailStatus() {
        String ret = "";
        try {
            // ステータス確認
            if (mPrintStatus != null && mPrintStatus.getStringValue() != null && mPrintStatus.getStringValue().length() > 2) {
                String status = mPrintStatus.getStringValue();
                ret = status.substring(CommonDefines.DETAIL_START_POSITION, CommonDefines.DETAIL_END_POSITION);
            }
        } catch (Exception ex) {
            // A too-short status or failed slice gives an empty string.
            Log.d(CLASSNAME, ex.getMessage());
        }
        return ret;
    }
}
