/*
 * Shows the phone's bonded Bluetooth devices as a single-choice list and returns the tapped one to
 * the caller in the EXTRA_BTPRINTER result extra. The caller passes its current choice in the
 * "BT_PRINTER" extra. Each row is built as "name (address)", and the row whose full text or bare
 * address equals that choice is checked at start. The return button also finishes with RESULT_OK,
 * but with an empty string, so the caller can only tell the two outcomes apart by the extra's
 * value. Any exception during setup is shown as a toast and leaves the screen open.
 */
package jp.co.talvito.bcp.bcpissueweb;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Iterator;
import java.util.Set;

public class BluetoothListActivity extends Activity {
	private final String pearingNameKey = "BluetoothPareName";
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		setContentView(R.layout.bluetoothlist);
		getApplicationContext();

		try {
			Button closeButton = (Button) findViewById(R.id.btn_return);
			closeButton.setOnClickListener(new OnClickListener() {
				@Override 
				public void onClick(View v) {
					Intent intent = new Intent();
					// An empty string is sent, not a missing extra, so the caller reads "" rather
					// than null.
					intent.putExtra(PrinterSettingActivity.EXTRA_BTPRINTER, "");
					setResult(RESULT_OK, intent);
					finish();
				}
			});
			
			// getView is overridden so every row of the stock single-choice layout gets black text
			// at size 17, which setTextSize reads as scaled pixels.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_list_item_single_choice)
			{
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View view = super.getView(position, convertView, parent);
					TextView tv = (TextView) view.findViewById(android.R.id.text1);
					tv.setTextColor(Color.BLACK);
					tv.setTextSize(17);
					return view;
				}
			}
			;

			String currentPrinter = "";

			// バイスペアリング・取得
			Set<BluetoothDevice> bondDevs = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
			// With no bonded device, the activity stays open with an empty list and no listeners
			// attached.
			if (bondDevs == null || bondDevs.isEmpty()) {
				Toast.makeText(this, R.string.noPairedDev, Toast.LENGTH_LONG)
						.show();
				return;
			}

			// This may be null when the caller sent no extra, so the checks below test for null
			// and empty before comparing.
			currentPrinter = getIntent().getStringExtra("BT_PRINTER");
			// リストアイテム(ペアリングしているデバイス)を読んで、オプションリストにセット
			String deviceText;
			Iterator<BluetoothDevice> it = bondDevs.iterator();
			int selectedIndex = 0;
			int cnt = 0;
			while (it.hasNext()) {
				
				BluetoothDevice bd = it.next();
				// For example, a device named "Printer" with address "00:11:22:33:44:55" gives
				// "Printer (00:11:22:33:44:55)", and that whole string is what a click returns.
				deviceText = bd.getName() + " (" + bd.getAddress() + ")";
				adapter.add(deviceText);
				// compareTo returning 0 is the same as an exact string match. When nothing
				// matches, selectedIndex stays 0 and the first row is checked; when several rows
				// match, the last one wins.
				if (currentPrinter!=null && currentPrinter.length()!=0 && deviceText.compareTo(currentPrinter)==0)
				{
					selectedIndex = cnt; // 前回選んだプリンター名が存在すれば、cnt保持
				}
				else
				{
					if (currentPrinter!=null && currentPrinter.length()!=0)
					{
						// This takes the text between the last "(" and the last ")", so "Printer
						// (00:11:22:33:44:55)" yields "00:11:22:33:44:55" even if the name has
						// brackets in it. A saved address alone therefore still finds its row.
						String deviceAddr = deviceText.substring(deviceText.lastIndexOf("(")+1, deviceText.lastIndexOf(")"));
						if (deviceAddr.equals(currentPrinter))
							selectedIndex = cnt;
					}
				}
				cnt++;
			}
			
			// オプションリストにリストアダプタを設定し、初期状態でアイテムを選択
			ListView l = (ListView) findViewById(R.id.bluetoothlistview);
			l.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			l.setAdapter(adapter);
			l.setSelector(new PaintDrawable(Color.YELLOW));
			// This only marks the previous choice. A result is sent only by the click listener
			// below.
			l.setItemChecked(selectedIndex, true);
			// オプションリストでアイテムを選択すると呼ばれるコールバックを定義
			OnItemClickListener listener //
			= new OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, // イベント発生元
										View view, // イベント発生アイテム
										int position, // イベント発生アイテムのポジション
										long id // 行id
				) {
					ListView l = (ListView) parent;
					// The row text is returned unchanged, and the settings screen puts it into its
					// address field.
					String item = (String) l.getItemAtPosition(position);
					Intent intent = new Intent();
					intent.putExtra(PrinterSettingActivity.EXTRA_BTPRINTER, item);
					setResult(RESULT_OK, intent);
					finish();
				}
			};

			// アイテム選択のコールバックをリストアダプタに登録
			AdapterView.OnItemSelectedListener selListener //
			= new AdapterView.OnItemSelectedListener()
			{
				// A selection change, such as moving focus with keys, only moves the highlight; a
				// click returns the row.
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
										int position, long id)
				{
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent)
				{
					//何も選択されなかったときの処理
				}
			};
			l.setOnItemClickListener(listener);
			l.setOnItemSelectedListener(selListener);
		} 
		catch (Exception e) { 
			// パラメータエラー。もしくは端末に接続済BTPがありません。
			Toast.makeText(this, getString( R.string.pairedDevSelectionErr) + e.getMessage(), Toast.LENGTH_LONG).show();
			return;
		}
	}
}
