import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Shows the game's screen on the MIDlet's display and starts its loop.
 */
final class Launcher
{
    static void launch(MIDlet midlet, GameCore game, int width, int height)
    {
        Gfx screen = new Gfx(game, width, height);
        Display.getDisplay(midlet).setCurrent(screen);
        new Thread(screen).start();
    }
}
