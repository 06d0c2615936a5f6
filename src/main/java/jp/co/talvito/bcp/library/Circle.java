/*
 * Builds a printer command drawing an ellipse from the figure's field rectangle and splits it
 * across transfer blocks, and reads its drawing flag, line thickness and radius from a profile
 * file. LoadFigure must fill these values before SetDataCommand uses the line thickness.
 */
package jp.co.talvito.bcp.library;

/**
 * 楕円描画クラス
 */
class Circle extends Figure {

	/** 半径 */
	protected int Radius = 0;
	
	
// ===========================================================================
//   メ・ソッド
// ===========================================================================
	
	/**
	 * 楕円の描画データを作成する
	 * 
	 * @param ctlcode		制御コード
	 * @param pTransBlock	送信データブロック構造体
	 * @param BarSet		バーコードセット
	 * @param comStruct			コマンド構造体
	 * @return 常に<font color = "blue">true</font>
	 */
	@Override
	public boolean SetDataCommand(int ctlcode, TRANSBLOCK pTransBlock, final BarSet BarSet, final ComStruct comStruct) {
		super.SetCtlCode( ctlcode );
		
		// 半径を求める
		int Radius = (Math.max(mFieldRect.getLeft(), mFieldRect.getRight() ) - Math.min(mFieldRect.getLeft(), mFieldRect.getRight() )) / 2;
		
		// コマンド作成
		String command;
		// Top and bottom are padded to five digits if either is above 9999, otherwise to four;
		// left and right always use four digits and the radius three.
		if( this.mFieldRect.getTop() > 9999 || this.mFieldRect.getBottom() > 9999 ){
			command = String.format("%1$cLC;%2$04d,%3$05d,%4$04d,%5$05d,1,%6$d,%7$03d%8$c%9$c", cTop, mFieldRect.getLeft(), mFieldRect.getTop(), mFieldRect.getRight(), mFieldRect.getBottom(), PointLine, Radius ,cLast1 ,cLast2);
		}else{
			command = String.format("%1$cLC;%2$04d,%3$04d,%4$04d,%5$04d,1,%6$d,%7$03d%8$c%9$c", cTop, mFieldRect.getLeft(), mFieldRect.getTop(), mFieldRect.getRight(), mFieldRect.getBottom(), PointLine, Radius ,cLast1 ,cLast2);
		}

		byte[] bCommand = GetBytes( command, command.length(), null );
		
		// 送信データに積み込む
		byte[] Command;
		// Copies the command in pieces of at most comStruct.COMMANDSIZE bytes, each appended at
		// the current BlockSize of a block requested for that length; with 70 bytes and a size of
		// 32 the pieces are 32, 32 and 6.
		for (int nCount = 0; bCommand.length > nCount; nCount += Command.length ) {
			Command = new byte[ Math.min( comStruct.COMMANDSIZE, bCommand.length - nCount ) ];
			pTransBlock = comStruct.GetTransBlock( Command.length );
			java.lang.System.arraycopy( bCommand, nCount, Command, 0, Command.length );
			java.lang.System.arraycopy( Command, 0, pTransBlock.pBlock, pTransBlock.BlockSize, Command.length );
			pTransBlock.BlockSize += Command.length;
		}
		return true;
	}
	
	
	@Override
	protected void finalize() {
	}
	
	
// ===========================================================================
//   メンバー変数
// ===========================================================================
	
	/** 描画線太さ */
	protected int PointLine = 0; 
	/** 描画フラグ */
	protected int DrawFlag = 0; 

	
// ===========================================================================
//   メ・ソッド
// ===========================================================================
	
	/**
	 * 送信バイト数を取得
	 */
	@Override
	public int GetSendDataSize() {
		return 33;
	}

	
	/**
	 * コンストラクタ
	 * 
	 * @param pProfile		ファイル読込オブジェクト
	 */
	public Circle(Generate.ProfileInterface pProfile) {
		super(pProfile);

		Radius = 0;
		PointLine = 0;
		DrawFlag = 0;
	}
	
	
	/**
	 * 楕円の設定を読み込む
	 * 
	 * @param nCircleCount	読み込む楕円の番号
	 * @param lpPathName	設定ファイルのパス名
	 * @return 成功の場合<font color = "blue">true</font>
	 */
	@Override
	public boolean LoadFigure(int nCircleCount, final String lpPathName ) {
		
		int nOffset = 0;
		
		// 基本設定の読み込み
		if( ! super.LoadFigure(nCircleCount, lpPathName ) ) return false;

		// 楕円の描画情報
		final String lpKeyName = String.format("%1$d", nCircleCount );
		// Reads the circle's extension line under key nCircleCount, trying a second section name
		// when the first is empty; if both are empty loading fails.
		String lpFileString = this.GetPrivateProfileString( "Extention", lpKeyName, "", lpPathName );
		if( lpFileString.length() == 0 ) {
			lpFileString = this.GetPrivateProfileString( "\u62e1\u5f35", lpKeyName, "", lpPathName );
			if( lpFileString.length() == 0 ){
				return false;
			}
		}

		String field = Generate.GetOneFieldFromString( lpFileString, nOffset++ );
		try {
			// The first field is the drawing flag, and a non-numeric field gives 0.
			DrawFlag = Integer.parseInt( field );
		} catch (NumberFormatException e1) {
			DrawFlag = 0;
		}

		// Thickness and radius come from a separate section whose emptiness is not checked; fields
		// that do not parse give 0.
		lpFileString = this.GetPrivateProfileString( "PREXTENTION", lpKeyName, "", lpPathName );

		nOffset = 0;
		
		// 描画線太さ
		field = Generate.GetOneFieldFromString( lpFileString, nOffset++ );
		try {
			PointLine = Integer.parseInt( field );
		} catch (NumberFormatException e1) {
			PointLine = 0;
		}

		// Skips the second field, so the radius is taken from the third one.
		nOffset++;

		// 半径
		field = Generate.GetOneFieldFromString( lpFileString, nOffset++ );
		try {
			Radius = Integer.parseInt( field );
		} catch (NumberFormatException e1) {
			Radius = 0;
		}

		return true;
	}
}
