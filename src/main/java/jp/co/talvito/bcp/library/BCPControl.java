package jp.co.talvito.bcp.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * プリンタ制御クラス。ポート設定（TCP://ホスト:ポート または Bluetooth:アドレス）のポートを開き、
 * データを送り、プリンタのステータスを受け取る。NFCタグからの接続設定も行う。
 */
public class BCPControl {

	/**
	 * ステータス通知（NFCタグの読込と接続確認の結果）。メインスレッドで呼ばれる。
	 */
	public interface LIBBcpControlCallBack {
		void BcpControl_OnStatus(String val, long statusCode);
	}

	// 結果コード（0x800A0000 + 番号）
	private static final long RESULT_BASE = 0x800A0000L;
	public static final long ERR_OPEN_PORT = RESULT_BASE + 1001;
	public static final long ERR_NOT_OPEN = RESULT_BASE + 1002;
	public static final long ERR_PORT_SETTING = RESULT_BASE + 1003;
	public static final long ERR_SEND = RESULT_BASE + 1004;
	public static final long ERR_RECEIVE_TIMEOUT = RESULT_BASE + 1005;
	public static final long ERR_PARAMETER = RESULT_BASE + 1006;
	public static final long STATUS_RECEIVED = RESULT_BASE + 1102;
	public static final long STATUS_NOT_RECEIVED = RESULT_BASE + 1104;
	public static final long NFC_NOT_SUPPORTED = RESULT_BASE + 4000;
	public static final long NFC_INTERFACE_CONN_ERROR = RESULT_BASE + 4002;
	public static final long NFC_DEVICE_NOT_AVAILABLE = RESULT_BASE + 4003;
	public static final long NFC_INVALID_DATA = RESULT_BASE + 4004;
	/** プリンタのIPアドレスを val で通知する */
	public static final long NFC_PRINTER_IP = 1000;

	public static final String PORT_TCP = "TCP://";
	public static final String PORT_BLUETOOTH = "Bluetooth:";

	/** ステータス応答の長さ（SOH STX ステータス2 種別1 残枚数4 ETX EOT CR LF） */
	private static final int STATUS_FRAME_SIZE = 13;
	private static final String STATUS_FRAME_HEAD = "\u0001\u0002";
	private static final String STATUS_FRAME_TAIL = "\u0003\u0004\r\n";
	/** ステータス要求への応答の種別 */
	private static final char STATUS_TYPE_ANSWER = '1';
	private static final int POLL_MSEC = 100;
	/** Wi-Fi接続を待つ時間 */
	private static final int WIFI_CONNECT_WAIT_MSEC = 30000;

	private final LIBBcpControlCallBack m_CallBack;
	private final Handler m_MainHandler = new Handler(Looper.getMainLooper());
	private final Generate.IniProfile m_IniProfile = new Generate.IniProfile();

	private int m_RecvTimeout = 60;
	private int m_ControlCode = 0;
	private int m_GraphicType = 0;
	private int m_Language = 0;
	private String m_SystemPath = "";
	private String m_PortSetting = "";
	private int m_UsePrinter = 0;
	private int m_CodePage = 0;

	private SocketCommunication m_Socket = null;
	private BluetoothCommunication m_Bluetooth = null;
	/** 送信待ちのブロックと受信途中のデータ */
	private final TransBlockData m_TransData = new TransBlockData(0, new ArrayList<TRANSBLOCK>(), null, 0, "");
	/** 受信して未読のステータス */
	private final ReceiveData m_ReceiveData = new ReceiveData(new ArrayList<RecObject>());

	public BCPControl(LIBBcpControlCallBack callBack) {
		m_CallBack = callBack;
	}

	public void setRecvTimeout(int seconds) {
		m_RecvTimeout = seconds;
	}

	public void setControlCode(int controlCode) {
		m_ControlCode = controlCode;
	}

	public void setGraphicType(int graphicType) {
		m_GraphicType = graphicType;
	}

	/** 0:日本語 1:英語（メッセージの言語） */
	public void setLanguage(int language) {
		m_Language = language;
	}

	/** ErrMsg*.ini と resource.xml のあるフォルダ */
	public void setSystemPath(String systemPath) {
		m_SystemPath = systemPath;
	}

	public void setPortSetting(String portSetting) {
		m_PortSetting = portSetting;
	}

	public void setUsePrinter(int usePrinter) {
		m_UsePrinter = usePrinter;
	}

	public int getUsePrinter() {
		return m_UsePrinter;
	}

	/** 0:UTF-8、それ以外はそのコードページで送信データを変換する */
	public void setCodePage(int codePage) {
		m_CodePage = codePage;
	}

