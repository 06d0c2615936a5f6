/*
 * Wraps one TCP socket. Open connects with a 5 s limit, retries once through an explicit name
 * lookup, and saves the host and port for a later reconnect. Send and Receive work on the current
 * socket and return 0 when there is none or an I/O error occurs. ReceiveTimer polls until data
 * arrives or the wait ends. Close drops the socket, after which the send, receive and status
 * methods act as unconnected.
 */
package jp.co.talvito.bcp.library;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Date;

public class SocketCommunication {
  
  /**
   * Milliseconds: 5000 limits each connect, 10000 limits how long a read blocks, 200 is the sleep
   * between ReceiveTimer polls.
   */
  private static final int SOCKET_CONNECT_TIMEOUT=5000;
  private static final int SOCKET_SO_TIMEOUT=10000;
  private static final int TIMEOUT_CHECK_MSEC=200;

  /**
   * Null until Open and again after Close; each I/O method checks it first.
   */
  protected Socket sock = null;


  
  /**
   * Saved by Open even when connecting fails, for the reconnect in the sized ReceiveTimer.
   */
  private String m_savedHostNameString=null;
  private int m_savedPortNumber=0;
  
  @Override
  protected void finalize(){
    Close();
    try {
      super.finalize();
    } catch (Throwable e) {
      e.printStackTrace();
    }
  
  }
  
  /**
   * 新規にソケットを生成
   */
  private boolean NewSockCreate(){
    // A socket that is still open, or was ever connected, goes through Close before being
    // replaced.
    if (sock!=null){ //すでに存在する
      if(sock.isConnected()||!sock.isClosed()){
        Close();
      }
    }
    // Option failures are only logged and the method always returns true; linger makes close wait
    // up to 3 s for unsent data.
    sock = new Socket();
    try {
      sock.setKeepAlive(true);
    } catch (SocketException e) {
      e.printStackTrace();
    }

    try {
      sock.setSoLinger(true, 3);
    } catch (SocketException e) {
      e.printStackTrace();
    }
    
  
      try {
        sock.setSoTimeout(SOCKET_SO_TIMEOUT); 
      } catch (SocketException e) {
        e.printStackTrace();
      }
    
      try {
        Generate.OutLog("receive_buff_size="+Integer.toString(sock.getReceiveBufferSize()));
      } catch (SocketException e) {
        e.printStackTrace();
      }
      try {
        Generate.OutLog("send_buff_size="+Integer.toString(sock.getSendBufferSize()));
      } catch (SocketException e) {
        e.printStackTrace();
      }
      return true;

  }
  
