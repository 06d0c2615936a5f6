/*
 * Edits the printer connection settings kept in shared preferences: a printer type, plus either a
 * Wi-Fi IP address and port or a Bluetooth printer and close wait time. iWifiBluetoothFlag holds
 * the current mode and decides which preference keys fill the two edit fields and which keys they
 * are saved to, since both modes share the same fields. changeLabel relabels those fields and
 * toggles the icons to match. onCreate loads the stored state through setOringalSetting. The
 * printer-type and Bluetooth-device pickers report back through onActivityResult, and onResume
 * then reapplies the rules that tie certain printer types to one mode. The update button validates
 * and saves, then closes; on failure it shows an alert for the current mode.
 */
package jp.co.talvito.bcp.bcpissueweb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.talvito.bcp.bcpissueweb.common.CommonDefines;
import jp.co.talvito.bcp.bcpissueweb.common.PrintData;
import jp.co.talvito.bcp.bcpissueweb.common.Util;

public class PrinterSettingActivity extends Activity
{
	public static final String CLASSNAME = "PrinterSettingActivity";
	
	public static final String EXTRA_PRINTER_TYPE = "EXTRA_PRINTER_TYPE";
	/**
	 * Request codes for startActivityForResult; onActivityResult uses them to tell which picker
	 * returned.
	 */
	public static final int REQ_RESULT_PRINTER_TYPE = 1000;
	public static final String EXTRA_BTPRINTER = "EXTRA_BTPRINTER";
	public static final int REQ_RESULT_BTPRINTER = 2000;
	
