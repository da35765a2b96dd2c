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
    final void drawArc(int i, int j, int k, int l, int i1, int j1)
    {
    	graphics.drawArc(i << 1, j << 1, k << 1, l << 1, i1, j1);
    }

    /**
     * Draws a second line one pixel lower so lines stay two pixels thick at double scale, matching
     * the other shapes.
     */
    final void drawLine(int i, int j, int k, int l)
    {
    	graphics.drawLine(i << 1, j << 1, k << 1, l << 1);
    	graphics.drawLine(i << 1, (j << 1) + 1, k << 1, (l << 1) + 1);
    }

    final void drawRect(int i, int j, int k, int l)
    {
    	graphics.drawRect(i << 1, j << 1, k << 1, l << 1);
    }

    final void fillArc(int i, int j, int k, int l, int i1, int j1)
    {
    	graphics.fillArc(i << 1, j << 1, k << 1, l << 1, i1, j1);
    }

    final void fillRect(int i, int j, int k, int l)
    {
    	graphics.fillRect(i << 1, j << 1, k << 1, l << 1);
    }

    final void fillTriangle(int i, int j, int k, int l, int i1, int j1)
    {
    	graphics.fillTriangle(i << 1, j << 1, k << 1, l << 1, i1 << 1, j1 << 1);
    }

    /**
     * Clip getters return device coordinates unscaled, so they are twice what setClip was given;
     * halve them before passing back.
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

    final void setClip(int i, int j, int k, int l)
    {
    	graphics.setClip(i << 1, j << 1, k << 1, l << 1);
    }

    /**
     * Colours are passed through unchanged; only geometry is scaled.
     */
    final void setColor(int i)
    {
    	graphics.setColor(i);
    }

    final void setRgbColor(int i, int j, int k)
    {
    	graphics.setColor(i, j, k);
    }

    
    public Graphics graphics;
}