	public int getCodePage() {
		return m_CodePage;
	}

	/**
	 * ポート設定のポートを開く
	 */
	public synchronized boolean OpenPort(int issueMode, LongRef result) {
		if (isOpen()) {
			result.setLongValue(0);
			return true;
		}
		String setting = m_PortSetting == null ? "" : m_PortSetting;
		if (setting.startsWith(PORT_TCP)) {
			String hostPort = setting.substring(PORT_TCP.length());
			int colon = hostPort.lastIndexOf(':');
			int port;
			try {
				port = Integer.parseInt(hostPort.substring(colon + 1));
			} catch (NumberFormatException | IndexOutOfBoundsException e) {
				result.setLongValue(ERR_PORT_SETTING);
				return false;
			}
			if (colon <= 0) {
				result.setLongValue(ERR_PORT_SETTING);
				return false;
			}
			SocketCommunication socket = new SocketCommunication();
			if (!socket.Open(hostPort.substring(0, colon), port)) {
				socket.Close();
				result.setLongValue(ERR_OPEN_PORT);
				return false;
			}
			m_Socket = socket;
		} else if (setting.startsWith(PORT_BLUETOOTH)) {
			String address = setting.substring(PORT_BLUETOOTH.length());
			BluetoothCommunication bluetooth = new BluetoothCommunication();
			try {
				bluetooth.Open(address, 0);
			} catch (BluetoothControlException e) {
				Generate.WriteErrorLog("OpenPort " + e.getMessage());
				result.setLongValue(ERR_OPEN_PORT);
				return false;
			}
			m_Bluetooth = bluetooth;
		} else {
			result.setLongValue(ERR_PORT_SETTING);
			return false;
		}
		result.setLongValue(0);
		return true;
	}

	/**
	 * ポートを閉じる（開いていなければ何もしない）
	 */
	public synchronized boolean ClosePort(LongRef result) {
		if (m_Socket != null) {
			m_Socket.Close();
			m_Socket = null;
		}
		if (m_Bluetooth != null) {
			try {
				m_Bluetooth.Close();
			} catch (Throwable e) {
				// Close has released the socket and its tasks before it reports a wait error.
				Generate.WriteErrorLog("ClosePort " + e.getMessage());
			}
			m_Bluetooth = null;
		}
		m_TransData.ClearData();
		m_ReceiveData.ClearData();
		result.setLongValue(0);
		return true;
	}

	/**
	 * データをコードページの文字コードで送信する
	 */
	public synchronized boolean WritePort(String data, LongRef result) {
		Charset charset;
		try {
			charset = Charset.forName(m_CodePage == 0 ? "UTF-8" : "windows-" + m_CodePage);
		} catch (IllegalArgumentException e) {
			try {
				charset = Charset.forName("Cp" + m_CodePage);
			} catch (IllegalArgumentException e2) {
				result.setLongValue(ERR_PARAMETER);
				return false;
			}
		}
		return send(data.getBytes(charset), result);
	}

	/**
	 * WritePortで渡して未送信のバイト数
	 */
	public synchronized boolean GetSendBuffCount(IntRef count, LongRef result) {
		int size = 0;
		for (TRANSBLOCK block : m_TransData.getpTransBlock()) {
			size += block.BlockSize;
		}
		count.setIntValue(size);
		result.setLongValue(0);
		return true;
	}

	/**
	 * 印字モード（0x41:TPCL、0x31:レシート）の切替コマンドを送る
	 */
	public synchronized boolean SetPrintMode(int mode, LongRef result) {
		if (mode != 0x41 && mode != 0x31) {
			result.setLongValue(ERR_PARAMETER);
			return false;
		}
		return send(command("M;" + (char) mode).getBytes(Charset.forName("US-ASCII")), result);
	}

	/**
	 * ステータス要求を送り、受信タイムアウトまで応答を待つ
	 */
	public boolean GetStatus(StringRef status, LongRef result) {
		synchronized (this) {
			if (!send(command("WS").getBytes(Charset.forName("US-ASCII")), result)) {
				return false;
			}
		}
		long end = System.currentTimeMillis() + m_RecvTimeout * 1000L;
		do {
			synchronized (this) {
				if (!isOpen()) {
					result.setLongValue(ERR_NOT_OPEN);
					return false;
				}
				receive();
				for (RecObject rec : m_ReceiveData.getReceiveDataList()) {
					StringRef text = new StringRef("");
					rec.GetRecData(text);
					if (text.getStringValue().charAt(2) == STATUS_TYPE_ANSWER) {
						m_ReceiveData.getReceiveDataList().remove(rec);
						status.setStringValue(text.getStringValue());
						result.setLongValue(0);
						return true;
					}
				}
			}
			sleep(POLL_MSEC);
		} while (System.currentTimeMillis() < end);
		result.setLongValue(ERR_RECEIVE_TIMEOUT);
		return false;
	}

