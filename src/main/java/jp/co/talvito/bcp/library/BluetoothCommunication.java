/*
 * Opens a serial-profile RFCOMM link to a remote Bluetooth device by MAC address, then keeps a
 * background receiver filling a shared 1024-byte buffer that Receive drains, while Send writes
 * straight to the socket's output stream. Open must succeed before Send or Receive do anything,
 * and a non-null m_ReceiverFuture marks the open state. The blocking connect runs as a
 * ConnecterTask on a thread pool so Open can bound it with a timeout, and falls back to a
 * channel-1 socket if the first connect fails. Close stops the receiver, waits briefly for it,
 * shuts the pool down and closes the socket, after which Open can run again.
 */
package jp.co.talvito.bcp.library;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Bluetoothでの通信を行う
 */
public class BluetoothCommunication {

    /** シリアルポートプロファイル */
    private final static UUID SERIAL_PORT_PROFILE = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
	/** 最大の受信サイズ */
	private final static int RECEIVE_BUFFER_SIZE = 1024;
	/** 接続タイムアウト */
	private final static int TIMEOUT_SECONDS_CONNECT = 10;
	/** クローズタイムアウト */
	private final static int TIMEOUT_SECONDS_CLOSE = 3;

	/** 通信タスク */
	private ReceiverTask m_ReceiverTask = null;
	/** 通信タスク監視 */
	private Future<String> m_ReceiverFuture = null;
	/** 通信スレッド管理 */
	private ExecutorService m_CommunicaterExecutorService = null;
	/** BluetoothSocket */
	private BluetoothSocketWrap m_Sock = null;
	/** BluetoothDevice */
	private BluetoothDevice m_Device = null;
	/** BluetoothAdapter */
	private BluetoothAdapter mBluetoothAdapter = null;
    /** BluetoothAdapter取得用タスクフラグ */
	private AtomicBoolean mIsGetBluetoothTask = new AtomicBoolean(false);
	/** 受信回転バッファ */
	private ByteBuffer m_ReceiveBuffer = ByteBuffer.allocateDirect(RECEIVE_BUFFER_SIZE);

	// =======================================================================

