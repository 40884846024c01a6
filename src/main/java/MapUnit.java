import javax.microedition.lcdui.Canvas;

/**
 * A unit standing on the map: where its feet are on screen, its bounds and the way it faces.
 */
final class MapUnit
{
    int screenX;
    int screenY;
    // left, top, right, bottom, fixed point with 8 fraction bits
    final int[] bounds;
    // the game action (Canvas.LEFT, RIGHT, UP or DOWN) the unit faces
    int facingCode;

    MapUnit(int x, int y, int width, int height, int facing)
    {
        screenX = x;
        screenY = y;
        bounds = new int[]{ x - width / 2 << 8, y - height << 8, x + width / 2 << 8, y << 8 };
        facingCode = facing;
    }

    /** 0 for a unit facing left, 1 for any other facing. */
    static int directionOf(int facing)
    {
        return facing == Canvas.LEFT ? 0 : 1;
    }
}
