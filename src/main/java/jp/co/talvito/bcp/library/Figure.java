/*
 * Base for layout figures. LoadFigure reads a field rectangle from an ini file, and subclasses
 * build the data and format commands. Shared helpers compute start positions and check digits and
 * convert text to bytes. The framing characters are static, so SetCtlCode on any figure changes
 * them for every figure and must run before commands are built. All settings are read through the
 * ProfileInterface given to the constructor.
 */
package jp.co.talvito.bcp.library;

import java.nio.charset.Charset;

/**
 * レイアウト図形の基底クラス。設定ファイルから読んだ領域と印字データを持ち、
 * 制御コードに合わせたコマンドの前後の文字を決める。
 */
abstract class Figure {

	/** コマンドの先頭文字と末尾の2文字（SetCtlCodeで決まる） */
	static char cTop = '{';
	static char cLast1 = '|';
	static char cLast2 = '}';

	/** 印字データ（設定ファイルの値） */
	protected String m_szIssData = "";
	/** 送信用に加工した印字データ */
	protected String m_szIssData2 = "";
	/** オブジェクト番号 */
	protected int m_ObjID = 0;
	/** 描画領域 */
	protected FieldRect mFieldRect = new FieldRect();

	/**
	 * Set once by the constructor; every GetPrivateProfileString call goes through it.
	 */
	private Generate.ProfileInterface m_profInterface;

	/**
	 * 描画領域（ドット単位）
	 */
	static class FieldRect {
		/**
		 * Filled by LoadFigure. Nothing checks that left is below right or that top is below
		 * bottom.
		 */
		int left, top, right, bottom;

		public int getLeft() { return left; }
		public int getTop() { return top; }
		public int getRight() { return right; }
		public int getBottom() { return bottom; }
	}

	public Figure(Generate.ProfileInterface profile) {
		m_profInterface = profile;
	}

	/**
	 * 図形の共通設定を読む。[Field] の番号のキーに「左,上,右,下」を持ち、番号がオブジェクト番号になる。
	 */
	public boolean LoadFigure(int index, String fileName) {
		// With an empty default, a missing key and a key with an empty value both fail here.
		String line = GetPrivateProfileString("Field", Integer.toString(index), "", fileName);
		if (line.length() == 0) {
			return false;
		}
		try {
			// Missing items become empty strings, which parseInt rejects, so fewer than four items
			// fails and extra items are ignored. Example: "10, 20, 110, 60" gives left 10, top 20,
			// right 110, bottom 60. A failure part-way leaves the earlier coordinates already
			// overwritten.
			mFieldRect.left = Integer.parseInt(Generate.GetOneFieldFromString(line, 0));
			mFieldRect.top = Integer.parseInt(Generate.GetOneFieldFromString(line, 1));
			mFieldRect.right = Integer.parseInt(Generate.GetOneFieldFromString(line, 2));
			mFieldRect.bottom = Integer.parseInt(Generate.GetOneFieldFromString(line, 3));
		} catch (NumberFormatException e) {
			return false;
		}
		// The object number changes only after all four coordinates have parsed.
		m_ObjID = index;
		return true;
	}

	public abstract boolean SetDataCommand(int ctlCode, TRANSBLOCK block, BarSet barSet, ComStruct comStruct);

	public abstract int GetSendDataSize();

	/** 書式コマンドを持たない図形は何も積まない */
	public boolean SetFormatCommand(int ctlCode, TRANSBLOCK block, BarSet barSet, ComStruct comStruct) {
		return true;
	}

	public int GetSendFormatSize() {
		return 0;
	}

	public int CheckObjID() {
		return 0;
	}

	public void SetRotate(BarRotate rotate) {
	}

	/**
	 * 制御コード0は「{ … |}」、1は「ESC … LF NUL」でコマンドを囲む。
	 */
	public void SetCtlCode(int ctlCode) {
		// Any value other than 1 selects the brace framing.
		if (ctlCode == 1) {
			// These are static fields, so every Figure instance sees the change.
			cTop = 0x1b;
			cLast1 = 0x0a;
			cLast2 = 0x00;
		} else {
			cTop = '{';
			cLast1 = '|';
			cLast2 = '}';
		}
	}

	/**
	 * 回転コードに対応する領域の角を印字開始位置にする（0°左上、90°右上、180°右下、270°左下）。
	 */
	public void SetXYPos(int rotation, FieldRect rect, BarRotate rotate, StartPosition pos) {
		// Codes are compared against rotate's fields, so any code that matches none of the 90, 180
		// or 270 codes uses the top-left corner. Example: rect (10,20)-(110,60) with Rotate180
		// starts at (110,60).
		if (rotation == rotate.Rotate90) {
			pos.pX = rect.getRight();
			pos.pY = rect.getTop();
		} else if (rotation == rotate.Rotate180) {
			pos.pX = rect.getRight();
			pos.pY = rect.getBottom();
		} else if (rotation == rotate.Rotate270) {
			pos.pX = rect.getLeft();
			pos.pY = rect.getBottom();
		} else {
			pos.pX = rect.getLeft();
			pos.pY = rect.getTop();
		}
	}

	/** 設定ファイルに「\n」と書かれた改行をCR LFにする */
	public void CheckCrlf() {
		if (m_szIssData != null) {
			// Replaces the two-character backslash-n sequence, not a real newline.
			m_szIssData = m_szIssData.replace("\\n", "\r\n");
		}
	}

	/**
	 * チェックディジット（モジュラス10、ウェイト3・1）を印字データの数字から求めて末尾に付ける。
	 */
	public void SetCheckDigit(char checkDigitType) {
		// Walks the digits from the right with weights 3, 1, 3 and so on. Non-digits are skipped
		// and do not advance the weight. Example: "123" gives 3*3+2*1+1*3 = 14, and the digit
		// (10-4)%10 = 6 makes "1236".
		int sum = 0;
		int weight = 3;
		for (int i = m_szIssData2.length() - 1; i >= 0; i--) {
			char ch = m_szIssData2.charAt(i);
			if (ch >= '0' && ch <= '9') {
				sum += (ch - '0') * weight;
				weight = (weight == 3) ? 1 : 3;
			}
		}
		// The outer % 10 turns a sum that is already a multiple of 10 into digit 0 rather than 10.
		m_szIssData2 += (char) ('0' + (10 - sum % 10) % 10);
	}

	/** 2次元コードの印字データはそのまま送る（未設定は空） */
	public void Set2BarData() {
		// Only a null is replaced; any other value is left unchanged.
		if (m_szIssData2 == null) {
			m_szIssData2 = "";
		}
	}

	protected String GetPrivateProfileString(String section, String key, String def, String fileName) {
		return m_profInterface.wishGetPrivateProfileString(section, key, def, fileName);
	}

	/** コマンドの文字コード */
	static Charset GetCurrentEncoding() {
		// Always UTF-8, whatever the caller's settings.
		return Charset.forName("UTF-8");
	}

	/** 先頭から length 文字をバイト列にする（encoding が null なら現在の文字コード） */
	static byte[] GetBytes(String text, int length, Charset encoding) {
		// length counts chars, not bytes, and substring throws if length exceeds the text. The
		// result can be longer than length: ("aé", 2) gives three UTF-8 bytes.
		return text.substring(0, length).getBytes(encoding == null ? GetCurrentEncoding() : encoding);
	}
}
