/*
 * Drives the printer main screen. On creation it copies bundled INI and resource files into the
 * app data directory, builds the printer control, connection data and NFC tag reader, and wires
 * buttons to the printer settings screen, status refresh, test print and port disconnect. A print
 * starts either from a VIEW intent whose URI becomes print data or from the test-print button.
 * Each print or status path checks the saved connection preferences, fills the shared mConnectData
 * and hands it to an asynchronous task. NFC tags arriving through onNewIntent are read by the
 * control library, and their SSID, MAC or BD entries decide whether Wi-Fi or Bluetooth setup
 * dialogs run, with the library's status callback saving the chosen interface.
 */
package jp.co.talvito.bcp.bcpissueweb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.talvito.bcp.bcpissueweb.common.CommonDefines;
import jp.co.talvito.bcp.bcpissueweb.common.PrintData;
import jp.co.talvito.bcp.bcpissueweb.common.Util;
import jp.co.talvito.bcp.bcpissueweb.task.ConnectionData;
import jp.co.talvito.bcp.bcpissueweb.task.PrintExecuteTask;
import jp.co.talvito.bcp.bcpissueweb.task.TestPrintExecuteTask;
import jp.co.talvito.bcp.library.BCPControl;
import jp.co.talvito.bcp.library.GetResources;
import jp.co.talvito.bcp.library.LongRef;
import jp.co.talvito.bcp.library.NfcReadTag;

/**
 * Library status reports arrive through BcpControl_OnStatus, and finish requests through
 * requestFinish. The instance is passed as the first argument to BCPControl, NfcReadTag and both
 * print task constructors.
 */
public class MainActivity extends Activity implements BCPControl.LIBBcpControlCallBack, PrintExecuteTask.EventListener {
    /**
     * メインアクティビティクラス
     */
    public static final String CLASSNAME = "MainActivity";

    // 画面遷移終了フラグ
    public static final String KEY_FINISH = "key_finish";

    //Uri
    private Uri uri = null;

    // BCPControlオブジェクト
    private BCPControl m_bcpControl = null;
    // 接続情報オブジェクト
    private ConnectionData mConnectData = null;
    // 発行モード
    private String mIssueMode = "";

    // 印刷実行中ダイアログ
    private ProgressDialog progressDialog;

    // NfcAdapterインターフェース
    private NfcAdapter mNfcAdapter;
    // NFCタグ読取オブジェクト
    private NfcReadTag mNfcReadTag;

    //プリンタ設定画面起動ボタン
    private LinearLayout mBtnPrinterSetting;
    //ステータス更新ボタン
    private LinearLayout mBtnStatusUpd;
    //テスト印刷ボタン
    private LinearLayout mBtnTestPrint;
    //接続解除ボタン
    private Button mBtnBreakConnect;
    //ステータス表示EDIT_TEXT
    private EditText mEdtStatus;

    // BCP for NFC
    List<String> interfaceListItems = null;
    /**
     * onNewIntent sets these from the tag data keys, and nfcConnectivity resets them to false
     * after every tag it handles, so one tag's flags do not carry into the next.
     */
    boolean wlanEnabled = false;
    boolean btEnabled = false;
    /**
     * Filled only when a tag carries both a Bluetooth and a Wi-Fi entry; it then holds the
     * interface names in list order, Bluetooth first.
     */
    private CharSequence[] choice;
    /**
     * Row index picked in the interface chooser; it starts at 0 to match the chooser's preselected
     * first row and is set back to 0 after OK.
     */
    protected int selected;
    /**
     * 0 means Wi-Fi and 1 means Bluetooth; BcpControl_OnStatus reads it to decide which connection
     * flag and printer address to save.
     */
    private int interfaceSelectedFromNfc;
    boolean deviceNotFound;

    WifiManager wifiManager = null;
    private BluetoothAdapter bluetoothAdapter = null;
    private final String TAG = CLASSNAME;
    /**
     * Every address reported by an ACTION_FOUND broadcast is appended, with no duplicate check.
     */
    private ArrayList<String> availableDevices = new ArrayList<String>();

