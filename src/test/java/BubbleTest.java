/*
 * Drives a DialogBox directly, frame by frame, with the game's own loop paused, and checks the
 * bubble's placement, paging and closing, how its width follows its text, and how TextMetrics.wrap
 * breaks text. Each frame moves the box and then repaints the background before drawing, so a
 * pixel the box no longer covers reads back as 0x305030.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;

public class BubbleTest
{
    private Image image;

    @Before
    public void startPaused() throws Exception
    {
        Host.startPaused();
        image = Image.createImage(240, 320);
    }

    private void frames(DialogBox box, int count)
    {
        for(int i = 0; i < count; i++) {
            box.update();
            Gfx.graphics = image.getGraphics();
            Gfx.graphics.setColor(0x305030);
            Gfx.graphics.fillRect(0, 0, 240, 320);
            box.draw();
        }
    }

    @Test
    public void bubbleOpensPagesThroughItsLinesAndCloses() throws Exception
    {
        TextMetrics font = new TextMetrics();
        DialogBox box = new DialogBox();
        box.show(new MapUnit(60, 200, 24, 48, Canvas.LEFT), font, false, 0, 1, 0);
        // Two lines a page, 30 ticks a page, once the bubble has opened 20 pixels a frame.
        int pages = 0;
        for(int line = 0; line <= 1; line++) {
            // Entry 0 of wrap is the line count, and a page holds two lines, so (n + 1) / 2 rounds
            // up: 3 lines make 2 pages.
            pages += (font.wrap(GameCore.script[line], DialogBox.boxWidth - 12, 0)[0] + 1) / 2;
        }
        assertTrue(pages >= 3);
        // Frames to open at 20 pixels a frame, rounded up: a 220-wide box takes (220 + 19) / 20 =
        // 11.
        int open = (DialogBox.boxWidth + 19) / 20;
        frames(box, open + 1);
        // The bubble sits over the unit's head, inside the screen's left edge.
        assertEquals(0xffffff, Host.pixel(image, 3, 122));
        frames(box, 1);
        assertEquals("the tail ends over the unit's centre", 0, Host.pixel(image, 62, 147));
        // With open + 2 frames already run, this stops 4 frames short of open + 30 a page, so the
        // box is still up.
        frames(box, 30 * pages - 6);
        assertTrue("still on the last page", box.ready);
        // The total becomes 30 a page plus twice the opening frames plus 3, time for the bubble to
        // close as it opened.
        frames(box, 5 + open + 2);
        assertFalse("closed", box.ready);
        assertEquals(0x305030, Host.pixel(image, 3, 122));
    }

    @Test
    public void bubbleWidthFollowsItsTextUpTo220() throws Exception
    {
        TextMetrics font = new TextMetrics();
        MapUnit unit = new MapUnit(120, 200, 24, 48, Canvas.LEFT);
        new DialogBox().show(unit, font, true, 291, 291, 0);
        font.setText(GameCore.getString(291));
        assertEquals(TextMetrics.getWidth() + 12, DialogBox.boxWidth);
        new DialogBox().show(unit, font, false, 0, 0, 0);
        assertEquals(220, DialogBox.boxWidth);
    }

    @Test
    public void wrapCountsLinesBreaksLongWordsAndSkipsThePrefix() throws Exception
    {
        TextMetrics font = new TextMetrics();
        assertArrayEquals(new short[]{ 1, 0, 2 }, font.wrap("Hi", 100, 0));
        // The backslash-digit prefix is skipped: the one line starts at index 2.
        assertArrayEquals(new short[]{ 1, 2, 4 }, font.wrap("\\1Hi", 100, 0));
        font.setText("\\1Hi");
        int prefixed = TextMetrics.getWidth();
        font.setText("Hi");
        assertEquals(TextMetrics.getWidth(), prefixed);

        String text = "one two three four five six seven eight nine ten";
        short[] lines = font.wrap(text, 60, 0);
        assertTrue(lines[0] > 2);
        for(int k = 0; k < lines[0]; k++) {
            String line = text.substring(lines[k + 1], lines[k + 2]).trim();
            font.setText(line);
            assertTrue(line, TextMetrics.getWidth() <= 60);
            // A line is either followed by a space in the text or ends it, so each break fell at a
            // space.
            assertTrue("breaks at a space: " + line, text.indexOf(line + " ") >= 0 || text.endsWith(line));
        }

        String word = "Overwhelmingly";
        // No space fits in 20 pixels, so the word is cut inside; the last entry is its end, 14.
        lines = font.wrap(word, 20, 0);
        assertTrue(lines[0] > 1);
        assertEquals(word.length(), lines[lines[0] + 1]);
        for(int k = 0; k < lines[0]; k++) {
            assertTrue(lines[k + 2] > lines[k + 1]);
        }
    }
}
