/*
 * Turns a small Markdown subset into styled Android text, line by line, keeping the line breaks.
 * BLOCK recognizes headings, quotes, bullets and numbered items, whose markers are replaced or
 * kept, and INLINE finds code and bold runs inside each line. Spans then cover the rewritten text.
 */
package ai.flux.up;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ChatMarkdown {
    /**
     * The marker is 1 to 6 hashes, >, -, +, * or up to nine digits followed by . or ), and it must
     * be followed by a space or tab.
     */
    private static final Pattern BLOCK =
            Pattern.compile("^(#{1,6}|>|[-+*]|[0-9]{1,9}[.)])[ \t]+(.*)$");
    /**
     * Backtick runs become monospace, and ** or __ runs become bold; runs cannot nest or span
     * lines.
     */
    private static final Pattern INLINE = Pattern.compile(
            "`([^`\\n]+)`|\\*\\*([^*\\n]+)\\*\\*|__([^_\\n]+)__");

    private ChatMarkdown() {
    }

    static CharSequence format(String source, int quoteColor) {
        SpannableStringBuilder output = new SpannableStringBuilder();
        // The limit of -1 keeps trailing empty lines so blank lines at the end survive.
        String[] lines = source.split("\\r?\\n", -1);
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                output.append('\n');
            }
            Matcher block = BLOCK.matcher(lines[i]);
            if (!block.matches()) {
                inline(lines[i], output);
                continue;
            }

            String marker = block.group(1);
            int start = output.length();
            if (marker.equals(">")) {
                output.append("│  ");
            } else if (marker.length() == 1 && "-+*".contains(marker)) {
                output.append("•  ");
            } else if (Character.isDigit(marker.charAt(0))) {
                // Numbers stay as written, so "2) x" becomes "2)  x".
                output.append(marker).append("  ");
            }
            inline(block.group(2), output);
            // Only a heading can add nothing, such as "# " with no text; it then gets no spans.
            if (start == output.length()) {
                continue;
            }
            if (marker.startsWith("#")) {
                span(output, new StyleSpan(Typeface.BOLD), start);
                // One or two hashes scale the line to 1.2x, three to six to 1.08x, and the whole
                // line is bold.
                span(output, new RelativeSizeSpan(
                        marker.length() < 3 ? 1.2f : 1.08f), start);
            } else if (marker.equals(">")) {
                span(output, new ForegroundColorSpan(quoteColor), start);
            }
        }
        return output;
    }

    private static void inline(String source, SpannableStringBuilder output) {
        Matcher match = INLINE.matcher(source);
        int copied = 0;
        while (match.find()) {
            // Text between matches is copied unchanged, so unmatched delimiters stay literal.
            output.append(source, copied, match.start());
            int start = output.length();
            if (match.group(1) != null) {
                output.append(match.group(1));
                span(output, new TypefaceSpan("monospace"), start);
            } else {
                int group = match.group(2) != null ? 2 : 3;
                output.append(match.group(group));
                span(output, new StyleSpan(Typeface.BOLD), start);
            }
            copied = match.end();
        }
        output.append(source, copied, source.length());
    }

    private static void span(SpannableStringBuilder output, Object span,
                             int start) {
        // Exclusive on both ends, so text appended later is not pulled into the span.
        output.setSpan(span, start, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
