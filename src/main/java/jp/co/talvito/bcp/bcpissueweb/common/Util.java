/*
 * Static helpers for the printing screens: string and boolean settings kept in one private
 * preferences file, parsing of ';'-separated URI queries, setup of a BCPControl, building of the
 * port string, alert and confirm dialogs, copying and reading of assets, and an IPv4 check.
 * getPortSetting reads the settings saved by the preference helpers and reports any gap through
 * showAlertDialog. When it returns an empty string, a dialog has already been shown.
 */
package jp.co.talvito.bcp.bcpissueweb.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.LocaleList;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.talvito.bcp.bcpissueweb.R;
import jp.co.talvito.bcp.library.BCPControl;

public final class Util {
	/**
	 * Every preference helper reads and writes this one section, so string and boolean keys share
	 * a single namespace.
	 */
	static final String sectionName = "PRINTER_SETTING";

	/**
	 * preferencesのキーに対する値にdataの値でセットする
	 *
	 * @param context
	 * @param key
	 * @param data
	 */
	public static void setSharedPreferences(Context context, String key, String data) {
		SharedPreferences preferences = context.getSharedPreferences(sectionName, Context.MODE_PRIVATE);
		// commit() writes synchronously, so a get call made right after this returns the new
		// value.
		preferences.edit().putString(key, data).commit();
	}

	/**
	 * preferencesのキーに対する値を返す
	 *
	 * @param context
	 * @param key
	 * @return
	 */
	public static String getSharedPreferences(Context context, String key) {
		SharedPreferences preferences = context.getSharedPreferences(sectionName, Context.MODE_PRIVATE);
		// A key that was never saved reads as "", which getPortSetting treats as "not configured".
		return preferences.getString(key, "");
	}

	/**
	 * preferencesのキーに対する値にdataの値でセットする
	 *
	 * @param context
	 * @param key
	 * @param data
	 */
	public static void setBooLeanSharedPreferences(Context context, String key, Boolean data) {
		SharedPreferences preferences = context.getSharedPreferences(sectionName, Context.MODE_PRIVATE);
		preferences.edit().putBoolean(key, data).commit();
	}

	/**
	 * preferencesのキーに対する値を返す
	 *
	 * @param context
	 * @param key
	 * @return
	 */
	public static Boolean getBooleanSharedPreferences(Context context, String key) {
		SharedPreferences preferences = context.getSharedPreferences(sectionName, Context.MODE_PRIVATE);
		// A key that was never saved reads as false, so a fresh install has neither Bluetooth nor
		// Wi-Fi selected.
		return preferences.getBoolean(key, false);
	}

	/**
	 * RFC1808のquery文字列を解析する
	 *
	 * @param uri
	 *            URI
	 * @return 解析結果(Map)
	 */
	public static Map<String, String> parseRFC1808Query(Uri uri) {
		Map<String, String> map = new HashMap<String, String>();
		// The raw encoded query is used so that a '%3B' or '%3D' inside a value doesn't split it;
		// only values are decoded below, and keys stay encoded.
		String src = uri.getEncodedQuery();
		if (src == null) {
			return map;
		}
		// ;区切りでパラメータに分割
		String[] params = src.split(";");
		try {
			for (String param : params) {
				Log.d("★★★★Util.parseRFC1808Query",param);
				// Only the text between the first and second '=' is kept, so "a=b=c" yields a →
				// "b", and a parameter with no '=' maps to null.
				String[] kv = param.split("=");
				if (kv[0] != null) {
					String value = null;
					if (kv.length > 1) {
						value = Uri.decode(kv[1]);
					}
					// A repeated key keeps its last value; for example "a=1;b=x%20y;a=2" gives
					// {a=2, b="x y"}.
					map.put(kv[0], value);
					Log.d("Util.parseRFC1808Query", String.format("Parameter:%s=%s", kv[0], value));
				}
			}
		} catch (Exception e) {
			// Any exception ends parsing, but the entries added before it are still returned.
			Log.e("Util.parseRFC1808Query", e.getMessage());
		}
		return map;
	}

