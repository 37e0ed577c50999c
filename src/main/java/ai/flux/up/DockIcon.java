/*
 * Draws one of a fixed set of line-art glyphs, chosen by kind, on a 24-by-24 coordinate grid that
 * is stretched to the view's size. All shapes use the single stroke paint set up in the
 * constructor, and an unknown kind falls back to three small dots.
 */
package ai.flux.up;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

final class DockIcon extends View {
    /**
     * One stroke-only paint shared by every shape. Its color is fixed at construction.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused across draws. It is rewound before each frame so segments from an earlier frame are
     * not drawn again.
     */
    private final Path path = new Path();
    private final String kind;

    DockIcon(Context context, String kind, int color) {
        super(context);
        this.kind = kind;
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.7f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // The glyph is excluded from accessibility services, so whatever view hosts it has to
        // supply any spoken label.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The save at this point and the restore at the end keep the scale from leaking into
        // drawing that happens after onDraw returns.
        canvas.save();
        // Maps the 24-unit design grid onto the real view size. The scale also applies to the 1.7
        // stroke width, so a 48-pixel view scales by 2 and gets lines about 3.4 pixels wide.
        canvas.scale(getWidth() / 24f, getHeight() / 24f);
        path.rewind();
        // kind must not be null, because a switch on a null String throws NullPointerException.
        switch (kind) {
            case "menu":
                // Two horizontal strokes, with the lower one ending at x=15 so it is shorter.
                canvas.drawLine(3, 8, 21, 8, paint);
                canvas.drawLine(3, 15, 15, 15, paint);
                break;
            case "chat":
                // A closed outline: a rectangle whose bottom-left corner is replaced by a tail
                // dropping to (4, 20).
                path.moveTo(4, 5);
                path.lineTo(20, 5);
                path.lineTo(20, 16);
                path.lineTo(10, 16);
                path.lineTo(4, 20);
                path.close();
                canvas.drawPath(path, paint);
                break;
            case "code":
                // Three separate subpaths: a left chevron, a right chevron and a slanted stroke
                // between them.
                path.moveTo(8, 6);
                path.lineTo(3, 12);
                path.lineTo(8, 18);
                path.moveTo(16, 6);
                path.lineTo(21, 12);
                path.lineTo(16, 18);
                path.moveTo(14, 4);
                path.lineTo(10, 20);
                canvas.drawPath(path, paint);
                break;
            case "images":
                // A rounded frame with a zigzag line across its lower part and a small circle near
                // the top-right.
                canvas.drawRoundRect(3, 4, 21, 20, 2, 2, paint);
                path.moveTo(4, 17);
                path.lineTo(10, 11);
                path.lineTo(15, 16);
                path.lineTo(18, 13);
                path.lineTo(21, 16);
                canvas.drawPath(path, paint);
                canvas.drawCircle(16, 8.5f, 1.2f, paint);
                break;
            case "list":
                // The loop runs for y = 6, 12 and 18. Each row gets a long line plus a one-unit
                // stroke on the left, which the round cap turns into a dot.
                for (int y = 6; y <= 18; y += 6) {
                    canvas.drawLine(9, y, 20, y, paint);
                    canvas.drawLine(4, y, 5, y, paint);
                }
                break;
            case "idea":
                // A closed bulb outline built from three cubic curves, plus a separate short line
                // at y=21 below it.
                path.moveTo(9, 18);
                path.lineTo(9, 16);
                path.cubicTo(9, 14, 6, 13, 6, 9);
                path.cubicTo(6, 2, 18, 2, 18, 9);
                path.cubicTo(18, 13, 15, 14, 15, 16);
                path.lineTo(15, 18);
                path.close();
                canvas.drawPath(path, paint);
                canvas.drawLine(10, 21, 14, 21, paint);
                break;
            case "workspace":
                path.moveTo(3, 6);
                path.lineTo(10, 6);
                path.lineTo(12, 9);
                path.lineTo(21, 9);
                path.lineTo(21, 20);
                path.lineTo(3, 20);
                path.close();
                canvas.drawPath(path, paint);
                break;
            case "profile":
                canvas.drawCircle(12, 7.5f, 3.2f, paint);
                // The sweep from 180 to 360 degrees draws only the upper half of the oval, which
                // ends at y=20 inside the grid. The oval itself reaches y=26.
                canvas.drawArc(5, 14, 19, 26, 180, 180, false, paint);
                break;
            case "file":
                path.moveTo(7, 13);
                path.lineTo(14, 6);
                // An open path with two cubic turns that folds back on itself. It is drawn without
                // closing.
                path.cubicTo(17, 3, 22, 7, 19, 10);
                path.lineTo(10, 19);
                path.cubicTo(6, 23, 1, 18, 5, 14);
                path.lineTo(13, 6);
                canvas.drawPath(path, paint);
                break;
            case "copy":
                canvas.drawRoundRect(8, 8, 20, 21, 2, 2, paint);
                // An L-shaped open path behind the rounded rectangle, offset up and to the left.
                path.moveTo(5, 16);
                path.lineTo(4, 16);
                path.lineTo(4, 4);
                path.lineTo(16, 4);
                path.lineTo(16, 5);
                canvas.drawPath(path, paint);
                break;
            case "refresh":
                // The arc starts at 22 degrees and sweeps 305, leaving a 55-degree gap. The corner
                // mark at the top-right sits beside that gap.
                canvas.drawArc(4, 4, 20, 20, 22, 305, false, paint);
                path.moveTo(20, 4);
                path.lineTo(20, 8);
                path.lineTo(16, 8);
                canvas.drawPath(path, paint);
                break;
            case "share":
                // A vertical shaft with an arrowhead at the top, above an open box whose top edge
                // is left out between x=6 and x=18.
                path.moveTo(12, 15);
                path.lineTo(12, 3);
                path.moveTo(8, 7);
                path.lineTo(12, 3);
                path.lineTo(16, 7);
                path.moveTo(6, 12);
                path.lineTo(4, 12);
                path.lineTo(4, 21);
                path.lineTo(20, 21);
                path.lineTo(20, 12);
                path.lineTo(18, 12);
                canvas.drawPath(path, paint);
                break;
            case "send":
                // An upward arrow: a shaft from y=18 to y=6 and a head meeting at (12, 6).
                canvas.drawLine(12, 18, 12, 6, paint);
                path.moveTo(6, 12);
                path.lineTo(12, 6);
                path.lineTo(18, 12);
                canvas.drawPath(path, paint);
                break;
            case "close":
                canvas.drawLine(6, 6, 18, 18, paint);
                canvas.drawLine(18, 6, 6, 18, paint);
                break;
            case "plus":
                canvas.drawLine(12, 5, 12, 19, paint);
                canvas.drawLine(5, 12, 19, 12, paint);
                break;
            case "new":
                path.moveTo(11, 4);
                path.lineTo(5, 4);
                path.lineTo(5, 20);
                path.lineTo(20, 20);
                path.lineTo(20, 13);
                canvas.drawPath(path, paint);
                // The path is rewound between the two shapes so the second drawPath does not draw
                // the first outline again.
                path.rewind();
                path.moveTo(10, 14);
                path.lineTo(11, 10);
                path.lineTo(18, 3);
                path.lineTo(21, 6);
                path.lineTo(14, 13);
                path.close();
                canvas.drawPath(path, paint);
                break;
            case "edit":
                // A closed slanted outline from the bottom-left tip up to the top-right.
                path.moveTo(4, 20);
                path.lineTo(5, 15);
                path.lineTo(17, 3);
                path.lineTo(21, 7);
                path.lineTo(9, 19);
                path.close();
                canvas.drawPath(path, paint);
                break;
            default:
                // The loop runs for x = 5, 12 and 19, which gives three small circles for any
                // unlisted kind.
                for (int x = 5; x <= 19; x += 7) canvas.drawCircle(x, 12, 0.8f, paint);
                break;
        }
        canvas.restore();
    }
}
