/*
 * Holds an int minimum, maximum and default, which Clear sets back to zero.
 */
package jp.co.talvito.bcp.library;

/**
 * 調整値の許容範囲（最小値、最大値、既定値）
 */
class AdjustRange {
	public int Minimum;
	public int Maximum;
	public int DefData;

	public void Clear() {
		Minimum = 0;
		Maximum = 0;
		DefData = 0;
	}
}
