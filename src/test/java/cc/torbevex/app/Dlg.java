package cc.torbevex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import java.util.List;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Test helpers for the app's AlertDialogs (menus, pickers, confirmations) and long presses. */
final class Dlg {
    private Dlg() {}

    /** The newest showing AlertDialog whose title, message or items contain part, or null. */
    static AlertDialog find(String part) {
        List<Dialog> all = ShadowDialog.getShownDialogs();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (!(all.get(i) instanceof AlertDialog) || !all.get(i).isShowing()) continue;
            AlertDialog d = (AlertDialog) all.get(i);
            ShadowAlertDialog s = shadowOf(d);
            if (String.valueOf(s.getTitle()).contains(part) || String.valueOf(s.getMessage()).contains(part)) return d;
            CharSequence[] items = d.getListView() == null ? null : s.getItems();
            if (items != null) for (CharSequence it : items) if (String.valueOf(it).contains(part)) return d;
            if (s.getView() != null && Ui.shows(s.getView(), part)) return d;
        }
        return null;
    }

    static AlertDialog get(String part) {
        AlertDialog d = find(part);
        if (d == null) throw new AssertionError("no dialog shows " + part);
        return d;
    }

    /** Taps the list item containing item in the newest dialog that offers it. */
    static void choose(String item) {
        AlertDialog d = get(item);
        CharSequence[] items = shadowOf(d).getItems();
        for (int i = 0; i < items.length; i++)
            if (String.valueOf(items[i]).contains(item)) {
                shadowOf(d).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        throw new AssertionError("no item " + item);
    }

    /** Types into the dialog's own view's first text field. */
    static void type(AlertDialog d, String text) { type(shadowOf(d).getView(), text); }

    /** Types into the first text field under root (its watchers run), then runs what that posted. */
    static void type(View root, String text) {
        EditText e = field(root);
        if (e == null) throw new AssertionError("no text field");
        e.setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static EditText field(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = field(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }

    /** Presses a dialog button (AlertDialog.BUTTON_POSITIVE, ...). */
    static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The positive button of the newest dialog showing part. */
    static void ok(String part) { press(get(part), AlertDialog.BUTTON_POSITIVE); }

    /** Taps the view whose whole text is button inside the smallest block around the first view showing row. */
    static void tapIn(View root, String row, String button) {
        List<android.widget.TextView> hits = Ui.texts(root, row);
        if (hits.isEmpty()) throw new AssertionError("no view shows " + row);
        for (View v = hits.get(0); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
            for (android.widget.TextView t : Ui.texts(v, button))
                if (t.getText().toString().equals(button)) { Ui.tap(t, button); return; }
        throw new AssertionError("no " + button + " around " + row);
    }

    /** The block that holds the first view showing text (its parent: a row's text column or the row). */
    static View rowOf(View root, String text) {
        List<android.widget.TextView> hits = Ui.texts(root, text);
        if (hits.isEmpty()) throw new AssertionError("no view shows " + text);
        return (View) hits.get(0).getParent();
    }

    /** Taps the icon button (an ImageView drawn from the drawable res, or its clickable parent). */
    static void tapIcon(View root, int res) {
        View v = icon(root, res);
        if (v == null) throw new AssertionError("no icon " + res);
        while (v != null && !v.hasOnClickListeners()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        if (v == null) throw new AssertionError("nothing clickable around icon " + res);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View icon(View v, int res) {
        if (v instanceof android.widget.ImageView && ((android.widget.ImageView) v).getDrawable() != null
                && shadowOf(((android.widget.ImageView) v).getDrawable()).getCreatedFromResId() == res) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = icon(((ViewGroup) v).getChildAt(i), res);
                if (hit != null) return hit;
            }
        return null;
    }

    /** Taps the first view showing exactly text that is clickable itself or through a parent. */
    static void tapExact(View root, String text) {
        for (android.widget.TextView t : Ui.texts(root, text)) {
            if (!t.getText().toString().equals(text)) continue;
            View v = t;
            while (v != null && !v.hasOnClickListeners()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
            if (v == null) continue;
            v.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            return;
        }
        throw new AssertionError("nothing clickable shows exactly " + text);
    }

    /** Flips the switch that sits with the label (the nearest Switch in a parent of the label's view). */
    static void toggle(View root, String label) {
        List<android.widget.TextView> hits = Ui.texts(root, label);
        if (hits.isEmpty()) throw new AssertionError("no view shows " + label);
        for (View v = hits.get(0); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            android.widget.Switch s = switchIn(v);
            if (s != null) { s.performClick(); shadowOf(Looper.getMainLooper()).idle(); return; }
        }
        throw new AssertionError("no switch with " + label);
    }

    private static android.widget.Switch switchIn(View v) {
        if (v instanceof android.widget.Switch) return (android.widget.Switch) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                android.widget.Switch s = switchIn(((ViewGroup) v).getChildAt(i));
                if (s != null) return s;
            }
        return null;
    }

    /** How many views under root show exactly text. */
    static int exact(View root, String text) {
        int n = 0;
        for (android.widget.TextView t : Ui.texts(root, text)) if (t.getText().toString().equals(text)) n++;
        return n;
    }

    /** Long-presses the first view showing part, or the nearest long-clickable parent of it. */
    static void longTap(View root, String part) {
        List<android.widget.TextView> hits = Ui.texts(root, part);
        if (hits.isEmpty()) throw new AssertionError("no view shows " + part);
        View v = hits.get(0);
        while (v != null && !v.isLongClickable()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        if (v == null) throw new AssertionError("nothing long-clickable around " + part);
        v.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
