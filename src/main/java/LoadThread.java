/**
 * Calls Game.loadStep on its own thread until Game.getProgress returns 100 or more; an exception
 * is printed and ends the loop.
 */
final class LoadThread extends Thread{
    public final void run(){
        try{
            while(Game.getProgress()<100){
                Game.loadStep();
            }
        }catch(Exception e){e.printStackTrace();}
    }
}
