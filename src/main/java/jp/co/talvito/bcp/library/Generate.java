/*
 * Shared helpers: Android logging under one tag, a small ini reader, comma-separated field
 * splitting, and string-to-byte conversion handed to Figure. IniProfile keeps no cache and reopens
 * and scans the whole file on every lookup. It returns the first line whose key matches inside any
 * block headed by the section name, or the default when none matches.
 */
package jp.co.talvito.bcp.library;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * ライブラリ共通の処理（ログ、設定ファイルの読込、文字列の切り出し）
 */
class Generate {
	private static final String TAG = "BCPLibrary";

	/**
	 * 設定ファイル（ini形式）の読込インターフェース
	 */
	interface ProfileInterface {
		String wishGetPrivateProfileString(String section, String key, String def, String fileName);
		int wishGetPrivateProfileInt(String section, String key, int def, String fileName);
	}

	/**
	 * UTF-8のini形式ファイル（[セクション] と キー=値 の行）を読む。
	 */
	static class IniProfile implements ProfileInterface {
		@Override
		public String wishGetPrivateProfileString(String section, String key, String def, String fileName) {
			// A missing or unreadable file is logged and falls back to def.
			try (BufferedReader reader = new BufferedReader(
					new InputStreamReader(new FileInputStream(fileName), Charset.forName("UTF-8")))) {
				boolean inSection = false;
				String line;
				while ((line = reader.readLine()) != null) {
					// Lines are trimmed first, so indented headers and keys still match. No
					// comment syntax is recognised, so ";a=1" is read as key ";a".
					line = line.trim();
					if (line.startsWith("[") && line.endsWith("]")) {
						// Section and key names compare ignoring case. Any later header with
						// another name ends the section.
						inSection = line.substring(1, line.length() - 1).trim().equalsIgnoreCase(section);
					} else if (inSection && line.indexOf('=') > 0
							&& line.substring(0, line.indexOf('=')).trim().equalsIgnoreCase(key)) {
						// indexOf('=') > 0 skips lines that start with '='. The value is
						// everything after the first '=', trimmed, so "a = b=c" gives "b=c".
						return line.substring(line.indexOf('=') + 1).trim();
					}
				}
			} catch (IOException e) {
				WriteErrorLog("ini read error " + fileName + " " + e.getMessage());
			}
			return def;
		}

		@Override
		public int wishGetPrivateProfileInt(String section, String key, int def, String fileName) {
			try {
				// def goes through the string lookup as text, so a missing key parses back to def.
				// A value that is not a number also yields def.
				return Integer.parseInt(wishGetPrivateProfileString(section, key, Integer.toString(def), fileName));
			} catch (NumberFormatException e) {
				return def;
			}
		}
	}

	static void OutLog(String msg) {
		Log.d(TAG, msg);
	}

	static void WriteErrorLog(String msg) {
		Log.e(TAG, msg);
	}

	/** カンマ区切りの index 番目の項目（なければ空） */
	static String GetOneFieldFromString(String line, int index) {
		// Limit -1 keeps trailing empty items, so "a,b," has three items and index 2 gives "". An
		// index past the end also gives "".
		String[] fields = line.split(",", -1);
		return index < fields.length ? fields[index].trim() : "";
	}

	/** 先頭から length 文字を現在の文字コードのバイト列にする */
	static byte[] StrToBytes(String text, int length) {
		// Passing null makes Figure use its UTF-8 encoding.
		return Figure.GetBytes(text, length, null);
	}
}
