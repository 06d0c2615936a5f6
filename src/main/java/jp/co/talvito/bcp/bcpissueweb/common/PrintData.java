/*
 * Turns a print request URI into data for the printer. The constructor keeps the URI path as the
 * command mode and parses the query into parasMap. getPrintData then branches on the mode: it
 * builds a TPCL issue command, passes the data parameter through as is, or fetches the content of
 * the datafile URL through WebApiUtil and caches it in dataFileCont. Other getters read single
 * parameters (encoding, code page, autostatus, autoclose, closedelay). getCloseDelay falls back to
 * a Bluetooth close wait time that starts at 300 and can be replaced by the setters, so call the
 * setters before getCloseDelay.
 */
package jp.co.talvito.bcp.bcpissueweb.common;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class PrintData {
	public static final String DEFAULT_ENCODING = "UTF-8";

	public static final int DEFAULT_CODE_PAGE = 0;

	public static final String CMD_XS = "XS;I";
	public static final String CMD_BEGIN = "{";
	public static final String CMD_DELIMETER = ",";
	public static final String CMD_END = "|}";

	public static final String CMD_TPCL = "/tpcl";
	public static final String CMD_RECEIPT = "/receipt";
	public static final String CMD_SENDDATA = "/senddata";

	public static final String CMD_STATUS = "/status";
	
    public static final String CMD_SENDFILE = "/sendfile";


	public static final String RESERVED_PARA_C = "C";
	public static final String RESERVED_PARA_0 = "0";
	public static final String RESERVED_PARA_1 = "1";

	////////////////// スプラッドパラメタ（フォーマットデータ制御） /////////////////
	// パラメタ
	public static final String PARA_QUERY = "?";
	public static final String PARA_EQUAL = "=";
	public static final String PARA_DELIMETER = ";";
	public static final String PARA_ENCODING = "encoding";
	public static final String PARA_DATA = "data";
    public static final String PARA_DATA_FILE = "datafile";

	public static final String PARA_CODE_PAGE = "codepage";
	public static final String PARA_PRINTNUMBER = "printnumber";
	public static final String PARA_CUTINTERVAL = "cutinterval";
	public static final String PARA_SENSORTYPE = "sensortype";
	public static final String PARA_PRINTMODE = "printmode";
	public static final String PARA_PRINTSPEED = "printspeed";
	public static final String PARA_RIBBONTYPE = "ribbontype";
	public static final String PARA_ROTATION = "rotation";
	public static final String PARA_AUTOSTATUS = "autostatus";

	public static final String PARA_AUTOCLOSE = "autoclose";

	public static final String DEFAULT_PRINTNUMBER = "0001";
	public static final String DEFAULT_CUTINTERVAL = "000";
	public static final String DEFAULT_SENSORTYPE = "0";
	public static final String DEFAULT_ROTATION = "0";
	public static final String DEFAULT_AUTOSTATUS = "0";

	public static final String DEFAULT_AUTOCLOSE = "0";
	public static final String AUTOCLOSE_YES = "1";
	public static final String AUTOCLOSE_NO = "0";
    public static final String AUTOSTATUS_YES = "1";


    public static final Integer DEFAULT_CLOSEDELAY = 300;
	public static final String PARA_CLOSEDELAY = "closedelay";
	//////////////// スプラッドパラメタ（フォーマットデータ制御）　終了　/////////////////


	 ////////////////// スプラッドパラメタ（結果返却制御） /////////////////
	public static final String PARA_CALLBACK = "callback";
	public static final String PARA_STATUSCODE = "statuscode";
	public static final String PARA_STATUSMESSAGE = "statusmessage";
	public static final String PARA_RESULTCODE = "resultcode";
	public static final String PARA_RESULTMESSAGE = "resultmessage";
	 ////////////// スプラッドパラメタ（結果返却制御）　終了　/////////////////
	
	
	private Map<String, String> parasMap;

	private String cmdMode;

	private Uri uri;

	private String scheme;
	
	String dataFileCont = null;

	/**
	 * Here uri and scheme stay null and the map is empty. getPrintData therefore yields only the
	 * default TPCL command, "{XS;I,0001,0000C1000|}".
	 */
	public PrintData() {
		cmdMode = CMD_TPCL;
		mBtCloseWaitTime = DEFAULT_CLOSEDELAY;
		this.parasMap = new HashMap<String, String>();
		dataFileCont = null;
		
	}

	/**
	 * uri must be non-null because getScheme is called on it. cmdMode is the raw path, so a path
	 * other than the four command strings makes getPrintData return "".
	 */
	public PrintData(Uri uri) {
		this.uri = uri;
		this.scheme = uri.getScheme();
		this.cmdMode = uri.getPath();
		mBtCloseWaitTime = DEFAULT_CLOSEDELAY;
		dataFileCont = null;

		parasMap = Util.parseRFC1808Query(uri);
	}

	public String getPrintData() {
		if (cmdMode.equals(CMD_TPCL)) {
			return getTPCLPrintData();
		} else if (cmdMode.equals(CMD_RECEIPT)) {
			return getReceiptPrintData();
		} else if (cmdMode.equals(CMD_SENDDATA)) {
			return getRawPrintData();
		} else if (cmdMode.equals(CMD_SENDFILE)) {
			// The URL comes from the datafile parameter. If the fetch fails, the result can be
			// null rather than "".
			return getFileData(parasMap.get(PARA_DATA_FILE));
		}
		return "";
	}

	// XS;I,0001,000110005321|}
	public String getTPCLPrintData() {
		// The data parameter, when present, goes before "{", so it is sent ahead of the issue
		// command. Each missing field falls back to a default; with an empty map the output is
		// "{XS;I,0001,0000C1000|}".
		StringBuffer buffer = new StringBuffer();

		if (parasMap.get(PARA_DATA) != null) {
			buffer.append(parasMap.get(PARA_DATA));
		}

		buffer.append(CMD_BEGIN);
		buffer.append(CMD_XS);
		buffer.append(CMD_DELIMETER);

		String number = parasMap.get(PARA_PRINTNUMBER);
		if (number != null) {
			buffer.append(number);
		} else {
			buffer.append(DEFAULT_PRINTNUMBER);
		}

		buffer.append(CMD_DELIMETER);

		String interval = parasMap.get(PARA_CUTINTERVAL);
		if (interval != null) {
			buffer.append(interval);
		} else {
			buffer.append(DEFAULT_CUTINTERVAL);
		}

		// From here on, fields are appended with no delimiter after the cut interval. The caller
		// must therefore supply each value at the exact width the printer expects, or the fields
		// run together.
		String sensortype = parasMap.get(PARA_SENSORTYPE);
		if (sensortype != null) {
			buffer.append(sensortype);
		} else {
			buffer.append(DEFAULT_SENSORTYPE);
		}

		String printmode = parasMap.get(PARA_PRINTMODE);
		if (printmode != null) {
			buffer.append(printmode);
		} else {
			buffer.append(RESERVED_PARA_C);
		}

		String printspeed = parasMap.get(PARA_PRINTSPEED);
		if (printspeed != null) {
			buffer.append(printspeed);
		} else {
			buffer.append(RESERVED_PARA_1);
		}

		String ribbontype = parasMap.get(PARA_RIBBONTYPE);
		if (ribbontype != null) {
			buffer.append(ribbontype);
		} else {
			buffer.append(RESERVED_PARA_0);
		}

		String rotation = parasMap.get(PARA_ROTATION);
		if (rotation != null) {
			buffer.append(rotation);
		} else {
			buffer.append(DEFAULT_ROTATION);
		}

		String autostatus = parasMap.get(PARA_AUTOSTATUS);
		if (autostatus != null) {
			buffer.append(autostatus);
		} else {
			buffer.append(DEFAULT_AUTOSTATUS);
		}

		buffer.append(CMD_END);

		return buffer.toString();
	}

	public String getReceiptPrintData() {
		StringBuffer buffer = new StringBuffer();

		// Receipt mode and raw send mode both return only the data parameter, or "" when it is
		// absent.
		if (parasMap.get(PARA_DATA) != null) {
			buffer.append(parasMap.get(PARA_DATA));
		}

		return buffer.toString();
	}

	public String getRawPrintData() {
		StringBuffer buffer = new StringBuffer();

		if (parasMap.get(PARA_DATA) != null) {
			buffer.append(parasMap.get(PARA_DATA));
		}

		return buffer.toString();
	}

	public int getCodePage() {
		int codePage = DEFAULT_CODE_PAGE;
		// A non-numeric codepage prints a stack trace and keeps the default 0 instead of failing
		// the request.
		try {
			String tempValue = parasMap.get(PARA_CODE_PAGE);
			if (tempValue != null) {
				codePage = Integer.parseInt(tempValue);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return codePage;
	}

	public String getEncoding() {
		String encoding = parasMap.get(PARA_ENCODING);

		if (encoding != null) {
			// Only "UTF8" and "SJIS" are recognised, ignoring case. Anything else, such as "utf-8"
			// with a hyphen or "EUC", falls into the else branch and becomes UTF-8.
			if (encoding.toUpperCase().equals("UTF8")) {
				encoding = "UTF-8";
			} else if (encoding.toUpperCase().equals("SJIS")) {
				encoding = "SJIS";
			} else {
				encoding = "UTF-8";
			}
		} else {
			encoding = "UTF-8";
		}

		return encoding;
	}
	
	public String getFileData(String fileUrl) {
		// Once a fetch has produced content, every later call returns it, whatever fileUrl is
		// passed. If the fetch threw or returned null, dataFileCont is still null, so the next
		// call tries again.
		if(dataFileCont != null)
			return dataFileCont;

		try {
			dataFileCont = WebApiUtil
					.HttpConnectByOkHttpString(fileUrl, null, null, null, null, getEncoding());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return dataFileCont;
	}	

	public String getCommandMode() {
		return cmdMode;
	}
	
	public boolean haveParameter(String key) {
        String para = parasMap.get(key);
        // Presence alone counts: a key mapped to an empty string still returns true.
        if(para != null)
            return true;

        return false;
    }

	public String getParameter(String key) {
	    return parasMap.get(key);
    }

	public boolean isAutoStatus() {
        String para = parasMap.get(PrintData.PARA_AUTOSTATUS);
        // Only the exact string "1" enables autostatus. "0", "true" or an absent key all give
        // false.
        if(para != null && para.equals(PrintData.AUTOSTATUS_YES))
            return true;
        return false;
    }

	public boolean isAutoClose() {
        String para = parasMap.get(PrintData.PARA_AUTOCLOSE);
        if(para != null && para.equals(PrintData.AUTOCLOSE_YES))
            return true;
        return false;
    }

	// closedelayパラメタがあればその値、なければ設定済みのClose WaitTimeを返す
	public int getCloseDelay() {
		int closeDelay = mBtCloseWaitTime;
		String para = parasMap.get(PARA_CLOSEDELAY);
		// Example: closedelay=500 gives 500. closedelay=abc is ignored and leaves the stored wait
		// time (300 unless a setter changed it).
		if (para != null) {
			try {
				closeDelay = Integer.parseInt(para);
			} catch (NumberFormatException e) {
			}
		}
		return closeDelay;
	}
	
	/**
	 * The constructors also assign this field, but the initializer runs first in any case, so the
	 * default holds even if a constructor stops assigning it.
	 */
	private int mBtCloseWaitTime=DEFAULT_CLOSEDELAY;

    /*  **********************************************************************
        ***
        ***     Bluetooth：Close WaitTime
        ***
        ***     [概要説明]
        ***         Bluetooth Close WaitTime設定
        ***
        ***     [引き渡し引数]
        ***         int     time        Close WaitTime（ミリ秒）
        ***
        ***
        ***     [戻り値]
        ***         none
        ***
        **********************************************************************   */
        public void setBtCloseWaitTime(int time) {

            mBtCloseWaitTime = time;
        }

        /*  **********************************************************************
        ***
        ***     Bluetooth接続：Close WaitTime
        ***
        ***     [概要説明]
        ***         Bluetooth Close WaitTime設定（数値でない場合は変更しない）
        ***
        ***     [引き渡し引数]
        ***         String  timeText        Close WaitTime（ミリ秒）の文字列
        ***
        ***     [戻り値]
        ***         none
        ***
        **********************************************************************   */
        public void setBtCloseWaitTime( String timeText ) {

            try {
            	// A null or non-numeric string makes Integer.parseInt throw NumberFormatException,
            	// which is swallowed, so the previous wait time stays.
            	mBtCloseWaitTime = Integer.parseInt( timeText );
            } catch (NumberFormatException e) {
         }
        }


    /*  **********************************************************************
    ***
    ***     Bluetooth接続：Close Wait Time
    ***
    ***     [概要説明]
    ***         Bluetooth Close WaitTimeを返す
    ***
    ***     [引き渡し引数]
    ***         none
    ***
    ***     [戻り値]
    ***             int                 Close WaitTime（ミリ秒）
    ***
    **********************************************************************   */
    public int getBtCloseWaitTime() {
          // Returns only the stored value and ignores the closedelay parameter, unlike
          // getCloseDelay.
          return mBtCloseWaitTime;
    }
}
