/**
 * On its own thread, asks the platform through the running MIDlet to open a fixed web address and
 * logs it; with false, Game shutdown and KeyInput reset follow only if the request did not throw,
 * with true they follow regardless.
 */
final class UrlLauncher extends Thread {
    private final boolean alwaysShutdown;
    UrlLauncher(boolean c){alwaysShutdown=c;}
    public final void run(){
        try{
            String url = "http://games.example/gamecms/go/jpgd";
            CMIDlet.instance.platformRequest(url);
            System.out.println(">>..URL:"+url);
            if(!alwaysShutdown){
                Game.shutdown();
                KeyInput.reset();
            }
        }catch(Exception e){}
        if(alwaysShutdown){
            Game.shutdown();
            KeyInput.reset();
        }
    }
}
