/*
 * Test helper that walks a view tree depth-first, each parent before its children, and turns each
 * view into a label. An EditText gives its hint plus its text, a TextView gives its text, and any
 * other view gives its content description. texts joins the non-null labels one per line, and find
 * returns the first view whose label contains a text. waitFor polls a condition while draining the
 * main looper.
 */
package ai.flux.up;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Reads a screen as a person would: its texts, hints and control labels. */
final class Screen {
    private Screen() {}

    static List<View> views(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                views(((ViewGroup) view).getChildAt(index), out);
            }
        }
        return out;
    }

    static String label(View view) {
        // EditText extends TextView, so it must be tested first or its hint would never be read.
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            // An empty field shows only its hint; a null hint is printed as the word null by
            // string concatenation.
            return field.getHint() + (field.getText().length() == 0 ? "" : ": " + field.getText());
        }
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        return view.getContentDescription() == null ? null : view.getContentDescription().toString();
    }

    static String texts(View root) {
        StringBuilder out = new StringBuilder();
        for (View view : views(root, new ArrayList<>())) {
            String label = label(view);
            if (label != null) out.append(label).append('\n');
        }
        return out.toString();
    }

    /** The first view whose label contains the text, or null. */
    static View find(View root, String text) {
        for (View view : views(root, new ArrayList<>())) {
            String label = label(view);
            if (label != null && label.contains(text)) return view;
        }
        return null;
    }

    /** Idles the main looper while worker threads run, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 tries with 20 ms sleeps, so roughly ten seconds plus idling time before it
        // fails.
        for (int tries = 0; tries < 500; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