    /**
     * アクティビティの生成
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // BCPforNFC
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The adapters are fetched before super.onCreate. The NFC and Bluetooth defaults can be
        // null on hardware without that radio, and the Wi-Fi and Bluetooth setup paths test for
        // null before use.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        super.onCreate(savedInstanceState);
        // These flags let the window layout extend into screen areas such as those under the
        // system bars.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        Intent intent = getIntent();

        // An intent that carries KEY_FINISH, like the one built by requestFinish, ends the task
        // here before any layout, file copy or library setup runs.
        if (intent.getBooleanExtra(KEY_FINISH, false)) {
            finishAndRemoveTask();
            return;
        }

        // The INI files are copied before BCPControl is built. A copy failure shows an alert, but
        // onCreate carries on because the copy result is not read.
        this.setContentView(R.layout.activity_main);

        // iniファイルのコピーを行う.
        copyIniFile();

        // Any exception from the steps below is only logged, and every step after the failing one
        // is skipped.
        try {

            // These three objects are created once and reused by every later print, status,
            // disconnect and NFC action.
            mNfcReadTag = new NfcReadTag(this);
            m_bcpControl = new BCPControl(this);
            mConnectData = new ConnectionData();

            // プリンタ接続情報をデフォルト値に設定する.
            Util.setDefaultProperty(this, m_bcpControl);

            // 文字列リソースクラスの初期化.
            GetResources.setContext(this);

            // ステータス表示EDIT_TEXTの設定.
            mEdtStatus = (EditText) this.findViewById(R.id.edt_status);
            // Making the status box unfocusable keeps it display-only, so results can be shown but
            // not typed over.
            mEdtStatus.setFocusable(false);

            // プリンタ設定画面起動ボタン（リスナーの登録）.
            mBtnPrinterSetting = (LinearLayout) this.findViewById(R.id.btn_printer_setting);
            mBtnPrinterSetting.setClickable(true);
            mBtnPrinterSetting.setFocusable(true);
            mBtnPrinterSetting.setOnClickListener(
                    new View.OnClickListener() {
                        // 画面遷移（プリンタ設定確認画面へ）.
                        public void onClick(View view) {
                            Intent intent = new Intent(MainActivity.this, PrinterSettingActivity.class);
                            startActivity(intent);
                        }
                    });

            // ステータス更新ボタン（リスナーの登録）.
            mBtnStatusUpd = (LinearLayout) this.findViewById(R.id.btn_status_upd);
            mBtnStatusUpd.setClickable(true);
            mBtnStatusUpd.setFocusable(true);
            // Each tap runs getStatus, which sends a /status command through a new
            // PrintExecuteTask.
            mBtnStatusUpd.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    getStatus();
                }
            });

            // 接続解除ボタン（リスナーの登録）.
            mBtnBreakConnect = (Button) this.findViewById(R.id.btn_break_connect);
            mBtnBreakConnect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The button states flip right after closePort returns, even when ClosePort
                    // failed or no port was open.
                    closePort();
                    mBtnStatusUpd.setEnabled(true);
                    mBtnBreakConnect.setEnabled(false);
                }
            });
            // Starts disabled. writePort enables it only for an auto-status /tpcl job, while
            // testPrint enables it every time.
            mBtnBreakConnect.setEnabled(false);

            // テスト印刷ボタン
            mBtnTestPrint = (LinearLayout) this.findViewById(R.id.btn_testprint);

            // 外部アプリからURI指定で起動された場合は発行処理を行う
            if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
                // A VIEW intent carries the whole print request in its URI, which PrintData parses
                // inside writePort.
                uri = intent.getData();    // BCPforNFCはこのif文入らない(外部アプリの時だけ)
                if (uri != null) {
                    Log.i("★★★intent ", uri.toString());
                    // writePort hands mBtnTestPrint to the print task, which is why that view is
                    // looked up before this block. Its click listener is attached only afterwards.
                    writePort();
                }

                // After the print has been started, the URI is removed from the intent object, so
                // later reads of getIntent find no data.
                intent.setData(null);
            }

            // テスト印刷ボタン
            mBtnTestPrint = (LinearLayout) this.findViewById(R.id.btn_testprint);
            mBtnTestPrint.setClickable(true);
            mBtnTestPrint.setFocusable(true);
            // The listener is attached only after any URI-triggered print has already been
            // started.
            mBtnTestPrint.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    testPrint();
                }
            });

        } catch (Exception e) {
            Log.d(CLASSNAME, e.getMessage());
        }

    }

    @Override
    protected void onResume() {
        // Foreground dispatch is enabled here and disabled in onPause, so tag intents reach
        // onNewIntent only while this screen is resumed.
        super.onResume();

        // ForegroundDispatchの登録
        if (null != mNfcReadTag)
            mNfcReadTag.enableForegroundDispatch();
    }

    @Override
    public void onPause() {
        super.onPause();

        // ForegroundDispatchの解除.
        if (null != mNfcReadTag)
            mNfcReadTag.disableForegroundDispatch();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    /**
     * 接続情報オブジェクトにプリンタ接続情報の格納
     */
    private boolean setPort() {

        // ポート設定.
        String connectType = Util.getPortSetting(this);
        // An empty port setting means no interface is configured; each caller shows its own alert.
        // Issue mode is always synchronous here.
        if (connectType.length() == 0) {
            return false;
        }

        // 発行モード
        mConnectData.setIssueMode(CommonDefines.SynchronousMode);

        // ポート設定（TCPまたはBluetooth）
        mConnectData.setPortSetting(connectType);

        // プリンタ種別
        mConnectData.setPrinterType(Util.getSharedPreferences(this, "PRINTER_TYPE"));

        // Only connection fields are set here. Each caller then adds its own payload to the same
        // shared mConnectData, so values left by an earlier call stay until they are overwritten.
        return true;
    }

