/*
 * Keeps no values; calling Clear is harmless and has no effect.
 */
package jp.co.talvito.bcp.library;

/**
 * プリンタ設定コマンドの内容。PrinterInfoConfig only clears it; no field is set yet.
 */
class BXLabelSize {
	public void Clear() {
	}
}
