package cc.torbevex.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Detects URLs in text and makes them tappable, asking for confirmation before opening a browser.
 */
public final class LinkText {
    private LinkText() {}

    // Must begin with a scheme, "www." or a domain label that is not preceded by a letter, digit,
    // '@', '.', '_' or '-' (so e-mail addresses and handles don't match); the tail excludes
    // whitespace, CJK characters and CJK punctuation so a trailing "。" or "，" is never swallowed.
    private static final String TAIL = "[^\\s\\u4e00-\\u9fff，。、！？；：（）「」《》\"“”]+";
    private static final Pattern URL = Pattern.compile(
            "(?<![A-Za-z0-9@._-])(?:"
                    + "(?:https?://|www\\.)" + TAIL                                    // http(s)://... or www....
                    + "|(?:[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?\\.)+"          // domain.tld[:port][/path]
                    + "(?:com|cn|net|org|io|me|app|cc|co|tv|xyz|top|vip|shop|club|live|link|pro|dev|ai|info|site|online|store|cloud|tech|work|fun|space|website|press|host|asia|hk|tw|mo|us|uk|jp|kr|sg|de|ru|biz|name|mobi)"
                    + "(?::\\d{1,5})?(?:/" + TAIL + ")?"
                    + ")",
            Pattern.CASE_INSENSITIVE);

    /** True if `text` contains a URL. */
    public static boolean has(String text) {
        return text != null && !text.isEmpty() && URL.matcher(text).find();
    }

    /**
     * Turns every URL (without trailing punctuation) into a colored, underlined ClickableSpan and
     * installs a LinkMovementMethod with a transparent highlight. Returns false, leaving the view
     * untouched, if there is no URL.
     */
    public static boolean bind(final TextView tv, String text, boolean dark) {
        if (tv == null || text == null || text.isEmpty()) return false;
        Matcher m = URL.matcher(text);
        // With no URL the view's text is not set, so the caller must set it.
        if (!m.find()) return false;
        final int linkColor = Color.parseColor(dark ? "#0B3D91" : "#1A7DFF");
        SpannableString sp = new SpannableString(text);
        // The find() above consumed the first match. reset starts over so that match gets a span
        // too.
        m.reset();
        while (m.find()) {
            final int s = m.start();
            int e = m.end();
            while (e > s && ".,;:!?)]}'\"".indexOf(text.charAt(e - 1)) >= 0) e--;
            // Skips matches made only of punctuation.
            if (e <= s) continue;
            String raw = text.substring(s, e);
            final String target = raw.startsWith("http") ? raw : "http://" + raw;
            sp.setSpan(new ClickableSpan() {
                // The context is read at tap time.
                @Override public void onClick(View w) { ask(tv.getContext(), target); }
                @Override public void updateDrawState(TextPaint ds) { ds.setColor(linkColor); ds.setUnderlineText(true); }
            }, s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        tv.setText(sp);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight keeps a tap from tinting the link background.
        tv.setHighlightColor(android.graphics.Color.TRANSPARENT);
        return true;
    }

    /** Asks for confirmation, then opens `url` in a browser. */
    public static void ask(final Context ctx, final String url) {
        if (ctx == null || url == null || url.isEmpty()) return;
        // show() can throw for a context without a window. Then no dialog appears.
        try {
            new AlertDialog.Builder(ctx)
                    .setTitle("是否前往浏览器打开这个链接？")
                    .setMessage("是否访问此链接？\n\n" + url)
                    .setPositiveButton("打开", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) {
                            try {
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                // NEW_TASK lets a non-Activity context start the browser.
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // A missing browser throws, and the error is swallowed.
                                ctx.startActivity(i);
                            } catch (Throwable ignored) {}
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
        } catch (Throwable ignored) {}
    }

    /** The first URL in `text` with trailing punctuation trimmed; a URL not starting with "http"
     *  gets "http://" prepended. Empty if there is none. */
    public static String first(String text) {
        if (text == null || text.isEmpty()) return "";
        Matcher m = URL.matcher(text);
        if (!m.find()) return "";
        String raw = m.group();
        int e = raw.length();
        while (e > 0 && ".,;:!?)]}'\"".indexOf(raw.charAt(e - 1)) >= 0) e--;
        String url = raw.substring(0, e);
        return url.startsWith("http") ? url : "http://" + url;
    }
}
