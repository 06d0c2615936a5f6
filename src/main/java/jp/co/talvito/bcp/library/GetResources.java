/*
 * Looks up a string element by its name attribute in resource.xml. The copy in the given system
 * folder is used if it exists, otherwise the app's assets. The file is parsed again on every
 * lookup. If setContext has not run, the fallback to assets throws on the null context; that is
 * caught, logged and returned as null.
 */
package jp.co.talvito.bcp.library;

import android.content.Context;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * 文字列リソースファイル（resource.xml）から文字列を取得する。
 * setContext で渡されたコンテキストは、システムパスにファイルがないときにアセットから読むために使う。
 */
public class GetResources {
	public static final String RESOURCE_FILE = "resource.xml";

	private static Context mContext = null;

	/**
	 * 文字列リソースクラスの初期化
	 */
	public static void setContext(Context context) {
		mContext = context.getApplicationContext();
	}

	/**
	 * name 属性が name の string 要素の文字列（なければ null）
	 */
	static String getString(String systemPath, String name) {
		try {
			File file = new File(systemPath, RESOURCE_FILE);
			// Only the file's existence decides the source; an unreadable folder copy fails rather
			// than falling back to the assets.
			InputStream in = file.exists() ? new FileInputStream(file) : mContext.getAssets().open(RESOURCE_FILE);
			try {
				NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
						.getElementsByTagName("string");
				for (int i = 0; i < list.getLength(); i++) {
					Element element = (Element) list.item(i);
					if (name.equals(element.getAttribute("name"))) {
						return element.getTextContent();
					}
				}
			} finally {
				// The stream is closed even when parsing throws.
				in.close();
			}
		} catch (Exception e) {
			Generate.WriteErrorLog("resource read error " + e.getMessage());
		}
		return null;
	}
}
