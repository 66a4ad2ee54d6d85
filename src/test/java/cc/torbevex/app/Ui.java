package cc.torbevex.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helpers: wait on the main looper, find and tap views by their text. */
final class Ui {
    private Ui() {}

    /** Idles the main looper until cond holds; fails after 15 s. */
    static void waitFor(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Every TextView under root whose text contains part. */
    static List<TextView> texts(View root, String part) {
        List<TextView> out = new ArrayList<>();
        collect(root, part, out);
        return out;
    }

    private static void collect(View v, String part, List<TextView> out) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(part)) out.add((TextView) v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), part, out);
        }
    }

    static boolean shows(View root, String part) { return !texts(root, part).isEmpty(); }

    /** Taps the first view showing part, or the nearest clickable parent of it. */
    static void tap(View root, String part) {
        List<TextView> hits = texts(root, part);
        if (hits.isEmpty()) throw new AssertionError("no view shows " + part);
        View v = hits.get(0);
        while (v != null && !v.hasOnClickListeners()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        if (v == null) throw new AssertionError("nothing clickable around " + part);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The EditText under root whose hint contains hint. */
    static android.widget.EditText edit(View root, String hint) {
        if (root instanceof android.widget.EditText && String.valueOf(((android.widget.EditText) root).getHint()).contains(hint))
            return (android.widget.EditText) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                android.widget.EditText e = edit(((ViewGroup) root).getChildAt(i), hint);
                if (e != null) return e;
            }
        return null;
    }
}