    /**
     * ポートのクローズ処理
     */
    public void closePort() {

        //ポートのクローズ.
        LongRef statusCode = new LongRef(0L);
        // Only an open port is closed. The open flag is cleared only when ClosePort succeeds, so
        // after a failed close the flag stays set and a later tap tries again.
        if (mConnectData.getIsOpen().get()) {
            if (false == m_bcpControl.ClosePort(statusCode)) {
                // Android専用　ポートのクローズで失敗
                Log.e(CLASSNAME, "ClosePort Error!");
            } else {
                // ポートクローズ成功
                mConnectData.getIsOpen().set(false);
                Log.d(CLASSNAME, "ClosePort Success!");
            }
        }
    }

    /**
     * 発行処理呼び出し
     */
    public void writePort() {

        // The preference check runs before setPort, so missing Wi-Fi or Bluetooth details show
        // their alert first. setPort then fails only on an empty port setting.
        if (false == checkSetting())
            return;

        //接続情報オブジェクトにプリンタ接続情報の格納.
        if (false == setPort()) {
            Util.showAlertDialog(MainActivity.this, getString(R.string.printerConnInfoInvalidErr));
            return;
        }

        // 印字ステータス情報オブジェクトに、発行情報、印刷データの格納.
        PrintData printData = new PrintData(uri);

        // 発行処理前チェック（/sendfile・/status以外で印刷データが存在しない時.）.
        if ((!printData.getCommandMode().equals("/sendfile"))
                && (printData.getPrintData().length() == 0)
                && (!printData.getCommandMode().equals("/status"))) {
            // This is reached when the command is neither /sendfile nor /status and the print data
            // is empty. A /status URI with no print data continues past this check.
            Util.showAlertDialog(MainActivity.this, getString(R.string.writeTargetData));
            return;
        }

        //接続解除時のSleep用
        printData.setBtCloseWaitTime(Util.getSharedPreferences(this , "BT_WAIT_TIME"));

        // The print data must be stored before the /tpcl test below, which reads the command mode
        // and auto-status flag back through mConnectData.
        mConnectData.setPrintData(printData);

        // Only an auto-status /tpcl job enables disconnect and disables status refresh. Other
        // commands leave both buttons as they are, and the task also receives both buttons.
        if (mConnectData.getCommandMode().equals("/tpcl") && mConnectData.getPrintData().isAutoStatus()) {
            //接続解除ボタンの有効化
            mBtnBreakConnect.setEnabled(true);
            mBtnStatusUpd.setEnabled(false);
        }

        try {

            // 印刷実行（非同期処理）.
            PrintExecuteTask task = new PrintExecuteTask(this, mEdtStatus, mBtnBreakConnect, mBtnStatusUpd, mBtnTestPrint, m_bcpControl);
            // A new task object is built for every call. Any exception while creating or starting
            // it is swallowed, and the button states set above remain.
            task.execute(mConnectData);
        } catch (Exception e) {


        }
    }

