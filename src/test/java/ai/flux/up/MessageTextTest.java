/*
 * Checks two text helpers under Robolectric. MessageParts.parse splits a message into prose and
 * fenced code parts, and ChatMarkdown.format turns markdown lines into styled Spanned text. shape
 * flattens parts into one comparable string, and span finds a span of a given type over a
 * substring.
 */
package ai.flux.up;

import static org.junit.Assert.*;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageTextTest {
    private static String shape(List<MessageParts.Part> parts) {
        StringBuilder out = new StringBuilder();
        for (MessageParts.Part part : parts) {
            out.append(part.code ? "code[" + part.language + "]:" : "prose:").append(part.text).append('|');
        }
        return out.toString();
    }

    @Test
    public void fencesSplitProseAndCode() {
        assertEquals("prose:Вот:|code[java]:int x;|prose:Готово|",
                shape(MessageParts.parse("Вот:\n``` java \nint x;\n```\nГотово")));
        // A tilde fence opens code like backticks, and an unclosed fence runs to the end of the
        // text.
        assertEquals("prose:a|code[]:open|", shape(MessageParts.parse("a\n~~~\nopen")));
        // A closing run of five backticks still closes a three-backtick fence.
        assertEquals("code[]:x|", shape(MessageParts.parse("```\nx\n`````")));
        // A tilde fence line inside a backtick fence stays code.
        assertEquals("code[]:~~~\ny|", shape(MessageParts.parse("```\n~~~\ny\n```")));
        // Empty input gives one empty prose part, not an empty list.
        assertEquals("prose:|", shape(MessageParts.parse("")));
    }

    private static <T> T span(CharSequence text, String of, Class<T> type) {
        Spanned spanned = (Spanned) text;
        // Only the first occurrence of the substring sets the range, and only the first span
        // returned is checked.
        int at = text.toString().indexOf(of);
        T[] found = spanned.getSpans(at, at + of.length(), type);
        return found.length == 0 ? null : found[0];
    }

    @Test
    public void markdownLinesAndInlineMarks() {
        CharSequence text = ChatMarkdown.format("## Итог\n> цитата\n- пункт\n3. третий\nкод `x++` и **жирно**", 0xff00ff00);
        // Heading hashes, backticks and asterisks drop out. A quote gets a bar and two spaces, a
        // bullet becomes a dot, and a numbered item keeps its number followed by two spaces.
        assertEquals("Итог\n│  цитата\n•  пункт\n3.  третий\nкод x++ и жирно", text.toString());
        assertEquals(Typeface.BOLD, span(text, "Итог", StyleSpan.class).getStyle());
        assertEquals(1.2f, span(text, "Итог", RelativeSizeSpan.class).getSizeChange(), 0f);
        assertEquals(0xff00ff00, span(text, "цитата", ForegroundColorSpan.class).getForegroundColor());
        assertNull(span(text, "пункт", StyleSpan.class));
        assertEquals("monospace", span(text, "x++", TypefaceSpan.class).getFamily());
        assertEquals(Typeface.BOLD, span(text, "жирно", StyleSpan.class).getStyle());
    }
}