	/**
	 * 受信済みで未読の最も古いステータスを返す（何も送らない）
	 */
	public synchronized boolean ReadStatus(StringRef status, LongRef result) {
		if (!isOpen()) {
			result.setLongValue(ERR_NOT_OPEN);
			return false;
		}
		receive();
		if (m_ReceiveData.getReceiveDataList().isEmpty()) {
			result.setLongValue(STATUS_NOT_RECEIVED);
			return false;
		}
		result.setLongValue(m_ReceiveData.getReceiveDataList().remove(0).GetRecData(status));
		return true;
	}

	/**
	 * 結果コードのメッセージ（ErrMsg0.ini:日本語、ErrMsg1.ini:英語）
	 */
	public boolean GetMessage(long code, StringRef message) {
		long value = code & 0xFFFFFFFFL;
		long key = value >= RESULT_BASE ? value - RESULT_BASE : value;
		String text = m_IniProfile.wishGetPrivateProfileString("ERRMSG", Long.toString(key), "",
				m_SystemPath + "/ErrMsg" + m_Language + ".ini");
		if (text.length() == 0) {
			return false;
		}
		message.setStringValue(text);
		return true;
	}

	/**
	 * プリンタのステータス（先頭2文字）のメッセージ（resource.xml の STATUS_ステータス_言語）
	 */
	public boolean GetMessage(String status, StringRef message) {
		if (status == null || status.length() < 2) {
			return false;
		}
		String text = GetResources.getString(m_SystemPath, "STATUS_" + status.substring(0, 2) + "_" + m_Language);
		if (text == null) {
			return false;
		}
		message.setStringValue(text);
		return true;
	}

	/**
	 * NFCタグを読み、接続情報（SSID://, MAC://, BD://）を getTagData に入れる
	 */
	public boolean NfcTagRead(LongRef result, Context context, Intent intent) {
		getTagData().clear();
		NfcReadTag nfcReadTag = new NfcReadTag(context);
		result.setLongValue(0);
		if (!nfcReadTag.initNfcAdapter(result)
				|| !nfcReadTag.onMyNewIntent(intent, result) || result.getLongValue() != 0) {
			notifyStatus("", result.getLongValue());
			return false;
		}
		if (!nfcReadTag.isValidInputData(nfcReadTag.getTagRawData())) {
			getTagData().clear();
			notifyResult(result, NFC_INVALID_DATA);
			return false;
		}
		return true;
	}

	public HashMap<String, String> getTagData() {
		return NfcReadTag.mformattedTadRecordMap;
	}