    /**
     * テスト印刷ボタン
     */
    public void testPrint() {

        // Runs the same checks as writePort, but a setPort failure reports a paired-device
        // selection error instead.
        if (false == checkSetting())
            return;

        //接続情報オブジェクトにプリンタ接続情報の格納.
        if (false == setPort()) {
            Util.showAlertDialog(MainActivity.this, getString(R.string.pairedDevSelectionErr));
            return;
        }

        // Replaces any print data left by an earlier URI job with an empty PrintData. The test
        // content travels separately through setWriteData.
        PrintData printInfo = new PrintData();

        String writeData = null;
        // The test file path depends on the printer number held in mConnectData. A null path, or
        // null or empty file content, ends in the same alert without starting a task.
        String filePath = CommonDefines.getTestPrintFile(mConnectData.getPrinterNo());
        if (filePath != null) {
            writeData = Util.readAssetFile(this, filePath);
        }
        if ((writeData == null) || (writeData.length() == 0)) {
            Util.showAlertDialog(MainActivity.this, getString(R.string.testPrintAcquisitionErr));
            return;
        }

        mConnectData.setPrintData(printInfo);

        mConnectData.setWriteData(writeData);

        //接続解除ボタンの有効化
        mBtnBreakConnect.setEnabled(true);
        // Unlike writePort, every test print enables the disconnect button and disables status
        // refresh.
        mBtnStatusUpd.setEnabled(false);

        try {

            // 印刷実行（非同期処理）.
            TestPrintExecuteTask task = new TestPrintExecuteTask(this, mEdtStatus, mBtnBreakConnect, mBtnStatusUpd, mBtnTestPrint, m_bcpControl);

            task.execute(mConnectData);
        } catch (Exception e) {
        }

    }

    /**
     * ステータス更新ボタン
     */
    public void getStatus() {

        if (false == checkSetting())
            return;

        //接続情報オブジェクトにプリンタ接続情報の格納.
        if (false == setPort()) {
            Util.showAlertDialog(MainActivity.this, getString(R.string.printerConnInfoInvalidErr));
            return;
        }

        // The print data is not replaced here; only the command mode and callback flag are changed
        // on the shared mConnectData before a new PrintExecuteTask starts. No try/catch surrounds
        // this start.
        mConnectData.setCommandMode("/status");
        mConnectData.setIsCallBack(false);

        PrintExecuteTask task = new PrintExecuteTask(this, mEdtStatus, mBtnBreakConnect, mBtnStatusUpd, mBtnTestPrint, m_bcpControl);
        task.execute(mConnectData);
    }

