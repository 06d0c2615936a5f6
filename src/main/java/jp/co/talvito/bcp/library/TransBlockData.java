package jp.co.talvito.bcp.library;

import java.util.ArrayList;

/**
 * 送信ブロック配列
 */
public class TransBlockData implements Cloneable {
	
	/**
	 * Holds send blocks, the current block and the receive buffer. ClearData requires pTransBlock
	 * to be non-null.
	 */
	private int TransBlockCount;                //送信単位数
    private ArrayList<TRANSBLOCK> pTransBlock;  //送信単位格納コレクション(TRANSBLOCK型のArrayList)
	private TRANSBLOCK pCurrentBlock;			//送信データ領域 
	private int RecDataLength;
	private String RecBuffer;					// 受信バッファ

    public TransBlockData(int TransBlockCount, ArrayList<TRANSBLOCK> pTransBlock, 
    		TRANSBLOCK pCurrentBlock, int RecDataLength, String RecBuffer) {
        this.TransBlockCount = TransBlockCount;
        // The list and buffer are kept as given, not copied. clone() is what builds an independent
        // list.
        this.pTransBlock = pTransBlock;
        this.pCurrentBlock = pCurrentBlock;
        this.RecDataLength = RecDataLength;
        this.RecBuffer = RecBuffer;
    }
	


	/* (非 Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override
	public TransBlockData clone() {
		try {
			TransBlockData retObj = (TransBlockData)super.clone();
			
            retObj.TransBlockCount = this.TransBlockCount;
            // Each block is cloned into a new list, but block clones share their byte arrays, so
            // the data bytes stay shared.
            retObj.pTransBlock = new ArrayList<TRANSBLOCK>();
            for (TRANSBLOCK srcObj: this.pTransBlock) {
            	retObj.pTransBlock.add(srcObj.clone());
            }
            retObj.pCurrentBlock = this.pCurrentBlock == null ? null : this.pCurrentBlock.clone();
            retObj.RecDataLength = this.RecDataLength;
            retObj.RecBuffer = this.RecBuffer;
		    return retObj;
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return null;
	}

/***********************Accessor method************************/
	/**
	 * データクリア<BR>
	 * RECEIVE後のデータクリアを行う 
	 */
	public void ClearData(){

		// 送信データリスト削除
		if (this.getpCurrentBlock() != null) {
			this.setpCurrentBlock(null);
		}
		// ブロックのコレクション削除
		this.getpTransBlock().clear();
		// カレントデータ削除
		this.setpCurrentBlock(null);
		// Receive関連
		synchronized (this) {
			// The buffer and its length are reset together under this object's lock.
			this.setRecBuffer("");
			this.setRecDataLength(0);
		}
		// The count is reset only after the block list has been emptied.
		this.setTransBlockCount(0);
	}


	/**
	 * @return TransBlockCount
	 */
	public int getTransBlockCount() {
		return TransBlockCount;
	}
	
	/**
	 * @param transBlockCount セットする transBlockCount
	 */
	public void setTransBlockCount(int transBlockCount) {
		TransBlockCount = transBlockCount;
	}
	
	/**
	 * @return pTransBlock
	 */
	public ArrayList<TRANSBLOCK> getpTransBlock() {
		return pTransBlock;
	}
	
	/**
	 * @param pTransBlock セットする pTransBlock
	 */
	public void setpTransBlock(ArrayList<TRANSBLOCK> pTransBlock) {
		this.pTransBlock = pTransBlock;
	}
	
	/**
	 * @return pCurrentBlock
	 */
	public TRANSBLOCK getpCurrentBlock() {
		return pCurrentBlock;
	}
	
	/**
	 * @param pCurrentBlock セットする pCurrentBlock
	 */
	public void setpCurrentBlock(TRANSBLOCK pCurrentBlock) {
		this.pCurrentBlock = pCurrentBlock;
	}

	/**
	 * @return recDataLength
	 */
	public int getRecDataLength() {
		return RecDataLength;
	}

	/**
	 * @param recDataLength セットする recDataLength
	 */
	public void setRecDataLength(int recDataLength) {
		this.RecDataLength = recDataLength;
	}

	/**
	 * @return recBuffer
	 */
	public String getRecBuffer() {
		return RecBuffer;
	}

	/**
	 * @param recBuffer セットする recBuffer
	 */
	public void setRecBuffer(String recBuffer) {
		this.RecBuffer = recBuffer;
	}
	
/***********************Accessor method************************/
	
}
