/*
 * Reads one Aztec figure's settings from a profile file and turns them into printer command bytes.
 * LoadFigure must run first, since it fills the numeric fields, MessageID and the issue data that
 * the command builders use. SetFormatCommand appends one format command to the caller's block.
 * SetDataCommand encodes the data command and spreads it over transfer blocks from the printer
 * parameters. GetSendDataSize measures m_szIssData2, which SetDataCommand sets.
 */
package jp.co.talvito.bcp.library;

import java.io.UnsupportedEncodingException;

class Aztec extends Figure
{
	public Aztec( Generate.ProfileInterface profileInterface ){
		super( profileInterface );
	}

	@Override
	public boolean LoadFigure( int index, String szFileName )
	{
		// If the base class cannot load the figure, this method fails without reading anything
		// else.
		if( !super.LoadFigure( index, szFileName ) ) {
			return false;
		}
		String key = Integer.toString( index );

		// An empty result falls back to the second section name; if both are empty, loading fails.
		String buf1 = GetPrivateProfileString( "Extention", key, "", szFileName );
		if( buf1.length() == 0 ) {
			buf1 = GetPrivateProfileString( "\u62e1\u5f35", key, "", szFileName );
		}
		if( buf1.length() == 0 ) {
			return false;
		}

		// Comma fields 0 to 5 map in order to BarLeng, Mode, Module, ControlCode, Symbol and
		// Rotation, and any field that does not parse becomes 0.
		String buf = Generate.GetOneFieldFromString( buf1, 0 );
		try {
			BarLeng = Integer.parseInt( buf );
		}
		catch( NumberFormatException ex ) {
			BarLeng = 0;
		}

		buf = Generate.GetOneFieldFromString( buf1, 1 );
		try {
			Mode = Integer.parseInt( buf );
		}
		catch( NumberFormatException ex ) {
			Mode = 0;
		}

		buf = Generate.GetOneFieldFromString( buf1, 2 );
		try {
			Module = Integer.parseInt( buf );
		}
		catch( NumberFormatException ex ) {
			Module = 0;
		}

		buf = Generate.GetOneFieldFromString( buf1, 3 );
		try {
			ControlCode = Integer.parseInt( buf );
		}
		catch( NumberFormatException ex ) {
			ControlCode = 0;
		}

		buf = Generate.GetOneFieldFromString( buf1, 4 );
		try {
			Symbol = Integer.parseInt( buf );
		}
		catch( NumberFormatException ex ) {
			Symbol = 0;
		}

		buf = Generate.GetOneFieldFromString( buf1, 5 );
		try {
			Rotation = Integer.parseInt( buf );
		}
		catch( NumberFormatException ex ) {
			Rotation = 0;
		}

		// This section has no fallback name, and an empty value does not make loading fail.
		buf = GetPrivateProfileString( "PREXTENTION", key, "", szFileName );
		buf = Generate.GetOneFieldFromString( buf, 0 );
		try {
			MessageID = buf;
		}
		catch( NumberFormatException ex ) {
			MessageID = "";
		}

		// The sample data is required, and only its first field is kept as the issue data.
		buf1 = GetPrivateProfileString( "Sample", key, "", szFileName );
		if( buf1.length() == 0 ) {
			buf1 = GetPrivateProfileString( "\u30c7\u30fc\u30bf", key, "", szFileName );
		}
		if( buf1.length() == 0 ) {
			return false;
		}

		m_szIssData = Generate.GetOneFieldFromString( buf1, 0 );
		super.CheckCrlf();

		return true;
	}


	@Override
	public void SetRotate( BarRotate pRotate )
	{
		m_BarRotate.Rotate0 = pRotate.Rotate0;
		m_BarRotate.Rotate90 = pRotate.Rotate90;
		m_BarRotate.Rotate180 = pRotate.Rotate180;
		m_BarRotate.Rotate270 = pRotate.Rotate270;
	}

