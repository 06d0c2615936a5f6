/*
 * Holds one send buffer and the count of bytes already written into it.
 */
package jp.co.talvito.bcp.library;

/**
 * 送信ブロック
 */
class TRANSBLOCK implements Cloneable {

    public int BlockSize;                    //送信サイズ
    public byte[] pBlock;                //送信データ領域
    
    
    /* (非 Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override
	public TRANSBLOCK clone() {
		try {
			TRANSBLOCK retObj = (TRANSBLOCK)super.clone();
			retObj.BlockSize = this.BlockSize;
			// The copy shares the same byte array, so writing through either changes both; only
			// BlockSize is independent.
			retObj.pBlock = this.pBlock;
		    return retObj;
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return null;
	}
}