	/**
	 * Removes every character from 0x00 to 0x1F plus DEL (0x7F) and keeps all others, including
	 * non-ASCII; for example "A\tB\r\n" becomes "AB". A null argument throws NullPointerException.
	 */
	public static String trimControlChars(String val) {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < val.length(); i++) {
			char data = val.charAt(i);
			if (data <= 0x001f || data == 0x007f) {
				// 0x20未満と0x7fは除外する
			} else {
				result.append(data);
			}
		}
		return result.toString();
	}

	/**
	 * デフォルトのプロパティを設定する
	 *
	 * @param context
	 */
	public static void setDefaultProperty(Context context, BCPControl bcp) {
		// 受信タイムアウト60秒
		bcp.setRecvTimeout(60);
		// コントロールコード形式を標準で設定
		bcp.setControlCode(CommonDefines.CONTROL_CODE_0);
		// 描画BMPタイプを「FormatBMP」に設定
		bcp.setGraphicType(1);
		// 言語ごとに対する値を設定
		int bcpLanguage = 0;
		Locale locale;
		// From API 24 the first entry of the locale list is the primary locale; older releases
		// expose only the single configuration locale.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			//APIバージョンが24以上の時の処理
			LocaleList localeList = context.getResources().getConfiguration().getLocales();
			locale = localeList.get(0);
		} else {
			//APIバージョン23以下の時の処理
			locale = context.getResources().getConfiguration().locale;
		}
		// Only English selects language 1; every other locale, not just Japanese, falls through to
		// 0.
		if (locale.getLanguage().equals("en")) {
			// 英語
			bcpLanguage = 1;
		} else {
			// 日本語
			bcpLanguage = 0;
		}
		bcp.setLanguage(bcpLanguage);
		// 内部ライブラリフォルダのパスを設定
		bcp.setSystemPath(Environment.getDataDirectory().getPath() + "/data/" + context.getPackageName());
	}

	/**
	 * MACアドレスの部分をTrimします。
	 *
	 * @param selStr
	 * @return Bluetooth:XX:XX:XX:XX:XX:XX
	 */
	public static String getMacaddress(String selStr) {
		// Takes the text between the last '(' and the last ')', so "Dev (XX:XX:XX:XX:XX:XX)"
		// becomes "Bluetooth:XX:XX:XX:XX:XX:XX". A string without both brackets throws
		// StringIndexOutOfBoundsException.
		String macDevice = "Bluetooth:" + selStr.substring(selStr.lastIndexOf("(") + 1, selStr.lastIndexOf(")"));
		return macDevice;
	}

	/**
	 * ポートセッティング用の値を作成します。
	 *
	 * @param context
	 * @return
	 */
	public static String getPortSetting(Context context) {

		String portSetting = "";

		// Wi-Fiのラジオボタンにチェックあるか
		boolean wifiConnect = Util.getBooleanSharedPreferences(context, "WIFI_CONNECT");
		// Bluetoohのラジオボタンにチェックあるか
		boolean btConnect = Util.getBooleanSharedPreferences(context,
				"BLUETOOTH_CONNECT");

		// Bluetooth is checked first, so it wins when both connection flags are saved as true.
		if (btConnect) {
			StringBuilder portSettingBuild = new StringBuilder();
			portSettingBuild.insert(0, Util.getSharedPreferences(context,
					"BT_PRINTER"));
			if (portSettingBuild.toString().length() == 0) {
				Util.showAlertDialog(context,
						context.getString(R.string.macAddrSelection));
				return "";
			}
			// MACアドレスの部分をTrimします。
			Log.d("PORTSETTING_BTPRINTER",
					Util.getSharedPreferences(context, "BT_PRINTER"));
			// The whole buffer is replaced by the "Bluetooth:" port string built from the saved
			// device label.
			portSettingBuild.replace(
					0, portSettingBuild.length(),
					getMacaddress(portSettingBuild.toString()));
			portSetting = portSettingBuild.toString();
			if (portSetting.toString().length() == 0) {
				Util.showAlertDialog(context,
						context.getString(R.string.macAddrSelection));
				return "";
			} else {
				Log.d("PORTSETTING_BTPRINTER",
						getMacaddress(Util.getSharedPreferences(context, "BT_PRINTER")));
				Log.d("PORTSETTING_BTPRINTER", portSetting);
			}
		} else if (wifiConnect) {
			String ipAddr = Util.getSharedPreferences(context,
					"IP_ADDRESS");
			String port = Util.getSharedPreferences(context, "PORT");
			// Both parts must be non-empty; their format isn't checked here.
			if (ipAddr.length() == 0 || port.length() == 0) {
				Util.showAlertDialog(context,
						context.getString(R.string.NotSetIpAddrOrPortno));
				return "";
			}
			portSetting = "TCP://" + ipAddr;
			portSetting += ":";
			portSetting += port;
		} else {
			Util.showAlertDialog(context,
					context.getString(R.string.printerModelSelecErr));
			return "";
		}
		return portSetting;
	}

	/**
	 * ダイアログを表示します。
	 *
	 * @param context
	 * @param message
	 */
	public static void showAlertDialog(Context context, String message) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setMessage(message);
		// The dialog can't be dismissed by back or outside taps; the OK button has a null listener
		// and just closes it.
		alertDialog.setCancelable(false);
		// OKボタンのリスナー
		alertDialog.setPositiveButton(context.getString(R.string.Ok), null);

		alertDialog.create().show();
	}

	public static void asset2file(Context context, final String fromFileName, final String dstPath,
	                              final String toFileName) throws Exception {
		// AssetManager取得
		AssetManager as = context.getResources().getAssets();
		// Assetから取得したInputStream
		InputStream in = as.open(fromFileName);
		// Opening the asset throws if it doesn't exist; in2file then owns the stream and closes
		// it.
		in2file(context, in, dstPath, toFileName);
	}

	private static void in2file(Context context, InputStream in, final String filePath, final String fileName)
			throws FileNotFoundException, Exception {
		OutputStream out = null;
		byte[] buf = new byte[1024];
		int len;
		try {
			// コピー先ファイル
			String outputPath = filePath + "/" + fileName;
			// FileOutputStream truncates an existing file, so the copy replaces any earlier one.
			out = new FileOutputStream(outputPath);
			// Copies in 1024-byte chunks until read returns -1 at end of stream.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			out.close();
			in.close();
			// Both streams are nulled after a normal close so the finally block doesn't close them
			// a second time.
			out = null;
			in = null;
		} catch (FileNotFoundException e) {
			throw e;
		} catch (Exception e) {
			throw e;
		} finally {
			// Only on the exception path are streams still open here; errors while closing are
			// swallowed so the original exception propagates.
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception e2) {
			}
		}
	}

	public static String readAssetFile(final Context context,final String fname)
	{
		char[] buf=new char[1024 * 8];
		try {
			AssetManager as = context.getResources().getAssets();
			InputStream in = as.open(fname);
			// The asset bytes are decoded as MS932 (Windows Japanese), not UTF-8.
			BufferedReader br=new BufferedReader(new InputStreamReader(in, "MS932"));
			// Only one read call is made, so the result holds at most 8192 chars; an empty asset
			// or any exception gives null.
			int readSize = br.read(buf);
			String res = null;
			if(readSize > 0) {
				res = new String(buf, 0, readSize);
			}
			br.close();
			in.close();
			return res;
		}catch(Exception e){
			e.printStackTrace();
		}

		return null;
	}
	public static boolean checkIP(String value) {
		// An empty or null value passes, so the caller can accept an unset field.
		if(value == null || value.length() <= 0) {
			return true;
		}
		String patternIP = "^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])$";
		if (value.matches(patternIP)) {
			return true;
		}
		return false;
	}

	/**
	 * 確認ダイアログを表示します。
	 *
	 * @param context
	 * @param message
	 */
	public static void comfirmDialog(Context context, String message,
	                                 DialogInterface.OnClickListener listener) {
		// ダイアログを表示
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setMessage(message);
		alertDialog.setCancelable(false);
		// Only the OK button is offered, and listener receives its click; the dialog can't be
		// cancelled otherwise.
		alertDialog.setPositiveButton(context.getString(R.string.Ok), listener);
		alertDialog.create().show();
	}

	/**
	 * 確認ダイアログを表示します。
	 *
	 * @param context
	 * @param message
	 */
	public static void comfirmDialog(Context context, String message,
	                                 DialogInterface.OnClickListener listener, DialogInterface.OnClickListener listener2) {
		// ダイアログを表示
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setMessage(message);
		alertDialog.setCancelable(false);
		// listener2 handles the cancel button; both buttons close the dialog after their listener
		// runs.
		alertDialog.setPositiveButton(context.getString(R.string.Ok), listener);
		alertDialog.setNegativeButton(context.getString(R.string.dialogCancel),
				listener2);
		alertDialog.create().show();
	}

}
