/*
 * Pairs a BluetoothSocket with a connected flag that callers set after connecting. close clears
 * the flag before closing the socket, so the flag reads false even when closing throws.
 */
package jp.co.talvito.bcp.library;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;

/**
 * BluetoothSocketと接続済みフラグを持つ
 */
class BluetoothSocketWrap {
	private BluetoothSocket m_Socket;
	private boolean m_SockConnected = false;

	public BluetoothSocketWrap(BluetoothSocket socket) {
		m_Socket = socket;
	}

	public BluetoothSocket getBluetoothSocket() {
		return m_Socket;
	}

	public void setBluetoothSocket(BluetoothSocket socket) {
		m_Socket = socket;
	}

	public void setSockConnected(boolean connected) {
		m_SockConnected = connected;
	}

	public void connect() throws IOException {
		m_Socket.connect();
	}

	public void close() throws IOException {
		m_SockConnected = false;
		// A null socket is allowed here; close then only clears the flag.
		if (m_Socket != null) {
			m_Socket.close();
		}
	}
}
