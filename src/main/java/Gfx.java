import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's full-screen Canvas and its loop, and the drawing calls that DialogBox makes on the
 * Graphics of the frame being drawn.
 */
final class Gfx extends Canvas implements Runnable
{
    static Graphics graphics = null;
    static int frameDelta = 0;
    static volatile boolean paused = false;
    private static volatile boolean running = false;
    private static int barColor = 0;
    private final GameCore game;
    private final int width;
    private final int height;

    Gfx(GameCore g, int w, int h)
    {
        game = g;
        width = w;
        height = h;
        setFullScreenMode(true);
        running = true;
    }

    public final void run()
    {
        long last = System.currentTimeMillis();
        while(running) {
            long now = System.currentTimeMillis();
            if(!paused) {
                frameDelta = (int)(now - last);
                game.update();
                repaint();
                serviceRepaints();
            }
            last = now;
            try {
                Thread.sleep(Math.max(1, 50 - (System.currentTimeMillis() - now)));
            } catch(InterruptedException e) {
                return;
            }
        }
    }

    protected final void paint(Graphics g)
    {
        // The game draws a screen of width x height from the top-left corner.
        g.setClip(0, 0, width, height);
        graphics = g;
        game.paint(g);
    }

    protected final void keyPressed(int keyCode)
    {
        // The number keys set bits 0-9, fire sets bit 14.
        int mask = keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 ? 1 << (keyCode - KEY_NUM0) : 0;
        if(getGameAction(keyCode) == FIRE) {
            mask |= 0x4000;
        }
        GameCore.press(mask);
    }

    static void pause()
    {
        paused = true;
    }

    static void shutdown()
    {
        running = false;
    }

    /** -1 sets white, for the bubble's fill; 0 sets black, for its outline. */
    static void setMode(int color)
    {
        graphics.setColor(color);
    }

    static void fill(int x, int y, int w, int h, int arcW, int arcH)
    {
        graphics.fillRoundRect(x, y, w, h, arcW, arcH);
    }

    static void drawFrame(int x, int y, int w, int h, int arcW, int arcH)
    {
        graphics.drawRoundRect(x, y, w, h, arcW, arcH);
    }

    static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
    {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    static void drawLine(int x1, int y1, int x2, int y2)
    {
        graphics.drawLine(x1, y1, x2, y2);
    }

    static void setColorArgb(int argb)
    {
        barColor = argb;
    }

    /** A bar in the colour of setColorArgb, blended over what is drawn. */
    static void fillBar(Graphics g, int x, int y, int w, int h)
    {
        int[] rgb = new int[w * h];
        for(int i = 0; i < rgb.length; i++) {
            rgb[i] = barColor;
        }
        // An image rather than drawRGB: the emulator's drawRGB neither blends nor clips.
        g.drawImage(Image.createRGBImage(rgb, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** The higher of the two tops, kept on the screen. */
    static int screenY(int overFeet, int overHead)
    {
        return Math.max(0, Math.min(overFeet, overHead));
    }
}