	/**
	 * 接続する。
	 * timeout秒でタイムアウトとする(0の場合はTIMEOUT_SECONDS_CONNECT秒)。
	 * 
	 * @param address		プリンタのMACアドレス
	 * @param timeout		接続タイムアウト(秒)
	 * @throws BluetoothControlException 		Bluetooth通信時または内部処理でエラーした場合
	 * <br>以下の詳細メッセージが使用されます。<br>
	 * "jp.co.talvito.bcp.library.BluetoothCommunication BluetoothAdapter is null" <br>
	 * "jp.co.talvito.bcp.library.BluetoothCommunication Bluetooth not Enable" <br>
	 * "jp.co.talvito.bcp.library.BluetoothCommunication Failed to BluetoothSocket" <br>
	 * "jp.co.talvito.bcp.library.BluetoothCommunication Not found BluetoothDevice"
	 */
	@SuppressLint("NewApi")
	public void Open(String address, int timeout) throws BluetoothControlException {
		
		Generate.OutLog("Start");
		
		// m_ReceiverFuture is set only as the last step of a successful Open and cleared by Close,
		// so a second Open on a live link returns without reconnecting.
		if (m_ReceiverFuture != null) {
			// 既に開いている場合は何もせず終了
			return;
		}

        // Fills mBluetoothAdapter, possibly by waiting on the main thread; the null check below
        // covers both a missing adapter and a failed lookup.
        getBluetoothAdapter();

		if (mBluetoothAdapter == null) {
			// Adapter が生成できない
			throw new BluetoothControlException(
					this.getClass().getName() + " BluetoothAdapter is null");
		}

		try {
			if (mBluetoothAdapter.isEnabled() == false) {
				// Bluetooth が有効ではない
				throw new BluetoothControlException(
						this.getClass().getName() + " Bluetooth not Enable");
			}
		} catch (BluetoothControlException e) {
			// The exception thrown just above is passed on unchanged so it is not rewrapped by the
			// generic handler below.
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			// Bluetooth の状態が確認できない
			throw new BluetoothControlException(
					this.getClass().getName() + " Bluetooth Enable not get " + e.getMessage());
		}

		// リモートデバイスの割り出し
		try {
			// getRemoteDevice throws IllegalArgumentException for a malformed address, which is
			// reported with the same message as a null device.
			m_Device = mBluetoothAdapter.getRemoteDevice(address);
			if (m_Device == null) {
				// リモートデバイス割り出し失敗
				throw new BluetoothControlException(
						this.getClass().getName() + " Not found BluetoothDevice");
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			// リモートデバイス割り出し失敗
			throw new BluetoothControlException(
					this.getClass().getName() + " Not found BluetoothDevice " +e.getMessage() );
		}

		// BluetoothSocket 生成
		try {
			// The wrapper lets the connect task swap in a different underlying socket on retry
			// while Open, Close and the tasks keep sharing one m_Sock.
			m_Sock = new BluetoothSocketWrap(
					m_Device.createInsecureRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE));
		} catch (IOException e) {
			e.printStackTrace();
			try {
				// At this point m_ReceiverFuture is still null, so Close only releases the socket
				// part.
				Close();
			} catch (Throwable e1) {
				e1.printStackTrace();
			}
			// BluetoothSocket 生成失敗
			throw new BluetoothControlException(
					this.getClass().getName() + " Failed to BluetoothSocket");
		}

		// Discovery is stopped before connecting because an ongoing device scan competes with the
		// connection attempt.
		if (mBluetoothAdapter.isDiscovering()) {
			// 接続前にデバイス割り出しのキャンセル
			mBluetoothAdapter.cancelDiscovery();
		}

		// Executor生成
		m_CommunicaterExecutorService = Executors.newCachedThreadPool();
		
		// Connecting runs on a pool thread so the blocking connect can be abandoned after
		// longTimeout seconds instead of hanging the caller.
		ConnecterTask connecterTask = new ConnecterTask();
		
		// 連携開始
		Future<String> future = null;
		long longTimeout;
        try {
            future = m_CommunicaterExecutorService.submit(connecterTask);

            // A timeout of 0 selects the 10-second default; for example 0 gives 10 seconds and 5
            // gives 5 seconds.
            if (timeout == 0) {
                longTimeout = TIMEOUT_SECONDS_CONNECT;
            } else {
                longTimeout = timeout;
            }
        } catch (RejectedExecutionException e) {
            Generate.WriteErrorLog("connecterTask RejectedExecutionException Message=" + e.getMessage());
            e.printStackTrace();
            // connect error
            throw new BluetoothControlException("Connect RejectedExecutionException Error");
        } catch (NullPointerException e) {
            Generate.WriteErrorLog("connecterTask NullPointerException Message=" + e.getMessage());
            e.printStackTrace();
            // connect error
            throw new BluetoothControlException("Connect NullPointerException Error");
        }

        // Socketへの接続処理
		try {
			// Blocks until ConnecterTask.call returns or the timeout passes; only a normal return
			// marks the wrapper as connected.
			future.get(longTimeout, TimeUnit.SECONDS);

			Generate.OutLog("SockConnected true");
			m_Sock.setSockConnected(true);

        } catch (CancellationException e) {
            Generate.WriteErrorLog("connecterTask CancellationException Message=" + e.getMessage());
            e.printStackTrace();
            // connect error
            throw new BluetoothControlException("Connect CancellationException Error");
        } catch (InterruptedException e) {
			Generate.WriteErrorLog("connecterTask InterruptedException Message=" + e.getMessage());
			e.printStackTrace();
			// Cancelling the task closes and clears m_Sock, and shutdownNow interrupts the pool
			// thread, so a failed Open leaves no open socket behind.
			connecterTask.cancel();
			m_CommunicaterExecutorService.shutdownNow();
			// connect error
			throw new BluetoothControlException("Connect InterruptedException Error");
		} catch (ExecutionException e) {
			Generate.WriteErrorLog("connecterTask ExecutionException Message=" + e.getMessage());
			e.printStackTrace();
			connecterTask.cancel();
			m_CommunicaterExecutorService.shutdownNow();
			// connect error
			throw new BluetoothControlException("Connect ExecutionException Error");
		} catch (TimeoutException e) {
			Generate.WriteErrorLog("connecterTask TimeoutException Message=" + e.getMessage());
			e.printStackTrace();
			connecterTask.cancel();
			// On timeout the connect may still be blocked, so the future is also cancelled with
			// interruption in addition to closing the socket.
			future.cancel(true);
			m_CommunicaterExecutorService.shutdownNow();
			// connect error
			throw new BluetoothControlException("Connect Timeout Error");
		} catch (Exception e) {
			Generate.WriteErrorLog("connecterTask Exception Message=" + e.getMessage());
			e.printStackTrace();
			// connect error
			throw new BluetoothControlException("Connect Exception Error");
		}

		// 実際に送受信するタスクの生成
		m_ReceiverTask = new ReceiverTask();

		// ReadyStream takes the socket's streams; if it fails it has already closed the socket,
		// and the task is cancelled before the error is passed on.
		try {
			// 送受信タスクの初期化
			try {
				m_ReceiverTask.ReadyStream();
			} catch(BluetoothControlException e) {
				connecterTask.cancel();
				throw e;
			}

			// 送受信タスクの開始
			m_ReceiverFuture = m_CommunicaterExecutorService.submit(m_ReceiverTask);
        } catch(RejectedExecutionException e) {
            Generate.WriteErrorLog("ReceiverTask RejectedExecutionException Message=" + e.getMessage());
            e.printStackTrace();
            connecterTask.cancel();
            // ReceiverTask error
            throw new BluetoothControlException("ReceiverTask RejectedExecutionException Error");
		} catch (NullPointerException e) {
			Generate.WriteErrorLog("ReceiverTask NullPointerException Message=" + e.getMessage());
			e.printStackTrace();
			connecterTask.cancel();
			// ReceiverTask error
			throw new BluetoothControlException("ReceiverTask NullPointerException Error");
		}
	}

