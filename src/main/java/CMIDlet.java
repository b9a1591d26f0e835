/*
 * MIDlet entry point: startApp creates one Game on first start, reuses it on later starts and
 * makes it the current display; destroyApp shuts Game down and drops the reference.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet
{
    public static Game game;
    public static CMIDlet instance;

    public CMIDlet()
    {
        instance = this;
    }

    public void startApp()
    {
        if(game == null)
            game = new Game();
        Display.getDisplay(instance).setCurrent(game);
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
        Game.shutdown();
        game = null;
    }
}