    /**
     * iniファイルのコピーを行う
     */
    private boolean copyIniFile() {

        // Files go to the data directory plus /data/ plus the package name; for example, a data
        // directory of /data gives /data/data/<package>. The directory is created when missing,
        // and the mkdirs result is not checked.
        String dataPath = Environment.getDataDirectory().getPath() + "/data/" + getPackageName();
        File dir = new File(dataPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        try {

            // 各種INIファイルのコピー.
            // エラー情報の個数分コピー.
            Util.asset2file(this, "ErrMsg0.ini", dataPath, "ErrMsg0.ini");
            Util.asset2file(this, "ErrMsg1.ini", dataPath, "ErrMsg1.ini");

            // 各種ファームウェア・スティックPOSのプリンタごとの設定ファイルをコピー.
            Util.asset2file(this, "PRTEP2G.ini", dataPath, "PRTEP2G.ini");
            Util.asset2file(this, "PRTEP2GQM.ini", dataPath, "PRTEP2GQM.ini");
            Util.asset2file(this, "PRTEP4GQM.ini", dataPath, "PRTEP4GQM.ini");
            Util.asset2file(this, "PRTEP4T.ini", dataPath, "PRTEP4T.ini");
            Util.asset2file(this, "PRTEV4TT.ini", dataPath, "PRTEV4TT.ini");
            Util.asset2file(this, "PRTEV4TG.ini", dataPath, "PRTEV4TG.ini");
            Util.asset2file(this, "PRTLV4TT.ini", dataPath, "PRTLV4TT.ini");
            Util.asset2file(this, "PRTLV4TG.ini", dataPath, "PRTLV4TG.ini");
            Util.asset2file(this, "PRTFP2DG.ini", dataPath, "PRTFP2DG.ini");
            Util.asset2file(this, "PRTFP3DG.ini", dataPath, "PRTFP3DG.ini");
            Util.asset2file(this, "PRTBA400TG.ini", dataPath, "PRTBA400TG.ini");
            Util.asset2file(this, "PRTBA400TT.ini", dataPath, "PRTBA400TT.ini");

            // プリンタリストINIファイルのコピー.
            Util.asset2file(this, "PrtList.ini", dataPath, "PrtList.ini");

            // 文字列リソースファイルのコピー.
            Util.asset2file(this, "resource.xml", dataPath, "resource.xml");


        } catch (Exception e) {

            Util.showAlertDialog(MainActivity.this, getString(R.string.copyPrinterConfigFile));
            return false;
        }

        return true;

    }

    /**
     * Propertiesの設定状態チェック
     */
    private boolean checkSetting() {

        boolean WifiFlag = Util.getBooleanSharedPreferences(this, "WIFI_CONNECT");
        boolean BlueFlag = Util.getBooleanSharedPreferences(this, "BLUETOOTH_CONNECT");

        if ((BlueFlag != true) && (WifiFlag != true)) {
            Util.showAlertDialog(MainActivity.this, getString(R.string.notPrinterConnSetting));
            return false;
        }

        String wifi_ip = Util.getSharedPreferences(this, "IP_ADDRESS");
        String wifi_port = Util.getSharedPreferences(this, "PORT");
        String blueT = Util.getSharedPreferences(this, "BT_PRINTER");

        // Wi-Fi takes precedence. When both flags are true, only the IP address and port are
        // checked, and BT_PRINTER is checked only when Wi-Fi is off.
        if (WifiFlag == true) {

            // Null and empty strings both count as missing.
            if (wifi_ip == null || wifi_port == null || wifi_ip.length() == 0 || wifi_port.length() == 0) {
                Util.showAlertDialog(MainActivity.this, getString(R.string.notPrinterConnSetting));
                return false;
            }

        } else if (BlueFlag == true) {

            if (blueT == null || blueT.length() == 0) {
                Util.showAlertDialog(MainActivity.this, getString(R.string.notPrinterConnSetting));
                return false;
            }
        }
        return true;
    }


    /**
     * タッチタグ読込時の処理を記述
     */
    @Override
    public void onNewIntent(Intent intent) {

        // Only NDEF-discovered intents are handled, and only once the tag reader exists. The
        // spinner shown here is dismissed later by a cancel button, an error path, a bond or
        // adapter broadcast, or BcpControl_OnStatus.
        if (mNfcReadTag != null && intent.getAction().equals(NfcAdapter.ACTION_NDEF_DISCOVERED)) {

            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.processingDialog));
            progressDialog.show();

            LongRef libResult = new LongRef(0L);
            // NfcTagRead fills the library's tag map. A false result or an empty map skips
            // interface setup entirely.
            if (m_bcpControl.NfcTagRead(libResult, this, intent) && m_bcpControl.getTagData().size() > 0) {

                for (Map.Entry<String, String> entry : m_bcpControl.getTagData().entrySet()) {

                    if (entry.getKey().contains("SSID://")) {
                        wlanEnabled = true;
                    }
                    if (entry.getKey().contains("MAC://")) {
                        wlanEnabled = true;
                    }
                    if (entry.getKey().contains("BD://")) {
                        btEnabled = true;
                    }

                }

                // The result holder from the read is passed on and reaches the library's
                // connection check.
                nfcConnectivity(intent, libResult);
            }
        }