	/**
	 * タグのSSIDのアクセスポイント（BSSIDがタグのMAC）に接続し、そのDHCPサーバのアドレスをプリンタのIPとして通知する
	 */
	public void CheckWifiConnection(LongRef result, Context context) {
		final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		final String ssid = getTagData().get("SSID://");
		final String mac = getTagData().get("MAC://");
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!ssid.equals(connectedSsid(wifiManager))) {
					WifiConfiguration config = new WifiConfiguration();
					config.SSID = "\"" + ssid + "\"";
					config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
					wifiManager.enableNetwork(wifiManager.addNetwork(config), true);
					wifiManager.reconnect();
				}
				long end = System.currentTimeMillis() + WIFI_CONNECT_WAIT_MSEC;
				while (!ssid.equals(connectedSsid(wifiManager)) && System.currentTimeMillis() < end) {
					sleep(POLL_MSEC);
				}
				if (!ssid.equals(connectedSsid(wifiManager))) {
					notifyResult(result, NFC_INTERFACE_CONN_ERROR);
					return;
				}
				String bssid = wifiManager.getConnectionInfo().getBSSID();
				if (bssid == null || !bssid.equalsIgnoreCase(mac)) {
					notifyResult(result, NFC_DEVICE_NOT_AVAILABLE);
					return;
				}
				int ip = wifiManager.getDhcpInfo().serverAddress;
				notifyStatus(String.format("%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff),
						NFC_PRINTER_IP);
				notifyResult(result, 0);
			}
		}).start();
	}

	/**
	 * タグのBDアドレスの機器がペアリング済みなら成功を通知し、そうでなければペアリングを始める
	 */
	public void CheckBluetoothConnection(LongRef result, Context context) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || !adapter.isEnabled()) {
			notifyResult(result, NFC_DEVICE_NOT_AVAILABLE);
			return;
		}
		BluetoothDevice device;
		try {
			device = adapter.getRemoteDevice(getTagData().get("BD://"));
		} catch (IllegalArgumentException e) {
			notifyResult(result, NFC_INVALID_DATA);
			return;
		}
		if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
			notifyResult(result, 0);
		} else if (!device.createBond()) {
			notifyResult(result, NFC_INTERFACE_CONN_ERROR);
		}
	}

	private static String connectedSsid(WifiManager wifiManager) {
		WifiInfo info = wifiManager.getConnectionInfo();
		return info == null || info.getSSID() == null ? "" : info.getSSID().replace("\"", "");
	}

	private void notifyStatus(final String val, final long statusCode) {
		m_MainHandler.post(new Runnable() {
			@Override
			public void run() {
				m_CallBack.BcpControl_OnStatus(val, statusCode);
			}
		});
	}

	/** 結果コードを result に入れて通知する */
	private void notifyResult(LongRef result, long code) {
		result.setLongValue(code);
		notifyStatus("", code);
	}

	private boolean isOpen() {
		return m_Socket != null || m_Bluetooth != null;
	}

	/** 制御コード0は「{ … |}」、1は「ESC … LF NUL」 */
	private String command(String body) {
		return m_ControlCode == 1 ? "\u001b" + body + "\n\u0000" : "{" + body + "|}";
	}

	/**
	 * 送信ブロックに積んでから順に送る。送れなかったブロックは捨てる。
	 */
	private boolean send(byte[] data, LongRef result) {
		if (!isOpen()) {
			result.setLongValue(ERR_NOT_OPEN);
			return false;
		}
		ComStruct comStruct = new ComStruct(m_TransData);
		for (int offset = 0; offset < data.length; ) {
			int size = Math.min(comStruct.COMMANDSIZE, data.length - offset);
			TRANSBLOCK block = comStruct.GetTransBlock(size);
			System.arraycopy(data, offset, block.pBlock, block.BlockSize, size);
			block.BlockSize += size;
			offset += size;
		}
		ArrayList<TRANSBLOCK> blocks = m_TransData.getpTransBlock();
		while (!blocks.isEmpty()) {
			TRANSBLOCK block = blocks.get(0);
			int sent;
			try {
				sent = m_Socket != null ? m_Socket.Send(block.pBlock, block.BlockSize) : m_Bluetooth.Send(Arrays.copyOf(block.pBlock, block.BlockSize));
			} catch (BluetoothControlException e) {
				sent = 0;
			}
			if (sent != block.BlockSize) {
				blocks.clear();
				m_TransData.setpCurrentBlock(null);
				m_TransData.setTransBlockCount(0);
				result.setLongValue(ERR_SEND);
				return false;
			}
			blocks.remove(0);
			m_TransData.setTransBlockCount(blocks.size());
		}
		m_TransData.setpCurrentBlock(null);
		result.setLongValue(0);
		return true;
	}

	/**
	 * 届いているデータを受信バッファに足し、そろったステータス応答を未読のステータスに入れる
	 */
	private void receive() {
		byte[] buffer = new byte[1024];
		StringBuilder rec = new StringBuilder(m_TransData.getRecBuffer());
		int size;
		while ((size = m_Socket != null ? m_Socket.ReceiveTimer(buffer, 0) : m_Bluetooth.Receive(buffer, buffer.length)) > 0) {
			rec.append(new String(buffer, 0, size, Charset.forName("ISO-8859-1")));
		}
		int head;
		while ((head = rec.indexOf(STATUS_FRAME_HEAD)) >= 0 && rec.length() - head >= STATUS_FRAME_SIZE) {
			String frame = rec.substring(head, head + STATUS_FRAME_SIZE);
			rec.delete(0, head + (frame.endsWith(STATUS_FRAME_TAIL) ? STATUS_FRAME_SIZE : STATUS_FRAME_HEAD.length()));
			if (frame.endsWith(STATUS_FRAME_TAIL)) {
				RecObject recObject = new RecObject();
				recObject.SetRecDataEx((int) STATUS_RECEIVED, frame, STATUS_FRAME_SIZE);
				m_ReceiveData.getReceiveDataList().add(recObject);
			}
		}
		// Bytes before a frame head are dropped; an incomplete frame waits for the rest.
		rec.delete(0, head >= 0 ? head : Math.max(0, rec.length() - 1));
		m_TransData.setRecBuffer(rec.toString());
		m_TransData.setRecDataLength(rec.length());
	}

	private static void sleep(int msec) {
		try {
			Thread.sleep(msec);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
