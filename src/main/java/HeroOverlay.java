/*
 * An Actor that always reports itself alive and that, when painted, draws its current sprite frame
 * at the hero's position relative to the camera. setAction records the previous action in
 * savedState, resets stateTimer and maps the new action to a frame through lookupTable. update
 * only times out flag 16.
 */
import javax.microedition.lcdui.Graphics;

public final class HeroOverlay extends Actor {
    /**
     * One row per action index, so attrs[3] must be 0 to 2.
     */
    private static short[][] lookupTable = {
        {0},
        {1},
        {2}
    };

    public final void init() {}

    public final void onAction() {
        System.out.println(this.attrs[3]);
        // Use action index to look up and set the corresponding frame
        this.setFrameIndex(lookupTable[this.attrs[3]][0]);
    }

    public final boolean isAlive() {
        return true;
    }

    public final byte[][] getFrames() {
        return null;
    }

    public final boolean update() {
        if (this.hasFlag(16)) {
            ++this.stateTimer;
            // Flag 16 is cleared on the tick when the counter reaches 41.
            if (this.stateTimer > 40) {
                this.clearFlag(16);
            }
        }
        return false;
    }

    public final void setAction(short newAction) {
        this.savedState = this.attrs[3];
        this.attrs[3] = newAction;
        this.stateTimer = 0;
        this.onAction();
    }

    public final void paint(Graphics graphics, int x, int y) {
        SpriteSet spriteSet = this.getSpriteSet();
        // The x and y arguments are ignored; the position comes from Game.hero and the camera.
        int screenX = Game.hero.attrs[8] - Game.cameraX;
        int screenY = Game.hero.attrs[9] - Game.cameraY;
        if (spriteSet == null) {
            return;
        }
        if (this.hasTerrainFlag(4)) {
            spriteSet.paintWithFrames(graphics, this.attrs[7], this.animFrame[0], screenX, screenY, this.attrs[16] == 1, null);
        } else {
            spriteSet.paintParts(graphics, this.attrs[7], this.animFrame[0], screenX, screenY, this.attrs[16] == 1);
        }
    }
}
