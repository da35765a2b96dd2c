/*
 * MIDlet entry point: startApp loads the packs if absent, gets the display and, on the first call
 * only, creates, shows and starts the canvas thread; later calls just show it again. destroyApp
 * drops the pack data, cleans up any canvas, then notifies the platform.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftMBRC extends MIDlet
{
	
    public GloftMBRC()
    {
        System.gc();
        instance = this;
    }

    public final void startApp()
    {
    	DeviceControl.setLights(0, 50);
        if(GameCanvas.packs == null) GameCanvas.loadPacks();
        if(display == null) display = Display.getDisplay(this);
        // Creating the canvas only once keeps a resumed MIDlet from starting a second game thread.
        if(canvas == null)
        {
            canvas = new GameCanvas();
            display.setCurrent(canvas);
            new Thread(canvas).start();
        }
        else display.setCurrent(canvas);
    }

    public final void pauseApp()
    {
    }

    public final void destroyApp(boolean unconditional)
    {
    	for(int i = 0; i < GameCanvas.packs.length; i++)
    		GameCanvas.packs[i] = null;
        GameCanvas.packData = null;
        if(canvas != null)
        {
            GameCanvas.cleanup(true);
            canvas = null;
        }
        notifyDestroyed();
    }

    public static GloftMBRC instance;
    public static GameCanvas canvas = null;
    public static Display display = null;

}
