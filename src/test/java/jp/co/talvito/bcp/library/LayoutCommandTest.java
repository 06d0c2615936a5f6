package jp.co.talvito.bcp.library;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/** The commands the layout figures build, and the received statuses the library keeps. */
@RunWith(RobolectricTestRunner.class)
public class LayoutCommandTest {

    private static String formatCommand(Figure figure) {
        figure.mFieldRect.top = 10000;
        TRANSBLOCK block = new TRANSBLOCK();
        block.pBlock = new byte[64];
        figure.SetFormatCommand(0, block, null, null);
        return new String(block.pBlock, 0, block.BlockSize, StandardCharsets.US_ASCII);
    }

    @Test
    public void formatCommandsWithAFiveDigitYPositionKeepTheirLastByte() {
        assertEquals("{XB00;0000,10000,S,3,00,0,0000|}", formatCommand(new PostCode(null)));
        assertEquals("{XB00;0000,10000,P,00,00,00,0,0000|}", formatCommand(new Pdf417(null)));
    }

    @Test
    public void decimalPlacesPadAShortNumberWithZeros() {
        Text text = new Text(null);
        text.iDecimal = 3;
        text.m_szIssData2 = "12";
        text.DecorateCharField();
        assertEquals("0.012", text.m_szIssData2);
    }

    @Test
    public void clonedStatusesKeepTheirReceiveStatus() {
        RecObject rec = new RecObject();
        rec.SetRecDataEx((int) BCPControl.STATUS_RECEIVED, "\u0001\u00024020000\u0003\u0004\r\n", 13);
        ArrayList<RecObject> list = new ArrayList<>();
        list.add(rec);
        StringRef status = new StringRef("");
        assertEquals(BCPControl.STATUS_RECEIVED, new ReceiveData(list).clone().getReceiveDataList().get(0).GetRecData(status));
        assertEquals("4020000", status.getStringValue());
    }
}
