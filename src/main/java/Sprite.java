import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays one sequence of a sheet (sheet[sequence][frame]) and paints its frame centred on its
 * position onto Gfx.graphics.
 */
final class Sprite
{
    static final int FRAME_MS = 200;
    private final Image[][] sheet;
    private int x;
    private int y;
    private int sequence = -1;
    private int frame = 0;
    private int loops = -1;
    private int time = 0;
    private int alpha = 255;

    Sprite(Image[][] s, int px, int py)
    {
        sheet = s;
        x = px;
        y = py;
    }

    /** Starts seq from its first frame, unless it is already playing; loops -1 plays it for ever. */
    final void setSequence(int seq, int count)
    {
        if(seq != sequence) {
            sequence = seq;
            frame = 0;
            time = 0;
        }
        loops = count;
    }

    final void setPosition(int px, int py)
    {
        x = px;
        y = py;
    }

    final void update(int ms)
    {
        int frames = sheet[sequence].length;
        for(time += ms; time >= FRAME_MS; time -= FRAME_MS) {
            if(++frame >= frames) {
                if(loops < 0 || --loops > 0) {
                    frame = 0;
                } else {
                    loops = 0;
                    frame = frames - 1;
                }
            }
        }
    }

    /**
     * Sets the opacity of the next paint only, 0 hidden to 255 opaque: the panels share their
     * sprites, so one panel's setting never carries over to the other's paint.
     */
    final void setAlpha(int a)
    {
        alpha = a;
    }

    final void paint()
    {
        Image image = sheet[sequence][frame];
        int a = alpha;
        alpha = 255;
        if(a <= 0) {
            return;
        }
        if(a < 255) {
            int w = image.getWidth();
            int h = image.getHeight();
            int[] rgb = new int[w * h];
            image.getRGB(rgb, 0, w, 0, 0, w, h);
            for(int i = 0; i < rgb.length; i++) {
                rgb[i] = ((rgb[i] >>> 24) * a / 255) << 24 | rgb[i] & 0xffffff;
            }
            image = Image.createRGBImage(rgb, w, h, true);
        }
        Gfx.graphics.drawImage(image, x, y, Graphics.HCENTER | Graphics.VCENTER);
    }
}
