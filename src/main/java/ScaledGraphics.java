/*
 * Forwards drawing calls to a wrapped Graphics with positions and sizes shifted left by one, so
 * callers draw in half-size units, while colours pass through unchanged. The clip getters return
 * the wrapped object's values unscaled, so they come back in device pixels even though setClip
 * takes half-size units.
 */
import javax.microedition.lcdui.Graphics;

// Wraps a Graphics and doubles every coordinate and size passed to it.
public final class ScaledGraphics { 

    ScaledGraphics(Graphics g)
    {
        graphics = g;
    }

    /**
     * The two angle arguments are passed as they are; only the box is doubled.
     */
    final void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle)
    {
    	graphics.drawArc(x << 1, y << 1, width << 1, height << 1, startAngle, arcAngle);
    }

    final void drawLine(int x1, int y1, int x2, int y2)
    {
    	// The second line, drawn one pixel lower, makes horizontal lines two pixels thick; for
    	// example drawLine(3, 4, 10, 4) fills rows 8 and 9 from x 6 to x 20.
    	graphics.drawLine(x1 << 1, y1 << 1, x2 << 1, y2 << 1);
    	graphics.drawLine(x1 << 1, (y1 << 1) + 1, x2 << 1, (y2 << 1) + 1);
    }

    final void drawRect(int x, int y, int width, int height)
    {
    	graphics.drawRect(x << 1, y << 1, width << 1, height << 1);
    }

    final void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle)
    {
    	graphics.fillArc(x << 1, y << 1, width << 1, height << 1, startAngle, arcAngle);
    }

    final void fillRect(int x, int y, int width, int height)
    {
    	graphics.fillRect(x << 1, y << 1, width << 1, height << 1);
    }

    final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
    {
    	graphics.fillTriangle(x1 << 1, y1 << 1, x2 << 1, y2 << 1, x3 << 1, y3 << 1);
    }

    /**
     * A clip set with setClip(0, 0, 20, 10) reads back here as height 20, not 10.
     */
    final int getClipHeight()
    {
        return graphics.getClipHeight();
    }

    final int getClipWidth()
    {
        return graphics.getClipWidth();
    }

    final int getClipX()
    {
        return graphics.getClipX();
    }

    final int getClipY()
    {
        return graphics.getClipY();
    }

    final int getColor()
    {
        return graphics.getColor();
    }

    final void setClip(int x, int y, int width, int height)
    {
    	graphics.setClip(x << 1, y << 1, width << 1, height << 1);
    }

    final void setColor(int rgb)
    {
    	graphics.setColor(rgb);
    }

    final void setRgbColor(int red, int green, int blue)
    {
    	graphics.setColor(red, green, blue);
    }

    
    public Graphics graphics;
}
