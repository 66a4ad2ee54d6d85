/*
 * Checks that each control on the chat settings screen writes the Prefs value that the rest of the
 * app reads.
 */
package cc.torbevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatPrefsActivityTest {
    /** 聊天设置 (opened as SettingsActivity opens it) stores each choice where the chat screen and message list read it. */
    @Test public void choicesAreStoredInPrefs() {
        Activity a = Robolectric.buildActivity(ChatPrefsActivity.class, new Intent()).setup().get();
        View root = a.getWindow().getDecorView();
        // The font size starts at 16, and one tap of 更大 reads back 19.5.
        assertEquals(16f, Prefs.chatFontSize(a), 0f);
        Ui.tap(root, "更大");
        assertEquals(19.5f, Prefs.chatFontSize(a), 0f);
        Ui.tap(root, "回车键发送消息");
        // Enter-to-send reads true after one tap, so it starts off; the three switches after it
        // read false after one tap, so they start on.
        assertTrue(Prefs.enterSend(a));
        Ui.tap(root, "正在输入");
        assertFalse(Prefs.typing(a));
        Ui.tap(root, "消息列表显示内容");
        assertFalse(Prefs.msgPreview(a));
        Ui.tap(root, "自动下载图片");
        assertFalse(Prefs.autoDownloadImage(a));
    }
}