    /**
     * BluetoothAdapterを取得する。
     * Looperを持たないスレッドの場合はメインスレッドで取得し、取得完了まで待ち合わせする。
     */
    private void getBluetoothAdapter() {
        // A thread without a Looper posts the lookup to the main thread and polls the flag every
        // 100 ms until the posted runnable clears it; the main thread itself has a Looper and
        // takes the direct branch, so it never waits on its own queue.
        if ( Looper.myLooper() == null ) { // Looperを持たないスレッド
            // Set before posting so the polling loop cannot see a stale false and exit before the
            // runnable has run.
            mIsGetBluetoothTask.set(true);

            Handler mainThreadHandler = new Handler( Looper.getMainLooper() );

            mainThreadHandler.post( new Runnable() {
                @Override
                public void run() {
                    try {
                        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    } catch (Exception e) {
                        mBluetoothAdapter = null;
                    } finally {
                        // Cleared in finally so the waiting thread is released even when the
                        // lookup throws, leaving mBluetoothAdapter null.
                        mIsGetBluetoothTask.set(false);
                    }
                }
            });

            while(true) {
                if(mIsGetBluetoothTask.get()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    break;
                }
            }

            mIsGetBluetoothTask.set(false);

        } else { // Looperを持つスレッド
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
    }

	/**
	 * 切断を行う
	 * 
	 * @throws Throwable			予期せぬエラー着た場合
	 */
	public void Close() throws Throwable {

		// Errors from waiting on the receiver are kept in err and thrown only after the executor
		// and socket are released, so cleanup is always finished first.
		Generate.OutLog("Start");

		Exception err = null;

		if (m_ReceiverFuture != null) {

			if (m_ReceiverTask != null) {

				try {
					// cancel closes the streams and the socket, which makes the receiver's blocked
					// read fail and its loop end, letting the future complete.
					m_ReceiverTask.cancel();
				} catch(Exception e) {
					e.printStackTrace();
				}

				try {
					// Waits up to 3 seconds for the receiver to finish; on timeout it is
					// interrupted through the future.
					m_ReceiverFuture.get(TIMEOUT_SECONDS_CLOSE, TimeUnit.SECONDS);
				} catch (CancellationException e) {
					err = e;
					e.printStackTrace();
				} catch (InterruptedException e) {
					err = e;
					e.printStackTrace();
				} catch (ExecutionException e) {
					err = e;
					e.printStackTrace();
				} catch (TimeoutException e) {
					err = e;
					e.printStackTrace();

					m_ReceiverFuture.cancel(true);
				} catch (Exception e) {
					err = e;
					e.printStackTrace();
				}
			}

			if (err != null) {
				Generate.WriteErrorLog("BluetoothCommunication Close Error " + err.getMessage() );
			}

			// The fields are cleared afterwards so that Send and Receive report not open and a
			// later Open starts fresh.
			m_CommunicaterExecutorService.shutdownNow();

			m_CommunicaterExecutorService = null;
			m_ReceiverFuture = null;
			m_ReceiverTask = null;
		}

		// Usually already cleared by the receiver's cancel; this covers paths where only the
		// socket was created, such as a failed Open.
		if (m_Sock != null) {
			try {
				m_Sock.close();
			} catch (IOException e1) {
			}
			m_Sock.setBluetoothSocket( null );
			m_Sock = null;
		}

		if (err != null) {
			throw err;
		}
	}

	/**
	 * Bluetoothを使いデータ送信を行う
	 * 
	 * @param buffer		送信データ
	 * @return 送信データ数 失敗の場合0
	 * @throws BluetoothControlException 
	 */
	public int Send( byte[] buffer )  throws BluetoothControlException {
		
		Generate.OutLog("Start");
		
		// Returns 0 without error when not open; otherwise the receiver task reports the full
		// length written or throws on a failed write.
		if (m_ReceiverFuture == null || m_ReceiverTask == null) {
			// 未接続の場合
			Generate.OutLog("not open");
			return 0;
		}

		return m_ReceiverTask.write( buffer );
	}

	/**
	 * Bluetoothを使いバッファ内に受信したデータ分のみ返す
	 * 
	 * @param buffer  	受信データを格納するバッファ
	 * @param maxsize	受信データを格納するバッファの最大格納サイズ
	 * @return 受信したデータの長さ (Byte) 失敗の場合は 0
	 */
	public int Receive(byte[] buffer, int maxsize) {

		// Reads only what the receiver thread has already buffered and never waits for more data.
		if( m_ReceiverFuture == null ){
			// 未接続の場合
			Generate.OutLog("not open");
			return 0;
		}

		int size = 0;

		// Locks the same buffer the receiver thread appends to, so a read never sees a
		// half-finished append.
		synchronized (m_ReceiveBuffer) {
			// 受信したデータの最大範囲
			size = Math.min(maxsize, m_ReceiveBuffer.position());

			// The buffer stays in write mode, so position is the count of unread bytes; with 10
			// buffered and maxsize 4, size is 4, and a maxsize of 0 or below returns 0; buffer
			// must hold at least maxsize bytes.
			if (size <= 0) {
				return 0;
			}

			// 受信したデータだけ読み取る
			m_ReceiveBuffer.flip();
            for(int i = 0; i <size; ++i) {
                buffer[i] = m_ReceiveBuffer.get();
            }
            // compact moves the unread remainder to the front and restores write mode; in the
            // example the 6 remaining bytes move to index 0 and position becomes 6.
            m_ReceiveBuffer.compact();
		}

		return size;
	}
	
// =======================================================================
//   サブ・クラス
// =======================================================================

	private final class ConnecterTask implements Cancelable<String> {

		@Override
		public void cancel() {

			Generate.OutLog("start");

			// Closing the socket from another thread aborts a blocked connect; m_Sock is shared,
			// so clearing it also affects Open and Close.
			if (m_Sock != null) {
				try {
					Generate.OutLog( " m_Sock.close() start" ); 
					m_Sock.close();
					Generate.OutLog( " m_Sock.close() end" ); 
				} catch (IOException e1) {
				}
				m_Sock.setBluetoothSocket( null );
				m_Sock = null;
			}
		}

		@Override
		public String call() throws Exception {

			Generate.OutLog("start");

			try {
				// If the first connect throws IOException, a socket for RFCOMM channel 1 is made
				// through the device's createRfcommSocket method by reflection and put into the
				// same wrapper before retrying.
				m_Sock.connect();

				Generate.OutLog("Connect OK");

			} catch (IOException e) {

				e.printStackTrace();

				Generate.WriteErrorLog("Not Connect " + e.getMessage() );

				// 接続失敗時はリフレクションでチャンネル1のRFCOMMソケットを生成して再接続する
				try {
					Class<?> clazz = m_Device.getClass();
					Class<?>[] paramTypes = new Class<?>[] { Integer.TYPE };

					Method m = clazz.getMethod("createRfcommSocket", paramTypes);

					BluetoothSocket bs = (BluetoothSocket) m.invoke(m_Device, Integer.valueOf(1));

					m_Sock.setBluetoothSocket( bs );
					// If the retry also fails, the thrown exception carries the first connect
					// failure as its cause, and Open sees it as an ExecutionException.
					m_Sock.connect();

					Generate.OutLog("Connect OK(Retry)");

				} catch (Exception e2) {
					// re try error
					Generate.WriteErrorLog("Not Connect (Retry)" );

					// BluetoothSocket connect error
					throw new BluetoothControlException(getClass().getName() + " BluetoothSocket connect error", e);
				}
			}

			return null;
		}
	}

	/**
	 * 受信タスク
	 */
	private final class ReceiverTask implements Cancelable<String> {

		/**
		 * One-way closed flag, read by the receive loop and set once by cancel.
		 */
		private final AtomicBoolean mm_Closed = new AtomicBoolean(false);
		/** input */
		private InputStream mm_In;
		/** output */
		private OutputStream mm_Out;

		public ReceiverTask() {
			mm_In = null;
			mm_Out = null;
		}

		/**
		 * Must run before the task is submitted; call refuses to start without both streams.
		 */
		public void ReadyStream() throws BluetoothControlException {

			Generate.OutLog("start");

			try {
				mm_In = m_Sock.getBluetoothSocket().getInputStream();
				mm_Out = m_Sock.getBluetoothSocket().getOutputStream();

				Generate.OutLog("Stream OK");

			} catch (IOException e) {
				e.printStackTrace();
				cancel();
				// get stream error
				throw new BluetoothControlException(getClass().getName() + " Failed to getStream", e);
			}
		}

		/**
		 * タスクを終了(実行中の場合は処理を終了させる)
		 */
		@Override
		public void cancel() {

			Generate.OutLog("start");

			// getAndSet makes cancel do its work only once even when Close and the receive loop
			// both call it.
			if (mm_Closed.getAndSet(true)) {
				return;
			}

			// Streamを閉じる
			if (mm_Out != null) {
				try {
					mm_Out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mm_Out = null;
			}
			if (mm_In != null) {
				try {
					mm_In.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mm_In = null;
			}

			// The receiver owns the shared socket once connected, so cancelling it also closes and
			// clears m_Sock.
			if (m_Sock != null) {
				try {
					m_Sock.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				m_Sock.setBluetoothSocket( null );
				m_Sock = null;
			}
		}

		@Override
		public String call() throws Exception {

			Generate.OutLog("start");

			// ReadyStream must succeed before the task is submitted. The stream is read through this
			// copy, since cancel may clear mm_In while a read is under way.
			InputStream in = mm_In;
			if (mm_Out == null || in == null) {
				Generate.WriteErrorLog("Not Stream Init. Please Call before ReadyStream()" );
				throw new BluetoothControlException(getClass().getName() + "Not Stream Init. Please Call before ReadyStream()");
			}

			while (!mm_Closed.get()) {

				// 受信データを読む
				try {
					int maxsize;
					synchronized (m_ReceiveBuffer) {
						// Reads at most the free space; with 1000 bytes buffered the read asks for
						// up to 24, and a full buffer gives a zero-length read that returns 0
						// until Receive drains it.
						maxsize = m_ReceiveBuffer.capacity() - m_ReceiveBuffer.position();
					}

					byte[] buffer = null;
					buffer = new byte[maxsize];

					// Blocks until data arrives or the stream is closed.
					int size = in.read(buffer);

					Generate.OutLog("read size =" + Integer.toString(size));

					// 受信データを回転バッファに入れる
					synchronized (m_ReceiveBuffer) {
						// size never exceeds the free space measured above, and only this thread
						// adds bytes while Receive only removes them, so put cannot overflow the
						// buffer.
						for(int i = 0; i < size; ++i) {
                            m_ReceiveBuffer.put(buffer[i]);
						}
					}
				} catch (IOException e) {
					// ストリームに受信データがなくなったら切断アラートが出る可能性がある
					Generate.OutLog( "Call cancel()" );
					// Any read failure, including the one caused by cancel closing the stream,
					// closes everything and ends the loop.
					cancel();
					break;
				}
			}

			Generate.OutLog("finish");

			return null;
		}

		public int write(byte[] buffer) throws BluetoothControlException {

			Generate.OutLog("start");

			// Returns 0 when closed or when there is nothing to send; only a failed write throws,
			// also when cancel closes the stream after this copy is taken.
			OutputStream out = mm_Out;
			if (out == null) {
				Generate.OutLog( "mm_Out null" );
				return 0;
			}
			if (buffer == null) {
				Generate.OutLog( "buffer null" );
				return 0;
			}
			if (buffer.length <= 0) {
				Generate.OutLog( "buffer no data" );
				return 0;
			}

			try {
				// Writes the whole array in one call and returns its length, so callers get either
				// the full count or an exception.
				out.write(buffer);
			} catch (IOException e) {
				e.printStackTrace();
				// write error
				Generate.WriteErrorLog("Error " + e.getMessage() );
				throw new BluetoothControlException(e);
			}

			return buffer.length;
		}
	}
}
