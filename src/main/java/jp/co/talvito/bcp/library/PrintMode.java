/*
 * Holds three string print settings: cut mode, print mode and printer name. The constructor starts
 * each one as an empty string, and finalize clears them.
 */
package jp.co.talvito.bcp.library;

/**
* <B>The class for setting single pedigree-printing mode properties</B><br>
*/
class PrintMode
{
	public String CutMode = null;
	public String m_PrintMode = null;
	public String PrintName	= null;

	public PrintMode()
	{
		CutMode = null;
		m_PrintMode = null;
		PrintName = null;

		// Starting with empty strings means readers get "" rather than null before any value is
		// assigned.
		CutMode = new String("");
		m_PrintMode = new String("");
		PrintName = new String("");
	}

	@Override
	protected void finalize(){
		CutMode = null;
		m_PrintMode = null;
		PrintName = null;
	}
}
