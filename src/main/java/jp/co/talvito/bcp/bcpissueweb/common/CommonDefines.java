/*
 * Shared constants for the printer front end: tag status codes, sync modes, a printer model table,
 * test print file names, Bluetooth close wait bounds and setting key names. A model name is
 * resolved in two steps: getTestPrintFile(String) passes the name to getPrinterNo, which looks it
 * up in PRINTER_LIST and returns the number at the same index of PRINTER_NO, and then
 * getTestPrintFile(int) maps that number to a file name. A null or unlisted name gives 99 from the
 * first step and null from the second.
 */
package jp.co.talvito.bcp.bcpissueweb.common;

public abstract class CommonDefines {
    ////////////// タグからデータ取得時のステータスコード ////////////////////
    /* 正常終了 */
    public static final String STATUS_NORMAL_END = "40";
    /* 送り終了 */
    public static final String STATUS_FEED_END = "41";

    ////////////// 同期モード・非同期モード ////////////////////
    /* 非同期モード */
    public static final int AsynchronousMode = 1;
    /* 同期モード */
    public static final int SynchronousMode = 2;
    ////////////// プリンタ型番リスト ////////////////////
    public static final String[] PRINTER_LIST = {
            "B-EP2DL-G", "B-EP2DL-G-QM", "B-EP4DL-T", "B-EP4DL-G",
            "B-EV4-T", "B-EV4-G", "B-LV4D-T", "B-LV4D-G",
            "B-LP2D", "B-FP3D", "BA400T-G", "BA400T-T",
            "B-FP2D",
            "BV400-G","BV400-T",
    };
    /**
     * Set once when the class loads, from the length of PRINTER_LIST. getPrinterNo loops up to
     * this count and reads PRINTER_NO at the same index, so PRINTER_NO must keep at least as many
     * entries, in the same order. Both arrays hold 15 entries.
     */
    static int PRINTER_LIST_CNT = PRINTER_LIST.length;

    // PRINTER_LISTと順序合わせのこと
    public static final int[] PRINTER_NO = {
            11,  13, 12, 14,
            18, 19, 20, 21,
            27, 29, 37, 38,
            28,
            39,40,
    };
    ////////////////// テストプリント出力用定義 ///////////////////
    // テストプリント用送信コマンドファイル名
    public static final String TEST_PRINTFILE_B_EP2DL = "B-EP2DL_TESTPRINT.txt";
    public static final String TEST_PRINTFILE_B_EP4DL = "B-EP4DL_TESTPRINT.txt";
    public static final String TEST_PRINTFILE_B_EV4D = "B-EV4D_TESTPRINT.txt";
    public static final String TEST_PRINTFILE_B_FP3D = "B-FP3D_TESTPRINT.txt";
    public static final String TEST_PRINTFILE_B_FP2D = "B-FP2D_TESTPRINT.txt";
    public static final String TEST_PRINTFILE_BA400T = "BA400T_TESTPRINT.txt";
    public static final String TEST_PRINTFILE_BV400T = "BV400T_TESTPRINT.txt";

    // ステータス要求時キャンセル時のコード0付き３バイト
    static final public int CONTROL_CODE_0 = 0;
    // ステータス要求時キャンセル時のコード1付き３バイト
    static final public int CONTROL_CODE_1 = 1;

    // 印刷モード：レシート
    public static final int PRINT_MODE_RECEIPT = 0x31;

    // 印刷モード：TPCL
    public static final int PRINT_MODE_TPCL = 0x41;

    // BT接続：待ち時間のデフォルト
    public static final int CLOSE_WAIT_TIME_DEFAULT = 300;
    // BT接続：待ち時間の最大
    public static final int CLOSE_WAIT_TIME_MAX = 60000;
    // BT接続：待ち時間の最小
    public static final int CLOSE_WAIT_TIME_MIN = 0;

    //// スプラッドパラメタ設定関連 ///
    ////////// 設定キー名  ///////////
    static final public String PORTSETTING_WIFI   		 = "WIFI_CONNECT";
    static final public String PORTSETTING_BLUETOOTH     = "BLUETOOTH_CONNECT";
    static final public String PORTSETTING_PORT   		 = "PORT";
    static final public String PORTSETTING_IPADDRESS     = "IP_ADDRESS";
    static final public String PORTSETTING_BTPRINTER     = "BT_PRINTER";
    static final public String PORTSETTING_BT_WAIT_TIME  = "BT_WAIT_TIME";
    static final public String PRINTER_TYPE   = "PRINTER_TYPE";
    
    ////////////////// プリンタ型番表示文字列の切り出し位置 ///////////////////
    /** 切り出し開始位置 */
    public static final int DETAIL_START_POSITION = 0;
    /** 切り出し終了位置 */
    public static final int DETAIL_END_POSITION = 2;
    /** 残りRESTページ切り出し開始位置 */
    public static final int REST_PAGE_START_POSITION = 3;
    /** プリンタ型番の取得（該当なしは99） */
    public static int getPrinterNo(String productName) {
        // Returning early here stops productName.equals from throwing a NullPointerException on a
        // null name.
        if (productName == null) {
            return 99;
        }
        // Linear scan with an exact, case-sensitive match. The matching index selects the number
        // from the parallel array; for example, "B-LP2D" sits at index 8, and PRINTER_NO[8] is 27.
        for (int ii = 0; ii < PRINTER_LIST_CNT; ii++) {
            if (productName.equals(PRINTER_LIST[ii])) {
                return PRINTER_NO[ii];
            }
        }
        // 99 is the "no match" value. getTestPrintFile(int) has no case for it, so it falls
        // through to null.
        return 99;
    }

    /**
     * 引数の機種に基づきテストプリントデータファイル名を返す
     *
     * @param productName
     * @return テストプリントデータファイル名
     */
    public static String getTestPrintFile(String productName) {
        // Trace: "B-LP2D" gives 27, which gives B-EP2DL_TESTPRINT.txt. An unknown name gives 99,
        // which gives null, so callers must handle a null file name.
        return getTestPrintFile(getPrinterNo(productName));
    }

    /**
     * 引数の機種番号に基づきテストプリントデータファイル名を返す
     *
     * @param intModel
     *            機種番号
     * @return テストプリントデータファイル名（該当なしはnull）
     */
    public static String getTestPrintFile(int intModel) {
        String strFileName = null;
        // Several model numbers share one file. Any number without a case, including the 99
        // sentinel, leaves strFileName null.
        switch (intModel) {
            case 11:
                strFileName = TEST_PRINTFILE_B_EP2DL;
                break;
            case 13:
                strFileName = TEST_PRINTFILE_B_EP2DL;
                break;
            case 27:
                strFileName = TEST_PRINTFILE_B_EP2DL;
                break;
            case 12:
                strFileName = TEST_PRINTFILE_B_EV4D;
                break;
            case 14:
            case 19:
            case 21:
                strFileName = TEST_PRINTFILE_B_EP4DL;
                break;
            case 18:
            case 20:
                strFileName = TEST_PRINTFILE_B_EV4D;
                break;
            case 28:
                strFileName = TEST_PRINTFILE_B_FP2D;
                break;
            case 29:
                strFileName = TEST_PRINTFILE_B_FP3D;
                break;
            case 37:
            case 38:
                strFileName = TEST_PRINTFILE_BA400T;
                break;
            case 39:
            case 40:
                strFileName = TEST_PRINTFILE_BV400T;
                break;
            default:
                break;
        }
        return strFileName;
    }
}
