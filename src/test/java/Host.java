import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game as the host does, in MicroEmulator without a window, and gives the tests the
 * host's hands on it: its lifecycle calls, its keys, and a frame drawn by the game.
 */
final class Host
{
    static GloftSAN2 start() throws InterruptedException
    {
        if(GloftSAN2.instance == null) {
            Headless.main(new String[]{ "--resizableDevice", "240", "320", "--appclassloader", "system", "GloftSAN2" });
        }
        // The host shows the screen a moment after startApp.
        for(int i = 0; i < 100 && Display.getDisplay(GloftSAN2.instance).getCurrent() == null; i++) {
            Thread.sleep(50);
        }
        return GloftSAN2.instance;
    }

    /** Starts the game and pauses its loop, so that the test moves it frame by frame. */
    static void startPaused() throws InterruptedException
    {
        start();
        midlet().pauseApp();
        Thread.sleep(100);
    }

    static MIDletAccess midlet()
    {
        return MIDletBridge.getMIDletAccess(GloftSAN2.instance);
    }

    /** Presses a key and waits until the host's event thread, which delivers it, has done so. */
    static void press(int keyCode) throws InterruptedException
    {
        midlet().getDisplayAccess().keyPressed(keyCode);
        CountDownLatch delivered = new CountDownLatch(1);
        Display.getDisplay(GloftSAN2.instance).callSerially(delivered::countDown);
        delivered.await(5, TimeUnit.SECONDS);
    }

    /** One frame of the stopped game, driven by the test: moves it, then draws it into image. */
    static void frame(Image image)
    {
        GloftSAN2.game.update();
        Gfx.graphics = image.getGraphics();
        GloftSAN2.game.paint(Gfx.graphics);
    }

    static int pixel(Image image, int x, int y)
    {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }
}
