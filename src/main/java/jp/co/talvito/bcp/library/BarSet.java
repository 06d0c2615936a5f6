/*
 * Turns text size multipliers into percentages and reports a fixed font size. GetFontSize ignores
 * the font and always gives the default point size at 100 percent each way.
 */
package jp.co.talvito.bcp.library;

/**
 * 文字の大きさの設定。倍率は百分率で返す。
 */
class BarSet {
	/** フォントの既定のポイント数 */
	private static final double DEFAULT_POINT_SIZE = 10.0;

	/** 文字幅の指定（倍数）を百分率にする。数でなければ等倍 */
	public double GetWidthRaito(String xSize) {
		return ratio(xSize);
	}

	/** 文字高の指定（倍数）を百分率にする。数でなければ等倍 */
	public double GetHeightRaito(String ySize) {
		return ratio(ySize);
	}

	/** フォントのポイント数と縦横の比率（百分率） */
	public void GetFontSize(String font, DoubleRef pointSize, DoubleRef widthRate, DoubleRef heightRate) {
		pointSize.setDoubleValue(DEFAULT_POINT_SIZE);
		widthRate.setDoubleValue(100);
		heightRate.setDoubleValue(100);
	}

	private static double ratio(String size) {
		try {
			// Examples: "2" gives 200 and "1.5" gives 150. Unparsable text, or null (parseDouble
			// throws NullPointerException), falls back to 100.
			return Double.parseDouble(size) * 100;
		} catch (NumberFormatException | NullPointerException e) {
			return 100;
		}
	}
}
