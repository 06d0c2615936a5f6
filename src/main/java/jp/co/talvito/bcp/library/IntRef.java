/*
 * Boxes one int in a public field. BCPControl.GetSendBuffCount reports the number of pending bytes
 * through it.
 */
package jp.co.talvito.bcp.library;

/**
 * 参照渡しintクラス
 */
public class IntRef {
	/**
	 * Mutable holder, so a method can hand a value back through its argument.
	 */
	public int intValue;

    public int getIntValue() {
        return intValue;
    }

    public void setIntValue(int intValue) {
        this.intValue = intValue;
    }

    /**
     * コンストラクタ
     * @param initVal 初期値
     */
    public IntRef(int initVal) {
    	super();
        this.intValue = initVal;
    }
}
