/*
 * Mutable holder that lets a method hand a replacement String back to its caller through the
 * public field or the setter.
 */
package jp.co.talvito.bcp.library;

/**
 * 参照渡し文字列クラス
 */
public class StringRef {
	public String stringValue;
    
    public String getStringValue() {
        return stringValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }
    
    /**
     * コンストラクタ
     * @param initVal 初期文字列
     */
    public StringRef(String initVal) {
    	super();
        this.stringValue= initVal;
    }
}
