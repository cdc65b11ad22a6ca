import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the program: creates Game, shows it full screen and starts its thread. Pausing and
 * leaving save the data slots.
 */
public final class GameMidlet extends MIDlet
{
    protected final void startApp()
    {
        if (Game.midlet == null) {
            Game.midlet = this;
            Game game = new Game();
            Display.getDisplay(this).setCurrent(game);
            new Thread(game).start();
        }
    }

    protected final void pauseApp()
    {
        ResourceTable.syncData();
    }

    protected final void destroyApp(boolean unconditional)
    {
        ResourceTable.syncData();
    }
}
