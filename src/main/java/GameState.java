// Flags shared with LogoCanvas.
final class GameState {
	public static boolean displaySwitching = false, logoActive = true, soundAskDisabled = false;
}