        super.onNewIntent(intent);
    }

    /**
     * Picks the interface from the two flags. When both are set, a chooser opens. Bluetooth alone
     * goes straight to Bluetooth setup, and every other case, including a tag with neither flag,
     * goes to Wi-Fi setup.
     */
    private void nfcConnectivity(Intent intent, LongRef result) {

        interfaceListItems = new ArrayList<>();

        // List order is Bluetooth then Wifi, so when both are present, row 0 in the chooser is
        // Bluetooth and row 1 is Wifi.
        if (btEnabled == true) {
            interfaceListItems.add("Bluetooth");
        }
        if (wlanEnabled == true) {
            interfaceListItems.add("Wifi");
        }

        if ((btEnabled == true) && (wlanEnabled == true)) {

            choice = interfaceListItems.toArray(new CharSequence[interfaceListItems.size()]);
            initializeNfcInterfaceSpinner(intent);

        } else if (btEnabled == true && wlanEnabled == false) {
            //BT
            interfaceSelectedFromNfc = 1;
            nfcCheckBluetooth(result, this);

        } else {
            //WIFI
            interfaceSelectedFromNfc = 0;
            nfcCheckWifi(result, this);
        }

        //Free Allocation
        interfaceListItems = null;
        // The flags are cleared right after the dialogs are started. The choice itself lives on in
        // interfaceSelectedFromNfc and choice.
        btEnabled = false;
        wlanEnabled = false;
    }

    /**
     * Shows a non-cancelable single-choice list with the first row preselected. Tapping a row only
     * records its index, and OK acts on the recorded row by comparing its text.
     */
    private void initializeNfcInterfaceSpinner(Intent intent) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.msg_InterfaceChoice));
        dialog.setSingleChoiceItems(choice, 0, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {

                selected = item;

            }
        }).setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {

                LongRef result = new LongRef(0L);

                Log.d(TAG, "initializeSpinner : onClick " + item);

                // The chosen row is matched by its text; for example, selected 1 gives Wifi when
                // both interfaces are listed. Resetting selected to 0 keeps the next chooser in
                // step with its preselected first row.
                if (choice[selected].equals("Wifi")) {

                    Log.d(TAG, "Selected : WiFi");

                    dialog.dismiss();
                    selected = 0;
                    interfaceSelectedFromNfc = 0;
                    //WIFI
                    nfcCheckWifi(result, MainActivity.this);

                } else if (choice[selected].equals("Bluetooth")) {

                    Log.d(TAG, "Selected : Bluetooth");

                    dialog.dismiss();
                    selected = 0;
                    interfaceSelectedFromNfc = 1;
                    //Bluetooth
                    nfcCheckBluetooth(result, MainActivity.this);

                }

            }
        }).setNegativeButton(getString(R.string.dialogCancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int item) {
                //キャンセルボタン
                dialog.dismiss();
                // Cancelling ends the NFC flow here, so the spinner from onNewIntent is dismissed
                // before the cancel message appears.
                MainActivity.this.progressDialog.dismiss();
                Util.showAlertDialog(MainActivity.this, getString(R.string.msg_Cancel));
            }

        });

        dialog.setCancelable(false);
        dialog.show();
    }

    private void nfcCheckWifi(LongRef result, Context context) {

        if (wifiManager != null) {

            if (!wifiManager.isWifiEnabled()) {
                //Wifiを有効にするか確認するダイアログを表示する
                Util.comfirmDialog(MainActivity.this, getString(R.string.confirm_TurnOnWIFI), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                wifiManager.setWifiEnabled(true);
                                Util.comfirmDialog(MainActivity.this, getString(R.string.msg_ConnectToSSID) + " " + m_bcpControl.getTagData().get("SSID://"),
                                        new DialogInterface.OnClickListener() {

                                            // OKボタンクリック処理
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                // The return value of the connection check is not
                                                // read here; the spinner stays up until one of the
                                                // dismissing paths runs.
                                                m_bcpControl.CheckWifiConnection(result, MainActivity.this);

                                            }
                                        });

                            }

                        },

                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                //キャンセルボタン
                                dialog.dismiss();
                                MainActivity.this.progressDialog.dismiss();
                                Util.showAlertDialog(MainActivity.this, getString(R.string.msg_Cancel));

                            }
                        });

            } else {

                Util.comfirmDialog(MainActivity.this, getString(R.string.msg_ConnectToSSID) + " " + m_bcpControl.getTagData().get("SSID://"),
                        new DialogInterface.OnClickListener() {

                            // OKボタンクリック処理

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                m_bcpControl.CheckWifiConnection(result, MainActivity.this);


                            }
                        });
            }

        } else {

            // Without a WifiManager, the spinner is dismissed and an error is shown, and no
            // connection is attempted.
            progressDialog.dismiss();
            Util.showAlertDialog(MainActivity.this, getString(R.string.wifiError));

        }

    }


    private void nfcCheckBluetooth(LongRef result, Context context) {

        if (bluetoothAdapter != null) {

            if (!bluetoothAdapter.isEnabled()) {

                //Bluetoothを有効にするか確認するダイアログを表示する
                Util.comfirmDialog(MainActivity.this, getString(R.string.confirm_TurnOnBT), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // enable() returns before the adapter is actually on; the adapter reports
                        // its state changes later through broadcasts.
                        bluetoothAdapter.enable();

                        Util.comfirmDialog(MainActivity.this, getString(R.string.msg_connBtDevice) + " " + m_bcpControl.getTagData().get("BD://"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        m_bcpControl.CheckBluetoothConnection(result, MainActivity.this);
                                    }
                                });

                    }

                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        //キャンセルボタン
                        dialog.dismiss();
                        MainActivity.this.progressDialog.dismiss();
                        Util.showAlertDialog(MainActivity.this, getString(R.string.msg_Cancel));
                    }
                });

            } else {

                Util.comfirmDialog(MainActivity.this, getString(R.string.msg_connBtDevice) + " " + m_bcpControl.getTagData().get("BD://"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                m_bcpControl.CheckBluetoothConnection(result, MainActivity.this);
                            }
                        });
            }

        } else {

            // Without a Bluetooth adapter, the spinner is dismissed and an error is shown, and no
            // connection is attempted.
            progressDialog.dismiss();
            Util.showAlertDialog(MainActivity.this, getString(R.string.bluetoothError));
        }

    }

    private final BroadcastReceiver mPairReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the pairing that a tag's BD address started is handled; others are ignored.
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action) && m_bcpControl.getTagData().get("BD://") != null) {

                final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,
                        BluetoothDevice.ERROR);
                final int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE,
                        BluetoothDevice.ERROR);
                // Only the BONDING to BONDED transition counts as success; an intent whose
                // previous state is anything else is not treated as a new pairing. BOND_NONE
                // counts as failure.
                if (state == BluetoothDevice.BOND_BONDED
                        && prevState == BluetoothDevice.BOND_BONDING) {

                    progressDialog.dismiss();
                    Util.showAlertDialog(MainActivity.this, getString(R.string.msg_Success));

                    Util.setBooLeanSharedPreferences(MainActivity.this, "BLUETOOTH_CONNECT", true);
                    // The raw address must be stored before
                    // saveConnectedBluetoothDeviceToPreferences runs, because that method reads
                    // BT_PRINTER back and looks the device up by it.
                    String addr = m_bcpControl.getTagData().get("BD://").toString();
                    Util.setSharedPreferences(MainActivity.this, "BT_PRINTER", addr);
                    saveConnectedBluetoothDeviceToPreferences();

                } else if (state == BluetoothDevice.BOND_NONE) {

                    progressDialog.dismiss();
                    Util.showAlertDialog(MainActivity.this, getString(R.string.msg_FailedIninterfaceConn));
                }
            }

            // Any adapter state change dismisses the spinner, and STATE_OFF also shows a
            // connection failure message.
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {

                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (state == BluetoothAdapter.STATE_OFF) {

                    progressDialog.dismiss();
                    Util.showAlertDialog(MainActivity.this, getString(R.string.msg_FailedIninterfaceConn));

                }

                progressDialog.dismiss();

            }
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.d(TAG, "mReceiver" + device.getName() + "\n" + device.getAddress());

                availableDevices.add(device.getAddress());

                for (int i = 0; i < availableDevices.size(); i++) {

                    Log.d(TAG, "BroadcastReceiver : " + m_bcpControl.getTagData().get("BD://")  + ":" + availableDevices.get(i).toString());

                    if (availableDevices.get(i).toString().equals(m_bcpControl.getTagData().get("BD://"))) {
                        deviceNotFound = true;
                    }

                }
            }
        }
    };

    /**
     * Library callback that ends an NFC connection attempt. It dismisses the spinner, saves the
     * Bluetooth address on success, clears the tag map and then branches on the status code.
     */
    @Override
    public void BcpControl_OnStatus(String val, long statusCode) {

        progressDialog.dismiss();

        if (m_bcpControl.getTagData().get("BD://") != null) {
            if (interfaceSelectedFromNfc == 1 && statusCode == 0) {
                Util.setSharedPreferences(MainActivity.this, "BT_PRINTER", m_bcpControl.getTagData().get("BD://").toString());
            }
        }

        m_bcpControl.getTagData().clear();

        switch ((int) statusCode) {

            // Code 0 is success. interfaceSelectedFromNfc decides which flag is turned on and
            // which off; for example, 1 sets BLUETOOTH_CONNECT true and WIFI_CONNECT false, so
            // checkSetting then validates BT_PRINTER.
            case 0:

                Util.showAlertDialog(MainActivity.this, getString(R.string.msg_Success));

                //WIFI
                if (interfaceSelectedFromNfc == 0) {

                    Util.setBooLeanSharedPreferences(this, "WIFI_CONNECT", true);
                    Util.setBooLeanSharedPreferences(this, "BLUETOOTH_CONNECT", false);

                    //Bluetooth
                } else if (interfaceSelectedFromNfc == 1) {

                    Util.setBooLeanSharedPreferences(this, "BLUETOOTH_CONNECT", true);
                    Util.setBooLeanSharedPreferences(this, "WIFI_CONNECT", false);

                    // BT_PRINTER holds the raw address saved above, which this call looks up and
                    // rewrites as name (address).
                    saveConnectedBluetoothDeviceToPreferences();
                }
                break;


            // val is saved as the IP address together with the fixed port, so checkSetting later
            // finds both values. No alert is shown for this code.
            case 1000:
                Util.setSharedPreferences(this, "IP_ADDRESS", val);

                // 本応用アプリ側の都合上、デフォルトでポート9100を設定するようにする.
                Util.setSharedPreferences(this, "PORT", "9100");
                break;

            // Each listed negative code shows its own alert. Any unlisted code ends silently,
            // since the spinner was already dismissed at the top.
            case -2146824288:

                Util.showAlertDialog(MainActivity.this, getString(R.string.nfcNotSupported));

                break;

            case -2146826286:

                Util.showAlertDialog(MainActivity.this, getString(R.string.processCancelError));

                break;

            case -2146824284:

                Util.showAlertDialog(MainActivity.this, getString(R.string.invalidSsidOrMacOrBDError));

                break;

            case -2146824286:

                Util.showAlertDialog(MainActivity.this, getString(R.string.msg_FailedIninterfaceConn));

                break;

            case -2146824285:

                Util.showAlertDialog(MainActivity.this, getString(R.string.deviceNotAvailable));

                break;

            case -2146824287:

                Util.showAlertDialog(MainActivity.this, getString(R.string.msg_TagReadTimeOut));

                break;

            default:

                break;
        }

    }

    /*
     * 戻るキー押下時に終了確認ダイアログを表示する
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down of BACK is consumed, so the exit confirmation opens once per press;
        // the key-up still goes to the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    confirmationEndDialog(this);
                    return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /*
     * ダイアログ表示　ＹＥＳで終了
     */
    private void confirmationEndDialog(Activity activity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setMessage(R.string.alert_AppExit);

        builder.setCancelable(false);

        builder.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK terminates the whole process with status -1, which also stops any task still
                // running.
                System.exit(-1);
            }
        });

        // The Cancel handler is empty, so the dialog closes and nothing else happens.
        builder.setNegativeButton(getString(R.string.dialogCancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.show();

    }

    @Override
    protected void onStart() {
        // All three receivers are registered here and unregistered in onStop, so Bluetooth
        // broadcasts are handled only while the activity is visible.
        super.onStart();

        // Register the BroadcastReceiver

        // For Bonding
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(mPairReceiver, filter);

        IntentFilter filter2 = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        registerReceiver(mReceiver, filter2);

        IntentFilter filter3 = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothOffreceiver, filter3);

    }

    @Override
    protected void onStop() {
        super.onStop();

        // Unregister Receiver('s)
        unregisterReceiver(mPairReceiver);
        unregisterReceiver(mReceiver);
        unregisterReceiver(bluetoothOffreceiver);


    }

    /**
     * Rewrites BT_PRINTER from a bare address to name (address); for example, a saved
     * 00:11:22:33:44:55 for a device named Printer becomes Printer (00:11:22:33:44:55).
     * getRemoteDevice requires a valid address, so callers store the raw address first.
     */
    private void saveConnectedBluetoothDeviceToPreferences() {

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // 保存済みのBDアドレスから「名前 (アドレス)」形式で保存し直す
        String info = Util.getSharedPreferences(MainActivity.this, "BT_PRINTER");
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(info);

        Util.setSharedPreferences(MainActivity.this, "BT_PRINTER", device.getName() + " (" + device.getAddress() + ")");

    }

    /**
     * Registered for adapter state changes. Every case is empty, so receiving a broadcast changes
     * nothing.
     */
    private final BroadcastReceiver bluetoothOffreceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                switch (state) {

                    case BluetoothAdapter.STATE_OFF:

                        break;

                    case BluetoothAdapter.STATE_TURNING_OFF:

                        break;

                    case BluetoothAdapter.STATE_ON:

                        break;

                    case BluetoothAdapter.STATE_TURNING_ON:

                        break;

                }
            }
        }
    };

    /**
     * Implements the print task's EventListener finish request. It starts this activity with
     * CLEAR_TOP and KEY_FINISH set, and a MainActivity created from that intent ends its task in
     * onCreate.
     */
    @Override
    public void requestFinish() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // 新しいアクティビティをタスクのトップで起動
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // 終了要求フラグ
        intent.putExtra(KEY_FINISH, true);
        startActivity(intent);
    }
}
