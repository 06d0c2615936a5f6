/*
 * Boxes one double in a public field with a plain getter and setter. BarSet.GetFontSize writes its
 * three results into these.
 */
package jp.co.talvito.bcp.library;

/**
 * 参照渡しdoubleクラス
 */
public class DoubleRef {
	/**
	 * Mutable holder, so a method can hand a value back through its argument.
	 */
	public double doubleValue;

    public double getDoubleValue() {
        return doubleValue;
    }

    public void setDoubleValue(double doubleValue) {
        this.doubleValue = doubleValue;
    }

    /**
     * コンストラクタ
     * @param initVal 初期値
     */
    public DoubleRef(double initVal) {
    	super();
        this.doubleValue = initVal;
    }
}
