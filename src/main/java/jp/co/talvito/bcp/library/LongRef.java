/*
 * Boxes one long in a public field. BCPControl methods return a boolean and put their result code
 * into one of these.
 */
package jp.co.talvito.bcp.library;

/**
 * 参照渡しlongクラス
 */
public class LongRef {
	/**
	 * Mutable holder, so a method can hand a value back through its argument.
	 */
	public long longValue;

    public long getLongValue() {
        return longValue;
    }

    public void setLongValue(long longValue) {
        this.longValue = longValue;
    }

    /**
     * コンストラクタ
     * @param initVal 初期値
     */
    public LongRef(long initVal) {
    	super();
        this.longValue = initVal;
    }
}
