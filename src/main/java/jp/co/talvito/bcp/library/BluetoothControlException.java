/*
 * Checked exception for Bluetooth or internal failures. Its constructors pass a message, a cause
 * or both straight to Exception.
 */
package jp.co.talvito.bcp.library;

/**
 * Bluetooth通信時または内部処理のエラー
 */
public class BluetoothControlException extends Exception {
	public BluetoothControlException(String message) {
		super(message);
	}

	public BluetoothControlException(Throwable cause) {
		super(cause);
	}

	public BluetoothControlException(String message, Throwable cause) {
		super(message, cause);
	}
}
