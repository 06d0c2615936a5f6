package jp.co.talvito.bcp.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
* <B>Class library for handling operations for reading NFC tags.</B><br>
*/
public class NfcReadTag {

	private final String TAG = "NfcReadTag";
	private NfcAdapter mNfcAdapter;
	private PendingIntent mPendingIntent;
	private IntentFilter[] mIntentFilters;
	/**
	 * Passed as the tech-list argument of enableForegroundDispatch; nothing in this class assigns
	 * it.
	 */
	private String[][] mNFCTechLists = null;
	/**
	 * Must be an Activity for the dispatch methods, which cast it.
	 */
	private Context context;	// メインのcontext
	/**
	 * The constructor declares a local variable of the same name, so the constructor's result code
	 * is not stored in this field.
	 */
	LongRef Result = null;

	public NfcReadTag(Context context){
		this.context = context;
		// The result code from this call is discarded; a caller that needs to know whether NFC is
		// available can call initNfcAdapter again with its own LongRef.
		LongRef	Result = new LongRef(0L);
		initNfcAdapter(Result);
	}

	@SuppressLint("NewApi")
	public boolean initNfcAdapter(LongRef Result) {
		// getDefaultAdapter returns null on a device without NFC, which leads to the else branch.
		mNfcAdapter = NfcAdapter.getDefaultAdapter(this.context);
		if (mNfcAdapter != null) {
			Log.d(TAG, "NFC tag");
			// The intent reopens the context's own class with FLAG_ACTIVITY_SINGLE_TOP, so a tag
			// read while that activity is on top reaches the existing instance through onNewIntent
			// rather than starting a new one.
			mPendingIntent = PendingIntent.getActivity(this.context, 0,
					new Intent(this.context, this.context.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
			IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
			try {
				// If addDataType throws, false is returned, mIntentFilters stays unset and Result
				// is left unchanged.
				ndef.addDataType("*/*");	// 全MIMEタイプ
				mIntentFilters = new IntentFilter[] { ndef, };
				return true;
			} catch (Exception e) {
				Log.e("TagDispatch", e.toString());
				return false;
			}
		} else {
			// Result gets this code only when there is no adapter; the exception path above leaves
			// it untouched.
			Result.setLongValue(-2146824288L);
			Log.d(TAG, "This phone is not NFC enabled.");
			return false;
		}
	}
	
	@SuppressLint("NewApi")
	public void enableForegroundDispatch() {
		// Without an adapter both dispatch methods do nothing, so they are safe to call on devices
		// without NFC.
		if (mNfcAdapter != null) {
			mNfcAdapter.enableForegroundDispatch((Activity)this.context, mPendingIntent, mIntentFilters,
					mNFCTechLists);
		}
	}

	@SuppressLint("NewApi")
	public void disableForegroundDispatch() {
		if (mNfcAdapter != null) {
			mNfcAdapter.disableForegroundDispatch((Activity)this.context);
		}
	}

	/**
	 * Filled by onMyNewIntent and not cleared anywhere in this class, so keys from earlier reads
	 * stay until overwritten by the same key.
	 */
	public HashMap<String, String> mTadRecordMap = new HashMap<String,String>();

	@SuppressLint("NewApi")
	public boolean onMyNewIntent(Intent intent, LongRef Result) {
		String action = intent.getAction();
		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		// Built up only for the debug log at the end.
		String result = action + "\n\n" + tag;

		Parcelable[] messages = intent.getParcelableArrayExtra(
				NfcAdapter.EXTRA_NDEF_MESSAGES);
		// If the intent carries no tag, parsing is skipped and the method returns true with Result
		// unchanged.
		if (tag != null) {
			try {
				if (messages != null) {
					try {
						for (int i = 0; i < messages.length; i++) {

							NdefMessage msg = (NdefMessage) messages[i];
							NdefRecord[] records = msg.getRecords();
							for (int j = 0; j < records.length; j++) {
								result += "Type : " + records[j].getTnf() + "\n\n";
								if(records[j].getTnf() == NdefRecord.TNF_MIME_MEDIA){
									byte[] payload = records[j].getPayload();
									// The top bit of the first payload byte chooses the charset,
									// and the whole payload, that byte included, is decoded; for
									// example a first byte of 0x53 ('S') has the bit clear and
									// selects UTF-8.
									String textEncoding = ((payload[0] & 0x80) == 0) ? "UTF-8" : "UTF-16";
									String text = new String(payload, 0, payload.length, textEncoding);
									if (text.contains("SSID://") && text.contains("MAC://") && text.contains("BD://")) {
										int macPos = text.indexOf("MAC://");
										String ssidStr = text.substring(7, macPos);
										mTadRecordMap.put("SSID://", ssidStr);
										String macStr = text.substring(macPos + 6, text.indexOf("BD://"));
										mTadRecordMap.put("MAC://", macStr);
										int bDPos = text.indexOf("BD://");
										String bDStr =  text.substring(bDPos + 5, text.length());
										mTadRecordMap.put("BD://", bDStr);

									} else if (text.contains("SSID://") && text.contains("MAC://")) {
										int macPos = text.indexOf("MAC://");
										String ssidStr = text.substring(7, macPos);
										mTadRecordMap.put("SSID://", ssidStr);
										String macStr = text.substring(macPos + 6, text.length());
										mTadRecordMap.put("MAC://", macStr);
									} else if (text.contains("BD://")) {
										int bDPos = text.indexOf("BD://");
										String bDStr =  text.substring(bDPos + 5, text.length());
										mTadRecordMap.put("BD://", bDStr);
									} else {
										// 規定フォーマットではないため処理終了
										Result.setLongValue(-2146824287L);
										Log.d(TAG, "Unknown type");
										return false;
									}
									result += "\n\nNdefMessage[" + i + "], NdefRecord["
										+ j + "]:\n\"" + text + "\"";
								} else {
									NdefRecord rec = records[j];
									// Payloads that are not MIME records are decoded with the
									// platform default charset and only shown as a toast.
									String dataRec = new String(rec.getPayload());		// 通常のsetDataTypeで指定した"*/*"で呼び出す処理
									Toast.makeText(this.context, dataRec, Toast.LENGTH_SHORT).show();
								}
							}
						}
					} catch (Exception e) {
						// A parse error, such as an empty payload or markers out of order, sets
						// the error code, yet execution falls through to return true, so callers
						// need to check Result as well as the return value.
						Result.setLongValue(-2146824287L);
						Log.e("TagDispatch", e.toString());
					}
				}
				else {
					// A tag with no NDEF messages is reported with an error code and false.
					Result.setLongValue(-2146824287L);
					return false;
				}
			} catch (Exception e) {
				Result.setLongValue(-2146824287L);
				Log.e("TagRead", e.toString());
			}
		}
		Log.d(TAG, "Result : " + result);
		return true;
	}


	// MACアドレスの整形
	private String formatMacAddress(String str) {
		// Adds ':' after every second character. "001122334455" becomes "00:11:22:33:44:55:"
		// before the trailing colon is trimmed below; an odd length such as "abc" gives "ab:c".
		int count = 0;
		String converted = "";
		for (int i = 0; i < str.length(); i++) {
			converted += str.charAt(i);
			count++;
			if (count == 2) {
				converted += ":";
				count = 0;
			}
		}
		// 12文字の場合は最後の":"を削除
		if(str.length() == 12) {
			converted = converted.substring(0, converted.length() - 1);
		}
		return converted;
	}

	/**
	* <b>Check to see if the data is correct.</b><br>
	* @param tagData NFC tag data (input value from Activity).
	* @return Return True if the data is correct.<br>
	*/
	public boolean isValidInputData(HashMap<String, String> tagData) {
		// An empty map is rejected outright.
		if(tagData.size()>0) {
			Iterator<Map.Entry<String, String>> it = tagData.entrySet().iterator();
			 while (it.hasNext()) {
			    Map.Entry<String, String> e = it.next();
				if (e.getKey().contains("MAC://")) {
					// MAC values must be exactly 12 characters. The formatted value is written to
					// the shared map before the hex check, so a rejected value such as
					// "0011223344GG" is still stored there.
					if (e.getValue().length() == 12) {
							// ":"が挟まれていない場合には":"を付加する
							getTagData().put(e.getKey(), formatMacAddress(e.getValue()));
							// The pattern allows one to six colon-separated hex pairs; a formatted
							// 12-character value always has six pairs, so in practice this checks
							// that all twelve characters are hex digits.
							if (!formatMacAddress(e.getValue()).matches("([0-9a-fA-F][0-9a-fA-F]:){0,5}[0-9a-fA-F][0-9a-fA-F]"))
							{
								Log.d(TAG, "Invalid MACaddress");
								return false;
							}
					} else {
						Log.d(TAG, "Invalid MAC address");
						return false;
					}
				} else if (e.getKey().contains("BD://")) {
						if (e.getValue().length() == 12) {
							// ":"が挟まれていない場合には":"を付加する
							getTagData().put(e.getKey(), formatMacAddress(e.getValue()));
							if (!formatMacAddress(e.getValue()).matches("([0-9a-fA-F][0-9a-fA-F]:){0,5}[0-9a-fA-F][0-9a-fA-F]"))
							{
								Log.d(TAG, "Invalid BD address");
								return false;
							}
					} else {
						Log.d(TAG, "Invalid BD address");
						return false;
					}

				} else {
					// Any other key is treated as an SSID and must be 13 characters starting with
					// '@', for example '@' followed by 12 characters.
					if (e.getValue().length() == 13) {
						if (!e.getValue().startsWith("@")) {
							Log.d(TAG, "Invalid SSID");
							return false;
						} else {
							// HashMap iteration order is unspecified, so when a later entry fails,
							// which entries have already been written to the shared map can vary.
							getTagData().put(e.getKey(),e.getValue());
						}
					} else {
						Log.d(TAG, "Invalid SSID");
						return false;
					}

				}
			 }
		} else {
			return false;
		}
		 return true;
	}

	// <b>Constructed tag data.</b><br>
	public static HashMap<String, String> mformattedTadRecordMap = new HashMap<>();

	/**
	* <b>Get NFC tag data.</b><br>
	* @return <b>Return the HashMap format data of the NFC tag data.</b><br>
	*/
	/*Mapはキー、データの2項目*/
	public HashMap<String, String> getTagData(){
	 // Returns the static map itself, so every instance sees and changes the same data.
	 return mformattedTadRecordMap;
	}

	/**
	* <b>Set NFC tag data.</b><br>
	* @param readData NFC tag data.<br>
	*/
	public void setTagData(HashMap<String, String> readData){
		// Replaces the shared map for all instances; later isValidInputData calls write into the
		// map passed here.
		mformattedTadRecordMap = readData;
	}

	// <b>Raw Tag data.</b><br>
	public HashMap<String, String> getTagRawData(){
		 // Returns the live per-instance map that onMyNewIntent fills.
		 return mTadRecordMap;
		}

	// <b>Raw Tag data.</b><br>
	public void setTagRawData(HashMap<String, String> data){
		mTadRecordMap = data;
	}

}
