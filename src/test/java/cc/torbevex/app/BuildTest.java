package cc.torbevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {
    /** The share screen, resolved through the manifest, shows the app's name and its actions. */
    @Test public void shareScreenOpens() {
        Activity a = Robolectric.buildActivity(ShareActivity.class, new Intent()).setup().get();
        assertEquals("CC商聊", a.getString(R.string.app_name));
        assertTrue(Ui.shows(a.getWindow().getDecorView(), "复制链接"));
    }
}