	/**
	 * These are the three values iWifiBluetoothFlag can take.
	 */
	public static final int SELECT_NONE=0;//なし
	public static final int SELECT_WIFI=1;//WI-FI
	public static final int SELECT_BLUETOOTH=2;//BLUETOOTH
	/**
	 * The current connection mode. It is set by setOringalSetting, wifiBluetoothControl and
	 * initWifiBluetoothStatus, and read by saveSetting and changeLabel.
	 */
	private int iWifiBluetoothFlag = SELECT_NONE;
	/**
	 * The printer type shown on screen. wifiBluetoothControl and initWifiBluetoothStatus copy it
	 * back into txtPrinterType, so a type persists only once it is stored here.
	 */
	private String mPrinterType = "";
	private String mBTPrinter = "";
	private ImageView imgWifi;                  //WIFI
	private TextView txtWifi;                   //WIFI
	private ImageView imgBluetooth;                  //BLUETOOTH
	private TextView txtBluetooth;                   //BLUETOOTH
	private TextView txtIpAddress;                   //IPADDRESS
	private EditText edtIpAddress;     
	private TextView txtPort;                   //PORT
	private EditText edtPort;     
	private EditText edtBTPrinter;                 // BPT
	private TextView txtPrinterType;
	private LinearLayout llPrinterType;
	private Button btnUpdate;
	private Button btnReturn;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.printer_setting);
        try
        {
            imgWifi = (ImageView) findViewById(R.id.img_wifi);
            txtWifi = (TextView) findViewById(R.id.txt_wifi);
            imgBluetooth = (ImageView) findViewById(R.id.img_bluetooth);
            txtBluetooth = (TextView) findViewById(R.id.txt_bluetooth);
            txtIpAddress = (TextView) findViewById(R.id.txt_ipaddress);
            edtIpAddress = (EditText) findViewById(R.id.edt_ipaddress);
            txtPort = (TextView) findViewById(R.id.txt_port);
            edtPort = (EditText) findViewById(R.id.edt_port);
            // This is the same edt_ipaddress view as edtIpAddress, so in Bluetooth mode the
            // address field holds the Bluetooth printer text.
            edtBTPrinter = (EditText) findViewById(R.id.edt_ipaddress);
            txtPrinterType = (TextView) findViewById(R.id.txt_printertype);
            llPrinterType = (LinearLayout) findViewById(R.id.ll_printer_header);
            // setOringalSetting needs the views found above, so it must run after them.
            setOringalSetting();  
            
            
            //Save button control.
            btnUpdate = (Button) findViewById(R.id.btn_update);
            btnUpdate.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // In SELECT_NONE mode saveSetting passes without checks, so there are alert
                    // branches only for the Wi-Fi and Bluetooth modes.
                    if (saveSetting()) {
                        finish();
                    } else if (iWifiBluetoothFlag == SELECT_WIFI) {
                        Util.showAlertDialog(PrinterSettingActivity.this, getString(R.string.invalidIpOrPortNo));
                    } else if (iWifiBluetoothFlag == SELECT_BLUETOOTH) {
                        Util.showAlertDialog(PrinterSettingActivity.this, getString(R.string.invalidValueDError)); 
                    }
                }
            });
            
            //Close button control.
            btnReturn = (Button) findViewById(R.id.btn_return);
            btnReturn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });
            
    		edtBTPrinter = (EditText) findViewById(R.id.edt_ipaddress);
    		// Outside Bluetooth mode the listener returns false, so the field edits normally. In
    		// Bluetooth mode it consumes every touch and opens the device list on ACTION_DOWN, so
    		// the field is filled from the list instead of by typing.
    		edtBTPrinter .setOnTouchListener(new View.OnTouchListener() {
    			public boolean onTouch(View v, MotionEvent e) {
    				if(iWifiBluetoothFlag != SELECT_BLUETOOTH) return false;
    				// ACTION_MASK strips the pointer-index bits, so a multi-touch down event still
    				// counts as ACTION_DOWN.
    				switch (e.getAction() & MotionEvent.ACTION_MASK)
    				{
    					case MotionEvent.ACTION_DOWN:
    					{
    						Intent intent = new Intent(PrinterSettingActivity.this, BluetoothListActivity.class);
    						// The current field text is sent so the device list can check the
    						// matching row.
    						intent.putExtra("BT_PRINTER", edtBTPrinter.getText().toString());
    						startActivityForResult(intent, REQ_RESULT_BTPRINTER);
    						break;
    					}
    				}
    				return true;
    			}
    		});
    		llPrinterType.setOnTouchListener(new View.OnTouchListener() 
    		{
    			public boolean onTouch(View v, MotionEvent e) 
    			{
    				switch (e.getAction() & MotionEvent.ACTION_MASK)
    				{
    					case MotionEvent.ACTION_DOWN:
    					{
    						Intent intent = new Intent(PrinterSettingActivity.this, PrinterTypeListActivity.class);
    						intent.putExtra("PRINTER_TYPE", txtPrinterType.getText().toString());
    						startActivityForResult(intent, REQ_RESULT_PRINTER_TYPE);
    						break;
    					}
    				}
    				return true;
    			}

    		});

    		imgWifi.setOnTouchListener(new View.OnTouchListener() 
    		{
    			public boolean onTouch(View v, MotionEvent e) 
    			{
    				switch (e.getAction() & MotionEvent.ACTION_MASK)
    				{
    					case MotionEvent.ACTION_DOWN:
    					{
    						wifiBluetoothControl(v);
    						break;
    					}
    				}
    				return true;
    			}
    		});
    		// The text labels pass the image view because wifiBluetoothControl picks the mode by
    		// comparing the view it is given with imgWifi and imgBluetooth.
    		txtWifi.setOnClickListener(new View.OnClickListener()
    		{
				@Override
				public void onClick(View v)
				{
					wifiBluetoothControl(imgWifi);
				}
	    	});

    		imgBluetooth.setOnTouchListener(new View.OnTouchListener() 
    		{
    			public boolean onTouch(View v, MotionEvent e) 
    			{
    				switch (e.getAction() & MotionEvent.ACTION_MASK)
    				{
    					case MotionEvent.ACTION_DOWN:
    					{
    						wifiBluetoothControl(v);
    						break;
    					}
    				}
    				return true;
    			}
    		});
    		txtBluetooth.setOnClickListener(new View.OnClickListener()
    		{
				@Override
				public void onClick(View v)
				{
					wifiBluetoothControl(imgBluetooth);
				}
	    	});
        }
        catch (Exception e)
        {
            Log.d(CLASSNAME, e.getMessage());
            e.printStackTrace();

        }
    }

	@Override
	public void onResume() 
	{
		super.onResume();
		// This runs again after each picker returns, because onActivityResult runs before
		// onResume, so a newly chosen printer type at once forces its mode.
		initWifiBluetoothStatus();
		
		Log.d("onResume:", "onResume end...");
	}

    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// data is null when a picker is closed with Back, and then the field keeps its old value.
    	if ((requestCode == REQ_RESULT_PRINTER_TYPE) && data != null) 
    	{
    		String printerName = data.getStringExtra(EXTRA_PRINTER_TYPE);
    		// An empty result, which is what the picker's return button sends, keeps the previous
    		// mPrinterType.
    		if (printerName != null && !printerName.equals("")) mPrinterType = printerName;
    		else if (printerName.equals("")) printerName = "";
    		// プリンタ種類を画面表示
    		txtPrinterType.setText(mPrinterType);
        	Log.d("EXTRA RESULT:", mPrinterType);
        }
    	else if ((requestCode == REQ_RESULT_BTPRINTER) && data != null) 
    	{
    		String printerName = data.getStringExtra(EXTRA_BTPRINTER);
    		if (printerName != null && !printerName.equals("")) mBTPrinter = printerName;
    		else if (printerName.equals("")) printerName = "";
    		edtBTPrinter.setText(mBTPrinter);
        	Log.d("EXTRA RESULT:", mBTPrinter);
        }
    }
	
	/**
	 * Switches the mode to match the tapped icon, then applies the printer-type rules. Tapping the
	 * mode already active returns early. A Bluetooth request with type PRINTER_LIST[4] or [5] is
	 * forced to Wi-Fi, and a Wi-Fi request with PRINTER_LIST[8] is forced to Bluetooth. For
	 * example, in Wi-Fi mode with type [4], tapping Bluetooth sets Bluetooth and then Wi-Fi again,
	 * so oldFlg equals the new value and the fields stay as they are.
	 */
	public void wifiBluetoothControl(View v) 
	{
		int oldFlg = iWifiBluetoothFlag;
		txtPrinterType.setText(mPrinterType);
		if(imgWifi == v) 
		{
			if(iWifiBluetoothFlag == SELECT_WIFI) return;
			iWifiBluetoothFlag = SELECT_WIFI;
		}
		else if (imgBluetooth == v) 
		{
			if(iWifiBluetoothFlag == SELECT_BLUETOOTH) return;
			iWifiBluetoothFlag = SELECT_BLUETOOTH;
		}
		String printerName = txtPrinterType.getText().toString();
		if(iWifiBluetoothFlag == SELECT_BLUETOOTH)
		{
			if(printerName!=null && (printerName.equals(CommonDefines.PRINTER_LIST[4]) || printerName.equals(CommonDefines.PRINTER_LIST[5])))
			{
				iWifiBluetoothFlag = SELECT_WIFI;
			}
		}
		else if(iWifiBluetoothFlag == SELECT_WIFI)
		{
			if(printerName!=null && printerName.equals(CommonDefines.PRINTER_LIST[8]))
			{
				iWifiBluetoothFlag = SELECT_BLUETOOTH;
			}
		}
		// The fields reload from preferences only when the mode really changed, which replaces any
		// unsaved text with the stored values for the new mode.
		if(oldFlg != iWifiBluetoothFlag)
		{
			if(iWifiBluetoothFlag == SELECT_WIFI)
			{
				edtIpAddress.setText(Util.getSharedPreferences(PrinterSettingActivity.this, "IP_ADDRESS"));
				edtPort.setText(Util.getSharedPreferences(PrinterSettingActivity.this, "PORT"));
			}
			else if(iWifiBluetoothFlag == SELECT_BLUETOOTH)
			{
				edtIpAddress.setText(Util.getSharedPreferences(PrinterSettingActivity.this, "BT_PRINTER"));
				edtPort.setText(Util.getSharedPreferences(PrinterSettingActivity.this, "BT_WAIT_TIME"));
			}

		}
		changeLabel();
	}
	
	/**
	 * Forces the mode from the displayed type: PRINTER_LIST[8] means Bluetooth, and [4] or [5]
	 * mean Wi-Fi. Any other type leaves the mode as it is. The fields reload only on a change, as
	 * in wifiBluetoothControl.
	 */
	public void initWifiBluetoothStatus() 
	{
		int oldFlg = iWifiBluetoothFlag;
		txtPrinterType.setText(mPrinterType);
		String printerName = txtPrinterType.getText().toString();
		if(printerName!=null && printerName.equals(CommonDefines.PRINTER_LIST[8]))
		{
			iWifiBluetoothFlag = SELECT_BLUETOOTH;
		}
		else if(printerName!=null && printerName.equals(CommonDefines.PRINTER_LIST[4]) || printerName.equals(CommonDefines.PRINTER_LIST[5]))
		{
			iWifiBluetoothFlag = SELECT_WIFI;
		}
		if(oldFlg != iWifiBluetoothFlag)
		{
			if(iWifiBluetoothFlag == SELECT_WIFI)
			{
				edtIpAddress.setText(Util.getSharedPreferences(PrinterSettingActivity.this, "IP_ADDRESS"));
				edtPort.setText(Util.getSharedPreferences(PrinterSettingActivity.this, "PORT"));
			}
			else if(iWifiBluetoothFlag == SELECT_BLUETOOTH)
			{
				edtIpAddress.setText(Util.getSharedPreferences(PrinterSettingActivity.this, "BT_PRINTER"));
				edtPort.setText(Util.getSharedPreferences(PrinterSettingActivity.this, "BT_WAIT_TIME"));
			}

		}
		changeLabel();
	}
	
	/**
	 * Wi-Fi mode needs an address accepted by Util.checkIP and a port that is either empty or a
	 * positive integer. For example, "9100" passes, while "abc" parses to nothing, leaves 0 and is
	 * rejected. Bluetooth mode needs the wait time to lie between CLOSE_WAIT_TIME_MIN and
	 * CLOSE_WAIT_TIME_MAX. Preferences are written only after the checks pass.
	 */
	protected boolean saveSetting()
	{
		if(iWifiBluetoothFlag == SELECT_WIFI)
		{
	        if (!Util.checkIP(edtIpAddress.getText().toString())) {
	            return false;
	        }
	        String port = edtPort.getText().toString();
	        if (port.length() != 0) {
	        	int iPort = 0;
	        	try { iPort = Integer.parseInt(port); } catch (Exception e) { }
	        	if (iPort <= 0) {
	        		return false;
	        	}
	        }
		}
		else if(iWifiBluetoothFlag == SELECT_BLUETOOTH)
		{
			// validate close wait time
	        String port = edtPort.getText().toString();
	        int iPort = -1;
	        // Text that does not parse as a number leaves iPort at -1, which is then checked
	        // against the same range.
	        try { iPort = Integer.parseInt(port); } catch (Exception e) { }
	        if (iPort < CommonDefines.CLOSE_WAIT_TIME_MIN || iPort > CommonDefines.CLOSE_WAIT_TIME_MAX) {
	        	return false;
	        }
		}
		// Both connection flags are written in every mode, so at most one of them is true after a
		// save.
		if(iWifiBluetoothFlag == SELECT_WIFI)
		{
            Util.setBooLeanSharedPreferences(this, "WIFI_CONNECT", true);
            Util.setBooLeanSharedPreferences(this, "BLUETOOTH_CONNECT", false);
            Util.setSharedPreferences(PrinterSettingActivity.this, "IP_ADDRESS", edtIpAddress.getText().toString());
            Util.setSharedPreferences(PrinterSettingActivity.this, "PORT", edtPort.getText().toString());
		}
		else if(iWifiBluetoothFlag == SELECT_BLUETOOTH)
		{
	        Util.setBooLeanSharedPreferences(this, "WIFI_CONNECT", false);
	        Util.setBooLeanSharedPreferences(this, "BLUETOOTH_CONNECT", true);
            // The printer text is read from edtIpAddress, the field shared with edtBTPrinter.
            Util.setSharedPreferences(PrinterSettingActivity.this, "BT_PRINTER", edtIpAddress.getText().toString());
            Util.setSharedPreferences(PrinterSettingActivity.this, "BT_WAIT_TIME", edtPort.getText().toString());
		}
		else
		{
	        Util.setBooLeanSharedPreferences(this, "WIFI_CONNECT", false);
	        Util.setBooLeanSharedPreferences(this, "BLUETOOTH_CONNECT", false);
		}
		// The printer type is saved whatever the mode, including SELECT_NONE.
		Util.setSharedPreferences(PrinterSettingActivity.this, "PRINTER_TYPE", txtPrinterType.getText().toString());
        return true;
        
	}
	
	/**
	 * Load the settings saved before this activity opened.
	 */
	protected void setOringalSetting()
	{
		// Restores the stored state into the fields and the mode. A missing BT_WAIT_TIME is first
		// set to PrintData.DEFAULT_CLOSEDELAY, so Bluetooth mode starts with a value.
		mPrinterType = Util.getSharedPreferences(this, "PRINTER_TYPE");
		txtPrinterType.setText(mPrinterType);
		iWifiBluetoothFlag = SELECT_NONE;
		Util.getSharedPreferences(PrinterSettingActivity.this, "BT_WAIT_TIME");
		if(Util.getSharedPreferences(PrinterSettingActivity.this, "BT_WAIT_TIME").isEmpty())
		{
			Util.setSharedPreferences(PrinterSettingActivity.this, "BT_WAIT_TIME", String.valueOf(PrintData.DEFAULT_CLOSEDELAY));
		}
        if (Util.getBooleanSharedPreferences(this, "WIFI_CONNECT")) {
            iWifiBluetoothFlag = SELECT_WIFI;
        }
        // This check comes second, so if both flags were stored as true, Bluetooth wins.
        if (Util.getBooleanSharedPreferences(this, "BLUETOOTH_CONNECT")) {
            iWifiBluetoothFlag = SELECT_BLUETOOTH;
        }
        mBTPrinter = Util.getSharedPreferences(PrinterSettingActivity.this, "BT_PRINTER");
		if(iWifiBluetoothFlag == SELECT_WIFI)
		{
			edtIpAddress.setText(Util.getSharedPreferences(PrinterSettingActivity.this, "IP_ADDRESS"));
			edtPort.setText(Util.getSharedPreferences(PrinterSettingActivity.this, "PORT"));
		}
		else if(iWifiBluetoothFlag == SELECT_BLUETOOTH)
		{
			edtIpAddress.setText(Util.getSharedPreferences(PrinterSettingActivity.this, "BT_PRINTER"));
			edtPort.setText(Util.getSharedPreferences(PrinterSettingActivity.this, "BT_WAIT_TIME"));
		}
		else 
		{
			edtIpAddress.setText("");
			edtPort.setText("");
		}
		changeLabel();
	}
	/**
	 * Sets the two field labels and the icon and text colours for the mode. SELECT_NONE uses the
	 * Wi-Fi labels with both icons off.
	 */
	protected void changeLabel()
	{
		if(iWifiBluetoothFlag==SELECT_WIFI)
		{
			txtIpAddress.setText(getText(R.string.ipAddr));
			txtPort.setText(getText(R.string.portNo));
			imgWifi.setImageResource(R.drawable.wifi_on);
			txtWifi.setTextColor(getResources().getColor(R.color.onColor, getTheme()));
			imgBluetooth.setImageResource(R.drawable.bluetooth_off);
			txtBluetooth.setTextColor(getResources().getColor(R.color.offColor, getTheme()));
		}
		else if(iWifiBluetoothFlag==SELECT_BLUETOOTH)
		{
			txtIpAddress.setText(getText(R.string.bluetoothConn));
			txtPort.setText(getText(R.string.bluetoothCloseWaitTime));
			imgWifi.setImageResource(R.drawable.wifi_off);
			txtWifi.setTextColor(getResources().getColor(R.color.offColor, getTheme()));
			imgBluetooth.setImageResource(R.drawable.bluetooth_on);
			txtBluetooth.setTextColor(getResources().getColor(R.color.onColor, getTheme()));
		}
		else
		{
			txtIpAddress.setText(getText(R.string.ipAddr));
			txtPort.setText(getText(R.string.portNo));
			imgWifi.setImageResource(R.drawable.wifi_off);
			txtWifi.setTextColor(getResources().getColor(R.color.offColor, getTheme()));
			imgBluetooth.setImageResource(R.drawable.bluetooth_off);
			txtBluetooth.setTextColor(getResources().getColor(R.color.offColor, getTheme()));
		}
	}
}