	@Override
	public boolean SetFormatCommand( int ctlCode, TRANSBLOCK SendBuf, BarSet pBarPara, ComStruct pPrinterPara )
	{
		super.SetCtlCode( ctlCode );

		StartPosition pStartPos = new StartPosition( 0, 0 );
		// SetXYPos fills pStartPos from the rotation, the field rectangle and the rotation flags.
		SetXYPos( Rotation, mFieldRect,	m_BarRotate, pStartPos );

		// For example, ID 1, position (100,200), Mode 2, Module 5, Rotation 0, ControlCode 0,
		// Symbol 3 and an empty MessageID give "XB01;0100,0200,d,002,05,0,0,03,00" between the
		// start and end characters.
		String CmdData = String.format( "%1$cXB%2$02d;%3$04d,%4$04d,d,%5$03d,%6$02d,%7$d,%8$d,%9$02d,%10$02d%11$s%12$s%13$s",
				Figure.cTop,
				m_ObjID,
				pStartPos.pX,
				pStartPos.pY,
				Mode,
				Module,
				Rotation,
				ControlCode,
				Symbol,
				MessageID.length(),
				MessageID,
				Figure.cLast1,
				Figure.cLast2 );

		byte[] tmp = Figure.GetBytes( CmdData, CmdData.length(), null );
		// The bytes are written at the block's current size, which then grows, so the caller's
		// block needs room for them.
		System.arraycopy( tmp, 0, SendBuf.pBlock, SendBuf.BlockSize, tmp.length );
		SendBuf.BlockSize += tmp.length;

		return true;
	}

	@Override
	public boolean SetDataCommand( int ctlCode, TRANSBLOCK SendBuf, BarSet pBarPara, ComStruct pPrinterPara )
	{
		super.SetCtlCode( ctlCode );

		m_szIssData2 = m_szIssData;
		m_szIssData = null;

		m_szIssData = m_szIssData2;
		m_szIssData2 = null;

		// m_szIssData2 is the text that goes into the data command and that GetSendDataSize
		// measures.
		m_szIssData2 = m_szIssData;

		Set2BarData();

		String CmdData = String.format( "%1$cRB%2$02d;%3$s%4$c%5$c",
				Figure.cTop,
				m_ObjID,
				m_szIssData2,
				Figure.cLast1,
				Figure.cLast2 );

		byte[] Data = null;
		try {
			Data = CmdData.getBytes( Figure.GetCurrentEncoding().name() );
		} catch( UnsupportedEncodingException ex) {
			ex.printStackTrace();
			return false;
		}

		// With COMMANDSIZE 100 and 250 data bytes, the loop fills three transfer blocks with 100,
		// 100 and 50 bytes.
		int src_pos = 0;
		while( Data.length > src_pos ) {
			byte[] tmp = new byte[ Math.min( pPrinterPara.COMMANDSIZE, Data.length - src_pos ) ];
			TRANSBLOCK trans = pPrinterPara.GetTransBlock( tmp.length );
			System.arraycopy( Data, src_pos, tmp, 0, tmp.length );
			System.arraycopy( tmp, 0, trans.pBlock, trans.BlockSize, tmp.length );
			trans.BlockSize += tmp.length;
			src_pos += tmp.length;
		}

		return true;
	}

	@Override
	public int GetSendDataSize()
	{
		byte[] ConvChar = null;

		try {
			ConvChar = m_szIssData2.getBytes( Figure.GetCurrentEncoding().name() );
		} catch( UnsupportedEncodingException ex) {
			ex.printStackTrace();
			ConvChar = null;
		}

		if( ConvChar == null ) {
			ConvChar = new byte[ 0 ];
		}

		// The size is 8 plus the encoded data length, and a failed encoding counts the data as 0
		// bytes.
		return 8 + ConvChar.length;
	}

	@Override
	public int CheckObjID()
	{
		return 3;
	}

	@Override
	public int GetSendFormatSize()
	{
		return 60;
	}

	@Override
	protected void finalize()
	{
	}

/**
 * SetRotate copies the rotation flags into this object, and SetXYPos reads them.
 */
protected	BarRotate m_BarRotate = new BarRotate();

protected	int	Rotation;
protected	int	BarLeng;
protected	int	Mode;

protected	int	Module;
protected	int	ControlCode;
protected	int	Symbol;
protected	String	MessageID;

}
