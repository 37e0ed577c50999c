/*
 * Splits message text into alternating prose and fenced code parts, line by line. A fence opens
 * with three or more backticks or tildes, which may be followed by a language tag, and closes on a
 * line made only of the same character that is at least as long as the opener. An unclosed fence
 * still yields a code part.
 */
package ai.flux.up;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MessageParts {
    /**
     * Allows up to three leading spaces, then at least three backticks or at least three tildes,
     * then an optional info string that contains neither character.
     */
    private static final Pattern OPEN_FENCE = Pattern.compile("^ {0,3}(`{3,}|~{3,})[ \t]*([^`~]*)$");

    static List<Part> parse(String text) {
        ArrayList<Part> parts = new ArrayList<>();
        ArrayList<String> current = new ArrayList<>();
        String fence = null;
        String language = "";
        // The -1 limit keeps trailing empty lines, so "a\n" yields the lines "a" and "".
        for (String line : text.split("\\r?\\n", -1)) {
            Matcher open = OPEN_FENCE.matcher(line);
            // Fence markers are recognized only outside a fence. Inside one, a line like "```js"
            // is treated as code text.
            if (fence == null && open.matches()) {
                add(parts, current, false, "");
                fence = open.group(1);
                language = open.group(2).trim();
            } else if (fence != null && closes(line, fence)) {
                add(parts, current, true, language);
                fence = null;
                language = "";
            } else {
                current.add(line);
            }
        }
        // Flushes the remainder, marking it as code when a fence was left open at the end.
        add(parts, current, fence != null, language);
        if (parts.isEmpty()) parts.add(new Part(false, "", ""));
        return parts;
    }

    private static boolean closes(String line, String fence) {
        String clean = line.trim();
        // With an opener of "````", a closing line of "```" is too short and stays inside the
        // code. A line of "~~~~" fails too, because every character must match the opener's first
        // character.
        if (clean.length() < fence.length()) return false;
        for (int index = 0; index < clean.length(); index += 1) {
            if (clean.charAt(index) != fence.charAt(0)) return false;
        }
        return true;
    }

    private static void add(List<Part> target, List<String> lines, boolean code, String language) {
        // Empty prose runs are dropped, but an empty code block is kept as a code part with empty
        // text.
        if (lines.isEmpty() && !code) return;
        StringBuilder text = new StringBuilder();
        for (int index = 0; index < lines.size(); index += 1) {
            if (index > 0) text.append('\n');
            text.append(lines.get(index));
        }
        target.add(new Part(code, language, text.toString()));
        lines.clear();
    }

    static final class Part {
        final boolean code;
        final String language;
        final String text;

        Part(boolean code, String language, String text) {
            this.code = code;
            this.language = language;
            this.text = text;
        }
    }
}
