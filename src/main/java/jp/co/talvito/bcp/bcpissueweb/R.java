package jp.co.talvito.bcp.bcpissueweb;

public final class R {
    public static final class drawable {
        public static final int bluetooth_off = 0x7f030000;
        public static final int bluetooth_on = 0x7f030001;
        public static final int border_edittext = 0x7f030002;
        public static final int border_edittext2 = 0x7f030003;
        public static final int button_bg_grad = 0x7f030004;
        public static final int header_bg_grad = 0x7f030005;
        public static final int ic_launcher_background = 0x7f030006;
        public static final int ic_launcher_foreground = 0x7f030007;
        public static final int printer = 0x7f030008;
        public static final int refresh = 0x7f030009;
        public static final int testprint = 0x7f03000a;
        public static final int wifi_off = 0x7f03000b;
        public static final int wifi_on = 0x7f03000c;
    }

    public static final class layout {
        public static final int activity_main = 0x7f050000;
        public static final int bluetoothlist = 0x7f050001;
        public static final int printer_setting = 0x7f050002;
        public static final int printer_type_list = 0x7f050003;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f070000;
        public static final int ic_launcher_round = 0x7f070001;
    }

    public static final class string {
        public static final int NotSetIpAddrOrPortno = 0x7f080000;
        public static final int Ok = 0x7f080001;
        public static final int alert_AppExit = 0x7f080002;
        public static final int app_name = 0x7f080003;
        public static final int bluetoothCloseWaitTime = 0x7f080004;
        public static final int bluetoothConn = 0x7f080005;
        public static final int bluetoothError = 0x7f080006;
        public static final int commDisconn = 0x7f080007;
        public static final int confirm_TurnOnBT = 0x7f080008;
        public static final int confirm_TurnOnWIFI = 0x7f080009;
        public static final int copyPrinterConfigFile = 0x7f08000a;
        public static final int deviceNotAvailable = 0x7f08000b;
        public static final int dialogCancel = 0x7f08000c;
        public static final int interfaceConnError = 0x7f08000d;
        public static final int invalidIpOrPortNo = 0x7f08000e;
        public static final int invalidSsidOrMacOrBDError = 0x7f08000f;
        public static final int invalidValueDError = 0x7f080010;
        public static final int ipAddr = 0x7f080011;
        public static final int macAddrSelection = 0x7f080012;
        public static final int menu_settings = 0x7f080013;
        public static final int msg_Cancel = 0x7f080014;
        public static final int msg_ConnectToSSID = 0x7f080015;
        public static final int msg_DoesNotSupport = 0x7f080016;
        public static final int msg_FailedIninterfaceConn = 0x7f080017;
        public static final int msg_InterfaceChoice = 0x7f080018;
        public static final int msg_NoPaireddevice = 0x7f080019;
        public static final int msg_Success = 0x7f08001a;
        public static final int msg_TagReadTimeOut = 0x7f08001b;
        public static final int msg_connBtDevice = 0x7f08001c;
        public static final int nfcNotSupported = 0x7f08001d;
        public static final int noPairedDev = 0x7f08001e;
        public static final int notPrinterConnSetting = 0x7f08001f;
        public static final int pairedBlutoothDev = 0x7f080020;
        public static final int pairedDevSelectionErr = 0x7f080021;
        public static final int portNo = 0x7f080022;
        public static final int printer = 0x7f080023;
        public static final int printerConnInfoInvalidErr = 0x7f080024;
        public static final int printerConnSetting = 0x7f080025;
        public static final int printerModel = 0x7f080026;
        public static final int printerModelSelecErr = 0x7f080027;
        public static final int processCancelError = 0x7f080028;
        public static final int processingDialog = 0x7f080029;
        public static final int readtagError = 0x7f08002a;
        public static final int ret = 0x7f08002b;
        public static final int selectPrinterModel = 0x7f08002c;
        public static final int status = 0x7f08002d;
        public static final int statusReception = 0x7f08002e;
        public static final int statusUpdate = 0x7f08002f;
        public static final int testPrintAcquisitionErr = 0x7f080030;
        public static final int testPrinting = 0x7f080031;
        public static final int update = 0x7f080032;
        public static final int wifiError = 0x7f080033;
        public static final int wlanConn = 0x7f080034;
        public static final int writeTargetData = 0x7f080035;
    }

    public static final class style {
        public static final int AppBaseTheme = 0x7f090000;
        public static final int AppTheme = 0x7f090001;
    }

    public static final class menu {
        public static final int activity_main = 0x7f060000;
    }

    public static final class id {
        public static final int bluetoothlistview = 0x7f040000;
        public static final int btn_break_connect = 0x7f040001;
        public static final int btn_printer_setting = 0x7f040002;
        public static final int btn_return = 0x7f040003;
        public static final int btn_status_upd = 0x7f040004;
        public static final int btn_testprint = 0x7f040005;
        public static final int btn_update = 0x7f040006;
        public static final int dmy_1 = 0x7f040007;
        public static final int dmy_2 = 0x7f040008;
        public static final int edt_ipaddress = 0x7f040009;
        public static final int edt_port = 0x7f04000a;
        public static final int edt_status = 0x7f04000b;
        public static final int ib_print_status = 0x7f04000c;
        public static final int ib_printer_setting = 0x7f04000d;
        public static final int ib_test_print = 0x7f04000e;
        public static final int img_bluetooth = 0x7f04000f;
        public static final int img_wifi = 0x7f040010;
        public static final int lbl_return = 0x7f040011;
        public static final int linearlayout_listview = 0x7f040012;
        public static final int ll_printer_header = 0x7f040013;
        public static final int menu_settings = 0x7f040014;
        public static final int printertypelistview = 0x7f040015;
        public static final int txt_bluetooth = 0x7f040016;
        public static final int txt_ipaddress = 0x7f040017;
        public static final int txt_port = 0x7f040018;
        public static final int txt_print_status = 0x7f040019;
        public static final int txt_printer_setting = 0x7f04001a;
        public static final int txt_printer_setting1 = 0x7f04001b;
        public static final int txt_printertype = 0x7f04001c;
        public static final int txt_status = 0x7f04001d;
        public static final int txt_test_print = 0x7f04001e;
        public static final int txt_title = 0x7f04001f;
        public static final int txt_wifi = 0x7f040020;
        public static final int view_dummy = 0x7f040021;
        public static final int view_dummy2 = 0x7f040022;
    }

    public static final class dimen {
        public static final int btn_text_size = 0x7f020000;
        public static final int fotter_text_size = 0x7f020001;
        public static final int lbl_btn_text_size = 0x7f020002;
        public static final int printer_title_text_size = 0x7f020003;
        public static final int setting_text_size = 0x7f020004;
        public static final int status_text_size = 0x7f020005;
        public static final int title_text_size = 0x7f020006;
    }

    public static final class color {
        public static final int borderColor = 0x7f010000;
        public static final int buttonBackColor = 0x7f010001;
        public static final int colorAccent = 0x7f010002;
        public static final int colorPrimary = 0x7f010003;
        public static final int colorPrimaryDark = 0x7f010004;
        public static final int halfTransparent = 0x7f010005;
        public static final int mainBackColor = 0x7f010006;
        public static final int offColor = 0x7f010007;
        public static final int onColor = 0x7f010008;
        public static final int textColor = 0x7f010009;
        public static final int transparent = 0x7f01000a;
    }
}
