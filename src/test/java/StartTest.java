/*
 * Checks the launch, that the screen is a full 240x320 Gfx and the opening dialogue opens by
 * itself, and that a pause and resume keeps the same game and screen. It also checks the advance
 * keys: 0x4020 is bit 5, which key 5 sets as 1 << 5, plus bit 14, fire's 0x4000.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import org.junit.Test;

public class StartTest
{
    @Test
    public void startShowsTheScreenAndOpensTheDialogueWithOneGame() throws Exception
    {
        GloftSAN2 midlet = Host.start();
        Canvas screen = (Canvas)Display.getDisplay(midlet).getCurrent();
        assertTrue(screen instanceof Gfx);
        assertEquals(240, screen.getWidth());
        assertEquals(320, screen.getHeight());
        for(int i = 0; i < 40 && !GameCore.dialogBox.ready; i++) {
            Thread.sleep(50);
        }
        assertTrue("the opening dialogue is open", GameCore.dialogBox.ready);
        GameCore game = GloftSAN2.game;
        Host.midlet().pauseApp();
        Host.midlet().startApp();
        assertSame(game, GloftSAN2.game);
        assertSame(screen, Display.getDisplay(midlet).getCurrent());
    }

    @Test
    public void fiveAndFireBothAnswerTheAdvanceMask() throws Exception
    {
        Host.start();
        // Stops the loop so that its own update cannot take the press before the test does.
        Host.midlet().pauseApp();
        Canvas screen = (Canvas)Display.getDisplay(GloftSAN2.instance).getCurrent();
        int[] keys = { Canvas.KEY_NUM5, screen.getKeyCode(Canvas.FIRE) };
        for(int i = 0; i < keys.length; i++) {
            Host.press(keys[i]);
            // Moves the pending press into this frame's keys.
            GloftSAN2.game.update();
            assertTrue(GameCore.keyPressed(0x4020));
            // The first call clears the bits it matched.
            assertFalse("a press is taken once", GameCore.keyPressed(0x4020));
        }
        // The next frame replaces the keys with the pending ones, now none.
        GloftSAN2.game.update();
        assertFalse("no press, no key", GameCore.keyPressed(0x4020));
    }
}