  /**
   * オープン
   * @param hostName ホスト名文字列
   * @param port ポート番号
   * @return true:成功 
   */
  public boolean Open(String hostName, int port) {
    
    // A null host fails before the saved host and port change.
    if (hostName==null) {return false;}
    m_savedHostNameString=hostName;
    m_savedPortNumber=port;

    this.NewSockCreate();
    try {
      // Connect, socket and timeout failures fall through to the retry; other exceptions, such as
      // an out-of-range port or an unresolved host, return false without a retry.
      sock.connect(new InetSocketAddress(hostName, port), SOCKET_CONNECT_TIMEOUT);
      return true;
    } catch (ConnectException e) {
      e.printStackTrace();
    } catch (SocketException e) {
      e.printStackTrace();
    } catch (SocketTimeoutException e){
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
    
    // ソケットを作り直して名前解決したアドレスで再接続
    this.NewSockCreate();
    if (ConnectByHostName(hostName, port)){
      return true; //接続成功
    }


    return false;
  }
  

  
  /**
   * ソケットハンドルを生成しconnect(文字列型IPアドレス)を使用
   * @return true:成功 
   */
  private boolean ConnectByHostName(String hostName,int port){

    try {
      InetAddress inetaddr = InetAddress.getByName(hostName);
      InetSocketAddress socketAddress =new InetSocketAddress(inetaddr,port);
      sock.connect(socketAddress, SOCKET_CONNECT_TIMEOUT);
      return true;
    } catch (ConnectException e) {
      e.printStackTrace();
    } catch (SocketException e) {
      e.printStackTrace();
    } catch (UnknownHostException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }
  
  /**
   * Returns the array length after write and flush, or 0 with no socket or on error.
   */
  public int Send(byte[] data){
    
    if(sock==null){//処理続行不可
      return 0;
    };
    
    try {
      sock.getOutputStream().write(data);
      sock.getOutputStream().flush();

    } catch (IOException e) {
      e.printStackTrace();
      return 0;
    }
    return data.length;
  }

  
  public int Send(byte[] data,int dataLength){
    
    if(sock==null){//処理続行不可
      return 0;
    };
    
    try {
      sock.getOutputStream().write(data,0,dataLength);
      sock.getOutputStream().flush();

    } catch (IOException e) {
      e.printStackTrace();
      return 0;
    }
    return dataLength;
  }

  /**
   * Blocks up to the 10 s read timeout; returns the bytes read, -1 at end of stream, or 0 on
   * timeout, error or no socket.
   */
  public int Receive(byte[] data){
    if(sock==null){//処理続行不可
      return 0;
    };

    try {
      return sock.getInputStream().read(data);
    } catch (SocketTimeoutException e) {
      e.printStackTrace();
      return 0;
    } catch (IOException e) {
      e.printStackTrace();
      return 0;
    }
  }

  /**
   * Wall-clock milliseconds, so a system clock change shifts the waits.
   */
  private static long TickCount(){
    
      return (new Date()).getTime();
  }
  
  /**
   * 受信(有効待機時間指定)
   * @param data 受信データ
   * @param waitSec 有効待機時間[秒]
   * @return 受信データ長<br>
   *      -1:ソケット接続NG
   *      0:ソケットエラー
   */
  public int ReceiveTimer(byte[] data,	int waitSec){
    if(sock==null){//処理続行不可
      return 0;
    };

    long currTimer=0;
    // Polls every 200 ms until bytes are available, the wait passes or the socket closes; waitSec
    // 3 gives 3000 ms, about 15 polls.
    long waitTimer=waitSec*1000;
    try {
      currTimer=TickCount();
      while (true) {
        if(sock.getInputStream().available()>0) break;
        if ((TickCount()-currTimer)>=waitTimer) break;
        if (sock.isClosed()) break;
        
        
        try {
          Thread.sleep(TIMEOUT_CHECK_MSEC);
        } catch (InterruptedException e1) {
          e1.printStackTrace();
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    
    int availableData=0;
    
    
    // A closed or unconnected socket, or an empty buffer, gives -1, so the read only runs with
    // bytes waiting.
    if (sock.isClosed()||(!sock.isConnected())) return -1;
    
    try {
      availableData=sock.getInputStream().available();
    } catch (IOException e1) {
      e1.printStackTrace();
      return -1;
    }
    
    if (availableData<=0) return -1;

    try {
      return sock.getInputStream().read(data);
    } catch (SocketTimeoutException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
      return -1;
    }
    
    return 0;
  }

  

  public int Receive(byte[] data, int dataSize){
    if(sock==null){//処理続行不可
      return 0;
    };

    try {
      //サイズを指定して受信
      return sock.getInputStream().read(data,0,dataSize);
    } catch (SocketTimeoutException e) {
      e.printStackTrace();
      return 0;
    } catch (IOException e) {
      e.printStackTrace();
      return 0;
    }
  }

  /**
   * 受信(有効待機時間指定)
   * @param data 受信データ
   * @param dataSize 受信サイズ
   * @param waitSec 有効待機時間[秒]
   * @return 受信データ長<br>
   *      -1:ソケット接続NG
   *      0:ソケットエラー
   */
  public int ReceiveTimer(byte[] data, int dataSize, int waitSec){
    if(sock==null){//処理続行不可
      return 0;
    };

    long currTimer=0;
    long waitTimer=waitSec*1000;
    try {
      currTimer=TickCount();
      while (true) {
        if(sock.getInputStream().available()>0) break;
        if ((TickCount()-currTimer)>=waitTimer) break;
        if (sock.isClosed()) break;
        
        
        try {
          Thread.sleep(TIMEOUT_CHECK_MSEC);
        } catch (InterruptedException e1) {
          e1.printStackTrace();
        }
      }
    } catch (SocketException e) {
      // A SocketException while polling reconnects to the saved host and port; the checks below
      // then run on the new socket.
      e.printStackTrace();
      // 再接続
      Open(m_savedHostNameString, m_savedPortNumber);
    } catch (IOException e) {
      e.printStackTrace();
    }
    int availableData=0;
    
    
    if (sock.isClosed()||(!sock.isConnected())) return -1;
    
    try {
      availableData=sock.getInputStream().available();
    } catch (IOException e1) {
      e1.printStackTrace();
      return -1;
    }
    
    if (availableData<=0) return -1;
    
    try {
      //サイズを指定して受信
      return sock.getInputStream().read(data,0,dataSize);
    } catch (SocketTimeoutException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
      return -1;
    }
    
    return 0;
  }
  

  public void Close() {
    
    try {
      if (sock==null) return; 
      // Shutdown runs only for a connected socket; the finally block drops the reference even if
      // these steps fail.
      boolean isConnected=sock.isConnected();
      try{
        if (isConnected)
          sock.shutdownOutput();
      } catch (IOException e) {
        e.printStackTrace();
      }
      
      try{
        if (isConnected) 
          sock.shutdownInput();
      } catch (IOException e) {
        e.printStackTrace();
      }
      
      try{
        if (!sock.isClosed()) 
          sock.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    } finally {
      sock=null;
    }
    
  }
  

  /**
   * False after Close; otherwise reports whether the socket ever connected, which stays true after
   * the peer goes away.
   */
  public boolean getConnected() {
    if (null==sock) {
      return false;
    }
    else {
      return sock.isConnected();
    }
  }
  
}
