/*
 * Holds shared MIDP fonts, metrics taken from the small font, and the fixed Chinese menu and
 * soft-key labels.
 */
import javax.microedition.lcdui.Font;

public final class FontStrings {
    /**
     * getFont(face, style, size): system face, bold, small; the next two use the system face at
     * medium size and the proportional face at large size.
     */
    public static final Font SMALL_FONT = Font.getFont(0, 1, 8);
    public static final Font MEDIUM_FONT = Font.getFont(0, 1, 0);
    public static final Font LARGE_FONT = Font.getFont(64, 1, 16);

    public static final int fontHeight = SMALL_FONT.getHeight() - 1;
    public static final int wideCharWidth = SMALL_FONT.stringWidth("宽");

    private static final int baseline = SMALL_FONT.getBaselinePosition();
    /**
     * Offset from the vertical middle of a small-font line (fontHeight / 2) down to its baseline.
     */
    public static final int baselineOffset = baseline - (fontHeight >> 1);

    public static String[] pauseMenuItems = {"继续游戏", "帮助", "返回主菜单"};

    public static final String[] mainMenuItems = {"新游戏", "继续游戏", "更多游戏", "排行榜", "设置", "帮助", "关于", "退出"};
    public static final String[] softKeyLabels;

    static {
        softKeyLabels = new String[]{"确定", "返回", "取消", "跳过"};
    }
}
