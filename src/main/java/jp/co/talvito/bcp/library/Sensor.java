/*
 * Holds a sensor code and name, both empty strings after construction and set to null by the
 * finalizer.
 */
package jp.co.talvito.bcp.library;

/**
 * ファイルクラス センサ
 */
class Sensor {
 
   public String SensorCode = null;	//エレメント項目
   public String SensorName = null;	//エレメント項目

  /**
   * コンストラクタ
   */
  public Sensor() {
    SensorCode = null;
    SensorName = null;
    
    SensorCode = new String("");
    SensorName = new String("");
  }
  
  
  /**
   * ファイナライザ
   */
  @Override
  protected void finalize() {
    SensorCode = null;
    SensorName = null;
  }
  
}
