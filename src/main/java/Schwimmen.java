/*
 * MIDlet entry point: the constructor builds the canvas on this MIDlet's display and starts the
 * tick thread. startApp and pauseApp clear and set the thread's pause flag, and exitApp ends the
 * MIDlet.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class Schwimmen extends MIDlet implements CommandListener
{  
    public SwimmenCanvas screen;
    public TickThread tickThread;
    
    public Schwimmen() {
        screen = new SwimmenCanvas(Display.getDisplay(this), this);
        tickThread = new TickThread(screen);
        tickThread.start();
    }
  
    public final void startApp() {
        screen.showDisplay();
        tickThread.unpause();
    }

    public final void destroyApp(boolean unconditional) {}

    public final void pauseApp() {
        tickThread.pause();
    }

    public final void exitApp() {
        // destroyApp is empty, so notifyDestroyed is what actually ends the MIDlet.
        destroyApp(false);
        notifyDestroyed();
    }

    public final void commandAction(Command c, Displayable d) {}
}
