/*
 * Checks the host's lifecycle calls through Gfx.frameDelta: set to -1, it changes only when a
 * frame runs, so it shows that pause stops frames, startApp restarts them and destroyApp ends the
 * loop.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LifecycleTest
{
    @Test
    public void pauseStopsTheGameResumeRestartsItExitEndsTheLoop() throws Exception
    {
        Host.start();
        Host.midlet().pauseApp();
        // Lets a frame already under way finish before the marker is set.
        Thread.sleep(100);
        Gfx.frameDelta = -1;
        Thread.sleep(300);
        assertEquals("no frame while paused", -1, Gfx.frameDelta);
        Host.midlet().startApp();
        for(int i = 0; i < 40 && Gfx.frameDelta < 0; i++) {
            Thread.sleep(50);
        }
        assertTrue("frames run again", Gfx.frameDelta > 0);
        Host.midlet().destroyApp(true);
        Thread.sleep(100);
        Gfx.frameDelta = -1;
        Thread.sleep(300);
        assertEquals("no frame after exit", -1, Gfx.frameDelta);
    }
}
