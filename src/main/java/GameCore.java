import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * The game: loads the script and the text table, makes the sheets and the hero, and plays the
 * opening, the hero's speech bubble and then the portrait-panel conversation in dialogBox.
 */
final class GameCore
{
    static String[] script = null;
    private static Hashtable strings = new Hashtable();
    // images[sheet][sequence][frame]
    static Image[][][] images = null;
    static DialogBox dialogBox = null;
    static Progress progress = null;
    static Music sound = null;
    static int cameraY = 0;
    private static int pendingKeys = 0;
    private static int keys = 0;
    final GloftSAN2 midlet;
    final Display display;
    private TextMetrics font = null;
    private MapUnit hero = null;
    private int scene = 0;

    GameCore(GloftSAN2 m, Display d)
    {
        midlet = m;
        display = d;
    }

    final void init()
    {
        script = readLines("/script.txt");
        // Each line of the text table is an id, a space and the text.
        String[] table = readLines("/text.txt");
        for(int i = 0; i < table.length; i++) {
            int space = table[i].indexOf(' ');
            strings.put(new Integer(Integer.parseInt(table[i].substring(0, space))), table[i].substring(space + 1));
        }
        // Blank placeholder art. Sheet 8: the portraits, drawn from their top-left corner, and the
        // advance arrow (sequence 5), which blinks. Sheet 10: the panel (sequence 18), 240x76.
        images = new Image[11][][];
        images[8] = new Image[11][];
        for(int i = 0; i < 11; i++) {
            images[8][i] = new Image[]{ blank(56, 64, 0xff8c7b6a, true) };
        }
        images[8][5] = new Image[]{ blank(10, 10, 0xffffd040, false), blank(10, 10, 0, false) };
        images[10] = new Image[19][];
        images[10][18] = new Image[]{ blank(240, 76, 0xe0203050, false) };
        font = new TextMetrics();
        hero = new MapUnit(120, 200, 24, 48, Canvas.LEFT);
        progress = new Progress();
        sound = new Music("/music.mid");
        dialogBox = new DialogBox();
    }

    final void resume()
    {
        Gfx.paused = false;
    }

    /**
     * One frame: takes the keys pressed since the last frame, opens the opening's next part once
     * the box is free, and moves the dialogue.
     */
    final void update()
    {
        synchronized(GameCore.class) {
            keys = pendingKeys;
            pendingKeys = 0;
        }
        // The opening: script lines 0-1 are the hero's bubble, the rest the panel conversation.
        if(!dialogBox.ready && scene < 2) {
            if(scene == 0) {
                dialogBox.show(hero, font, false, 0, 1, 0);
            } else {
                dialogBox.show(null, font, false, 2, script.length - 1, 0);
            }
            scene++;
        }
        dialogBox.update();
    }

    final void paint(Graphics g)
    {
        g.setColor(0x305030);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xc0c0c0);
        g.fillRect(hero.bounds[0] >> 8, hero.bounds[1] >> 8, (hero.bounds[2] - hero.bounds[0]) >> 8, (hero.bounds[3] - hero.bounds[1]) >> 8);
        dialogBox.draw();
    }

    static String getString(int i)
    {
        return (String)strings.get(new Integer(i));
    }

    static void playSfx(int i)
    {
        try {
            Manager.playTone(60 + i % 24, 80, 60);
        } catch(MediaException e) {
            // a device without sound
        }
    }

    static synchronized void press(int mask)
    {
        pendingKeys |= mask;
    }

    /**
     * True once for a key in mask pressed since the last frame; the press is then used up, so the
     * two panels never both take one press.
     */
    static boolean keyPressed(int mask)
    {
        boolean pressed = (keys & mask) != 0;
        keys &= ~mask;
        return pressed;
    }

    static int clampX(int x)
    {
        return Math.max(0, Math.min(239, x >> 8));
    }

    /**
     * A placeholder frame of one colour; fromCorner pads it so that a sprite drawn centred on its
     * position shows it from there to the right and down.
     */
    private static Image blank(int w, int h, int argb, boolean fromCorner)
    {
        int[] rgb = new int[w * h * (fromCorner ? 4 : 1)];
        for(int y = 0; y < h; y++) {
            for(int x = 0; x < w; x++) {
                rgb[fromCorner ? (y + h) * w * 2 + x + w : y * w + x] = argb;
            }
        }
        return fromCorner ? Image.createRGBImage(rgb, w * 2, h * 2, true) : Image.createRGBImage(rgb, w, h, true);
    }

    private static String[] readLines(String name)
    {
        StringBuffer text = new StringBuffer();
        try {
            InputStream in = GameCore.class.getResourceAsStream(name);
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            for(int c = reader.read(); c >= 0; c = reader.read()) {
                text.append((char)c);
            }
            reader.close();
        } catch(java.io.IOException e) {
            throw new RuntimeException(name + ": " + e.getMessage());
        }
        String all = text.toString();
        Vector lines = new Vector();
        for(int start = 0; start < all.length(); ) {
            int end = all.indexOf('\n', start);
            if(end < 0) {
                end = all.length();
            }
            if(end > start) {
                lines.addElement(all.substring(start, end));
            }
            start = end + 1;
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }
}
