/*
 * Runs the whole game with its loop paused, frame by frame through Host.frame, and checks the
 * portrait-panel conversation: which panel is lit or dimmed, which portrait shows, when a panel
 * slides out, the music, and timed lines. Panels and portraits are read from single pixels of the
 * drawn frame.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;

public class PanelTest
{
    private static final int NONE = 0;
    private static final int DIM = 1;
    private static final int LIT = 2;
    private static String[] shippedScript;
    private Image image;

    @Before
    public void startPaused() throws Exception
    {
        Host.startPaused();
        // Each test starts from the shipped script, which some replace, and with no music.
        if(shippedScript == null) {
            shippedScript = GameCore.script;
        }
        GameCore.script = shippedScript;
        GameCore.sound.stop();
        image = Image.createImage(240, 320);
    }

    /** Runs the game up to count frames while the dialogue is open; once it closes the opening would go on. */
    private void frames(int count)
    {
        // Stops as soon as the box closes, because the next update would start the opening's next
        // part.
        for(int i = 0; i < count && GameCore.dialogBox.ready; i++) {
            Host.frame(image);
        }
    }

    private void press() throws InterruptedException
    {
        Host.press(Canvas.KEY_NUM5);
        // A press, then 12 frames for the panels to settle.
        frames(12);
    }

    /** The top (0) or bottom (1) panel: not there, dimmed or lit. */
    private int panel(int which)
    {
        // A point near the right edge inside the top panel (y 70) or the bottom one (y 290).
        int rgb = Host.pixel(image, 235, which == 0 ? 70 : 290);
        if(rgb == 0x305030) {
            return NONE;
        }
        // The background's blue is 0x30; a panel pixel lit above that level counts as lit, at or
        // below it as dimmed.
        return (rgb & 0xff) > 0x30 ? LIT : DIM;
    }

    private boolean portrait(int which)
    {
        // The portraits' placeholder colour, at a point inside the top or the bottom portrait.
        return Host.pixel(image, 30, which == 0 ? 30 : 250) == 0x8c7b6a;
    }

    @Test
    public void keysMoveTheConversationThroughBothPanelsAndCloseIt() throws Exception
    {
        GameCore.dialogBox.show(null, new TextMetrics(), false, 2, 8, 0);
        assertTrue("music", GameCore.sound.playing);
        frames(12);
        assertEquals(LIT, panel(0));
        assertEquals(NONE, panel(1));
        frames(12);
        assertEquals("waits for a key", NONE, panel(1));
        press();
        press();
        // line 4 has position 1: the second panel opens and the first is dimmed
        assertEquals(DIM, panel(0));
        assertEquals(LIT, panel(1));
        assertFalse(portrait(0));
        assertTrue(portrait(1));
        press();
        press();
        // line 6 has position 0: control comes back to the first panel
        assertEquals(LIT, panel(0));
        assertEquals(DIM, panel(1));
        assertTrue(portrait(0));
        press();
        // line 7, a new speaker in the second panel
        assertEquals(DIM, panel(0));
        assertEquals(LIT, panel(1));
        press();
        assertEquals(LIT, panel(0));
        assertTrue(GameCore.dialogBox.ready);
        press();
        assertFalse("the last line closes both", GameCore.dialogBox.ready);
        assertFalse("music stops", GameCore.sound.playing);
    }

    @Test
    public void timedPanelsMoveOnByThemselvesWithoutMusic() throws Exception
    {
        GameCore.dialogBox.show(null, new TextMetrics(), false, 2, 3, 10);
        assertFalse(GameCore.sound.playing);
        frames(20);
        assertTrue(GameCore.dialogBox.ready);
        frames(40);
        assertFalse(GameCore.dialogBox.ready);
    }

    @Test
    public void onlyANewSpeakerSlidesThePanelOutAndBackIn() throws Exception
    {
        // In these lines the first digit after # picks the panel and the second the speaker, as
        // the assertions below rely on.
        GameCore.script = new String[]{ "#00One.", "#00Two.", "#01Three." };
        GameCore.dialogBox.show(null, new TextMetrics(), false, 0, 2, 0);
        frames(12);
        boolean[] slidOut = new boolean[2];
        for(int step = 0; step < 2; step++) {
            Host.press(Canvas.KEY_NUM5);
            // Checked every frame, since a slide out and back in lasts only a few frames.
            for(int i = 0; i < 12; i++) {
                frames(1);
                slidOut[step] |= panel(0) == NONE;
            }
            assertEquals(LIT, panel(0));
        }
        assertFalse("same speaker", slidOut[0]);
        assertTrue("new speaker", slidOut[1]);
    }

    @Test
    public void theSecondPanelHandsBackToTheSameSpeakerWithoutASlide() throws Exception
    {
        GameCore.script = new String[]{ "#00One.", "#12Two.", "#00Three." };
        GameCore.dialogBox.show(null, new TextMetrics(), false, 0, 2, 0);
        frames(12);
        press();
        assertEquals(LIT, panel(1));
        Host.press(Canvas.KEY_NUM5);
        for(int i = 0; i < 12; i++) {
            frames(1);
            assertNotEquals("the first panel's speaker is '0' too", NONE, panel(0));
        }
        assertEquals(LIT, panel(0));
    }
}
