/*
 * Groups three AdjustRange values, for Feed, Cut and BackFed, and Clear zeroes all three.
 */
package jp.co.talvito.bcp.library;

/**
 * 発行位置調整の許容範囲（フィード、カット、バックフィード）
 */
class FeedAdj {
	public AdjustRange Feed = new AdjustRange();
	public AdjustRange Cut = new AdjustRange();
	public AdjustRange BackFed = new AdjustRange();

	public void Clear() {
		Feed.Clear();
		Cut.Clear();
		BackFed.Clear();
	}
}
