/*
 * Feeds NfcReadTag.isValidInputData a map of tag keys to values, then checks both the verdict and
 * the normalised copy kept in getTagData. The helper clears that copy before each call, because
 * one tag object is reused for every check.
 */
package jp.co.talvito.bcp.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

/** The checks a tag's entries must pass before the app sets up a connection from them. */
@RunWith(RobolectricTestRunner.class)
public class NfcReadTagTest {
    private final NfcReadTag tag = new NfcReadTag(RuntimeEnvironment.getApplication());

    /**
     * Arguments alternate key and value; an odd count throws when the last key has no value.
     */
    private boolean valid(String... keyValues) {
        HashMap<String, String> raw = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            raw.put(keyValues[i], keyValues[i + 1]);
        }
        tag.getTagData().clear();
        return tag.isValidInputData(raw);
    }

    @Test
    public void addressesGetColonsAndSsidsNeedTheirForm() {
        // Bare 12-digit hex MAC and BD addresses are stored with a colon after every two digits,
        // while the SSID is stored as given.
        assertTrue(valid("SSID://", "@PRINTER00001", "MAC://", "a0b1c2d3e4f5", "BD://", "001122334455"));
        assertEquals("a0:b1:c2:d3:e4:f5", tag.getTagData().get("MAC://"));
        assertEquals("00:11:22:33:44:55", tag.getTagData().get("BD://"));
        assertEquals("@PRINTER00001", tag.getTagData().get("SSID://"));

        // Rejected inputs: an address that already has colons, 10 digits, non-hex digits, an SSID
        // without the leading @, one that is too short, and an empty map.
        assertFalse(valid("MAC://", "00:11:22:33:44:55"));
        assertFalse(valid("BD://", "0011223344"));
        assertFalse(valid("MAC://", "0011223344GG"));
        assertFalse(valid("SSID://", "PRINTER000012"));
        assertFalse(valid("SSID://", "@PRINTER"));
        assertFalse(valid());
    }
}
