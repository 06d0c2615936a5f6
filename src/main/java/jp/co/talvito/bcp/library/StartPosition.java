/*
 * Mutable x and y position that Figure.SetXYPos fills from a field's corner.
 */
package jp.co.talvito.bcp.library;

/**
 * 印字開始位置
 */
class StartPosition {
	public int pX;
	public int pY;

	public StartPosition(int x, int y) {
		pX = x;
		pY = y;
	}
}
