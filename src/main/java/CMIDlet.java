import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet
{
    public static Game gameScreen;
    public static CMIDlet instance;

    public CMIDlet()
    {
        instance = this;
    }

    public void startApp()
    {
        if(gameScreen == null)
            gameScreen = new Game();
        Display.getDisplay(instance).setCurrent(gameScreen);
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
        Game.shutdown();
        gameScreen = null;
    }
}
