/*
 * Maps each quarter-turn angle to a code from 0 to 3, kept as plain mutable int fields.
 */
package jp.co.talvito.bcp.library;

/**
 * 回転角ごとの回転コード。Figure.SetXYPos takes the code of the figure's rotation.
 */
class BarRotate {
	public int Rotate0 = 0;
	public int Rotate90 = 1;
	public int Rotate180 = 2;
	public int Rotate270 = 3;
}
