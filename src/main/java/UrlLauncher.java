import javax.microedition.midlet.MIDlet;

final class UrlLauncher extends Thread {
    private final boolean cleanupOnly;
    UrlLauncher(boolean c){cleanupOnly=c;}
    public final void run(){
        try{
            Object o=null;
            String url = "http://games.example/gamecms/go/jpgd";
            ((MIDlet)CMIDlet.instance).platformRequest(url);String what=">>..URL:";
            System.out.println(what+url);
            if(!cleanupOnly){
                Game.shutdown();
                KeyInput.reset();
            }
        }catch(Exception e){}
        if(cleanupOnly){
            Game.shutdown();
            KeyInput.reset();
        }
    }
}
