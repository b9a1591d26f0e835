/**
 * Turns key bitmasks into per-poll state. poll reads the next key state, takes the keys newly
 * pressed since the previous poll, and treats a repeat of the same new press within six polls as a
 * double tap. poll reads keyBits while queueHead is zero and otherwise reads keyQueue at
 * queueHead, advancing it with wraparound at six. keyToMask turns key codes into the bits that
 * isHeld and wasJustPressed test.
 */
public final class KeyInput {
    private static int currentKeys = 0;
    private static int pressedNow = 0;
    private static int doubleTapKeys = 0;
    private static int pendingKeys = 0;
    private static int frameCount = 0;
    public static int keyBits = 0;
    private static int[] keyQueue = new int[6];
    private static int queueSize = 0;
    private static int queueHead = 0;

    public static void reset() {
        currentKeys = 0;
        pressedNow = 0;
        doubleTapKeys = 0;
        pendingKeys = 0;
        frameCount = 0;
        keyBits = 0;
        for (int i = 0; i < keyQueue.length; i++) {
            keyQueue[i] = 0;
        }
        queueHead = 0;
        queueSize = 0;
    }

    public static void poll() {
        int newKeys;
        if (queueHead == 0) {
            newKeys = keyBits;
        } else {
            newKeys = keyQueue[queueHead];
            queueHead = (queueHead + 1) % keyQueue.length;
        }

        // Only rising edges are kept, so a key held across polls appears in pressedNow for just
        // one poll.
        int rising = ~currentKeys & newKeys;
        currentKeys = newKeys;
        pressedNow = rising;
        frameCount++;

        // A second press of the same keys within 6 polls counts as a double tap
        if (rising != 0) {
            // frameCount is reset on the first press and then counts polls. A matching press 5
            // polls later is a double tap, while one 6 polls later becomes a new pending press;
            // doubleTapKeys is cleared on the next poll.
            if (pendingKeys != 0 && frameCount < 6 && pendingKeys == rising) {
                doubleTapKeys = rising;
                pendingKeys = 0;
            } else {
                frameCount = 0;
                doubleTapKeys = 0;
                pendingKeys = rising;
            }
        } else if (doubleTapKeys != 0) {
            doubleTapKeys = 0;
        }
    }

    public static boolean isHeld(int keyMask) {
        return (currentKeys & keyMask) != 0;
    }

    public static boolean wasJustPressed(int keyMask) {
        // A zero mask asks whether nothing at all was newly pressed this poll.
        if (keyMask == 0 && pressedNow == 0) {
            return true;
        }
        return (pressedNow & keyMask) != 0;
    }

    public static int keyToMask(int keyCode) {
        // Digit codes 48 to 57 map to their own bits, codes 1 to 5 share the masks of digits 2, 8,
        // 4, 6 and 5, and unknown codes give 0.
        switch (keyCode) {
            case -1:
                return 32768;
            case 1:
            case 50:
                return 1;
            case 2:
            case 56:
                return 2;
            case 3:
            case 52:
                return 4;
            case 4:
            case 54:
                return 8;
            case 5:
            case 53:
                return 16384;
            case 21:
                return 4096;
            case 22:
                return 8192;
            case 35:
                return 2048;
            case 42:
                return 1024;
            case 48:
                return 16;
            case 49:
                return 32;
            case 51:
                return 64;
            case 55:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }
}
