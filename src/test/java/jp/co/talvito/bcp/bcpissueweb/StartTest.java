/*
 * Starts MainActivity and checks that its status field is an EditText and that startup has copied
 * ErrMsg1.ini and resource.xml into the app's data directory.
 */
package jp.co.talvito.bcp.bcpissueweb;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startOpensScreenAndCopiesAssets() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.edt_status));
        assertTrue(activity.findViewById(R.id.edt_status) instanceof EditText);
        File dir = new File(Environment.getDataDirectory().getPath() + "/data/" + activity.getPackageName());
        assertTrue(new File(dir, "ErrMsg1.ini").exists());
        assertTrue(new File(dir, "resource.xml").exists());
    }
}
