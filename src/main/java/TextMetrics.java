import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Measures, wraps and draws text in the game's font. A text may begin with a backslash and a
 * digit ("\0", "\1"), which is neither measured nor drawn.
 */
final class TextMetrics
{
    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static int width = 0;
    private int color = 0;

    final void setText(String text)
    {
        width = font.stringWidth(text.substring(prefix(text, 0)));
    }

    static int getWidth()
    {
        return width;
    }

    static int getHeight()
    {
        return font.getHeight();
    }

    /** 1: dark text, for the bubble and the speaker's name; 0: light text, for the panel. */
    final void setStyle(int style)
    {
        color = style == 1 ? 0x000000 : 0xffffff;
    }

    /**
     * Breaks text from index start into lines no wider than w, at spaces where it can. Entry 0 is
     * the number of lines n, entries 1 to n where each line starts, entry n + 1 the text's end.
     */
    final short[] wrap(String text, int w, int start)
    {
        int end = text.length();
        short[] starts = new short[end + 2];
        int n = 0;
        int i = start + prefix(text, start);
        while(i < end) {
            starts[++n] = (short)i;
            int j = i + 1;
            int space = -1;
            while(j < end && font.substringWidth(text, i, j + 1 - i) <= w) {
                if(text.charAt(j) == ' ') {
                    space = j;
                }
                j++;
            }
            if(j < end && text.charAt(j) != ' ' && space > i) {
                j = space;
            }
            for(i = j; i < end && text.charAt(i) == ' '; i++) {
            }
        }
        starts[0] = (short)n;
        starts[n + 1] = (short)end;
        short[] out = new short[n + 2];
        System.arraycopy(starts, 0, out, 0, n + 2);
        return out;
    }

    /** Draws lineCount lines of the wrapped text from firstLine, the block placed at the anchor. */
    final void drawText(Graphics g, String text, short[] wraps, int x, int y, int firstLine, int lineCount, int anchor)
    {
        int last = Math.min(wraps[0], firstLine + lineCount);
        int h = getHeight();
        if((anchor & Graphics.VCENTER) != 0) {
            y -= (last - firstLine) * h / 2;
        } else if((anchor & Graphics.BOTTOM) != 0) {
            y -= (last - firstLine) * h;
        }
        g.setFont(font);
        g.setColor(color);
        for(int k = firstLine; k < last; k++) {
            g.drawString(text.substring(wraps[k + 1], wraps[k + 2]).trim(), x, y + (k - firstLine) * h, anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT) | Graphics.TOP);
        }
    }

    final void drawString(Graphics g, String text, int x, int y, int anchor)
    {
        g.setFont(font);
        g.setColor(color);
        g.drawString(text.substring(prefix(text, 0)), x, y, anchor);
    }

    private static int prefix(String text, int i)
    {
        return text.length() > i + 1 && text.charAt(i) == '\\' && Character.isDigit(text.charAt(i + 1)) ? 2 : 0;
    }
}
