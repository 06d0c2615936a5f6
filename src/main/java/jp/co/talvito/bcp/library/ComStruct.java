/*
 * Packs outgoing bytes into send blocks kept in a shared TransBlockData. GetTransBlock reuses the
 * current block while it has room, and otherwise appends a new one and updates the count and
 * current block.
 */
package jp.co.talvito.bcp.library;

/**
 * 送信コマンドの積み込み先。COMMANDSIZE バイトの送信ブロックを TransBlockData に並べる。
 */
class ComStruct {
	public int COMMANDSIZE = 1024;

	private final TransBlockData m_TransBlockData;

	public ComStruct(TransBlockData transBlockData) {
		m_TransBlockData = transBlockData;
	}

	/**
	 * size バイトを積める送信ブロックを返す。現在のブロックに入らなければ新しいブロックを足す。
	 */
	public TRANSBLOCK GetTransBlock(int size) {
		TRANSBLOCK block = m_TransBlockData.getpCurrentBlock();
		if (block == null || block.BlockSize + size > block.pBlock.length) {
			block = new TRANSBLOCK();
			// A block is at least COMMANDSIZE bytes and larger if size needs it. Example: a
			// current block holding 1000 of 1024 bytes plus a request for 100 starts a new
			// 1024-byte block.
			block.pBlock = new byte[Math.max(COMMANDSIZE, size)];
			block.BlockSize = 0;
			m_TransBlockData.getpTransBlock().add(block);
			m_TransBlockData.setTransBlockCount(m_TransBlockData.getpTransBlock().size());
			m_TransBlockData.setpCurrentBlock(block);
		}
		return block;
	}
}
