/*
 * Groups three AdjustRange values, for Heat, Ribon and Mult, and Clear resets each to zero.
 */
package jp.co.talvito.bcp.library;

/**
 * 印字濃度調整の許容範囲（サーマルヘッド、リボンセーブ、マルチ）
 */
class HeadAdl {
	public AdjustRange Heat = new AdjustRange();
	public AdjustRange Ribon = new AdjustRange();
	public AdjustRange Mult = new AdjustRange();

	public void Clear() {
		Heat.Clear();
		Ribon.Clear();
		Mult.Clear();
	}
}
