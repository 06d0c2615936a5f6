/*
 * Lists every entry of CommonDefines.PRINTER_LIST as a single-choice list, checks the entry equal
 * to the "PRINTER_TYPE" extra, and returns the tapped entry in EXTRA_PRINTER_TYPE. The return
 * button also gives RESULT_OK, but with an empty string, which PrinterSettingActivity treats as
 * keeping the previous type. Any exception during setup is shown as a toast.
 */
package jp.co.talvito.bcp.bcpissueweb;

import android.app.Activity;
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

import jp.co.talvito.bcp.bcpissueweb.common.CommonDefines;

public class PrinterTypeListActivity extends Activity {
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		setContentView(R.layout.printer_type_list);
		String[] defPrinter = CommonDefines.PRINTER_LIST;
		
		try 
        { 
			Button closeButton = (Button) findViewById(R.id.btn_return);
			closeButton.setOnClickListener(new OnClickListener() {
				@Override 
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra(PrinterSettingActivity.EXTRA_PRINTER_TYPE, "");
					setResult(RESULT_OK, intent);
					finish();
				}
			});
			
            // Rows are forced to black text; unlike the Bluetooth list, the size is left at the
            // layout default.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_list_item_single_choice)
            {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView tv = (TextView) view.findViewById(android.R.id.text1);
                    tv.setTextColor(Color.BLACK);
                    return view;
                }
            }
            ;
        	
            String currentPrinter = "";

            currentPrinter = getIntent().getStringExtra("PRINTER_TYPE");
            // プリンタ種類リストを読んで、オプションリストにセット
            int selectedIndex = 0;
            int cnt = 0;
            // cnt always equals i here. When the extra is, for example, exactly PRINTER_LIST[2],
            // row 2 is checked. With no match or no extra, row 0 is checked.
            for (int i=0; i < defPrinter.length; i++) {
				adapter.add(defPrinter[i]);
				if (currentPrinter!=null && currentPrinter.length()!=0 && defPrinter[i].compareTo(currentPrinter)==0)
					selectedIndex = cnt; // 前回選んだプリンタリスト名が存在すれば、cnt保持
				cnt++;
			}
			
            // オプションリストにリストアダプタを設定し、初期状態でアイテムを選択
			ListView l = (ListView) findViewById(R.id.printertypelistview);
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
											) 
					{
						ListView l = (ListView) parent;
						// The returned text is exactly a PRINTER_LIST entry, so the equals checks
						// against PRINTER_LIST[4], [5] and [8] in PrinterSettingActivity can match
						// it.
						String item = (String) l.getItemAtPosition(position);
						Intent intent = new Intent();
						intent.putExtra(PrinterSettingActivity.EXTRA_PRINTER_TYPE, item);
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
			Toast.makeText(this, getString(R.string.printerModelSelecErr) + e.getMessage(), Toast.LENGTH_LONG).show();
			return;
		}
	}
}
