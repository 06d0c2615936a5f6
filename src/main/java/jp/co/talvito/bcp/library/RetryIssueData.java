/*
 * Holds the state for a retry of an issue: three counts and a print mode are saved together by
 * Backup, while the retry-error flag, title and message are set one at a time. Getters return
 * stored values with no checks.
 */
package jp.co.talvito.bcp.library;

class RetryIssueData {
	private int		mIssueCnt	= 0;
	private int		mICnt 		= 0;
	private String	mPrintMode	= "";
	private int		mIIssCnt 	= 0;
	private boolean mRetryError = false;
	private String	mTitle 		= "";
	private String	mErrorMessage = "";
	
	public RetryIssueData() {
		
	}
	
	/**
	 * Overwrites the four saved values in one call, in order: issue count, i count, print mode,
	 * then iIss count; the error flag, title and message are left as they were.
	 */
	public void Backup(int mIIssueCnt, int miCnt,String msPrintMode, int mIIIssCnt)
	{
		mIssueCnt = mIIssueCnt;
		mICnt = miCnt;
		mPrintMode = msPrintMode;
		mIIssCnt = mIIIssCnt;
	}

	public void setIssueCnt(int mIssueCnt) {
		this.mIssueCnt = mIssueCnt;
	}

	public int getIssueCnt() {
		return mIssueCnt;
	}

	public void setiCnt(int mICnt) {
		this.mICnt = mICnt;
	}

	public int getiCnt() {
		return mICnt;
	}

	public void setSzPrintMode(String mPrintMode) {
		this.mPrintMode = mPrintMode;
	}

	public String getSzPrintMode() {
		return mPrintMode;
	}

	public void setiIssCnt(int mIIssCnt) {
		this.mIIssCnt = mIIssCnt;
	}

	public int getiIssCnt() {
		return mIIssCnt;
	}

	public void setmRetryError(boolean mRetryError) {
		this.mRetryError = mRetryError;
	}

	public boolean ismRetryError() {
		return mRetryError;
	}

	public void setTitle(String mTitle) {
		this.mTitle = mTitle;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setErrorMessage(String mErrorMessage) {
		this.mErrorMessage = mErrorMessage;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}
}
