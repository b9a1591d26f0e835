/*
 * Splits a list of items into fixed pages of ten and reports how many items the current page
 * shows; its static helpers forward string drawing and character widths to FontRenderer's rules.
 */
import javax.microedition.lcdui.Graphics;

public class Paginator {
    private byte[] pageData;

    public Paginator() {}

    public static void drawString(Graphics g, String str, int x, int y, int anchor, int color) {
        FontRenderer.drawText(g, str, x, y, anchor, color, -1, (byte) 0);
    }

    public static final byte charWidth(char ch) {
        if (ch < 0x7f) {
            return (byte)(FontRenderer.fontSize >> 1);
        }
        return FontRenderer.fontSize;
    }

    public Paginator(int itemCount, int requestedPageSize) {
        // the page size is fixed; the second argument is not used
        int pageSize = 10;
        // Layout: [1] current page index, [2] page size, [3] total pages, [4] items on the last
        // page, [5] item count; [0] is set to 0 but is not read here.
        this.pageData = new byte[6];
        this.pageData[5] = (byte)itemCount;
        this.pageData[0] = 0;
        this.pageData[1] = 0;

        byte totalPages = (byte)(itemCount / pageSize);
        if (itemCount % pageSize != 0) {
            totalPages += 1;
        }
        this.pageData[3] = totalPages;
        this.pageData[2] = (byte)pageSize;

        byte itemsOnLastPage = (byte)(itemCount % pageSize);
        // A count that divides evenly fills the last page: 20 items give 2 pages with 10 on the
        // last, while 25 items give 3 pages with 5.
        if (itemCount != 0 && itemCount % pageSize == 0) {
            itemsOnLastPage = this.pageData[2];
        }
        this.pageData[4] = itemsOnLastPage;
    }

    public byte getItemsOnPage() {
        // Only the last page reports the remainder; every other page reports the full page size.
        if (this.pageData[1] == this.pageData[3] - 1) {
            return this.pageData[4];
        }
        return this.pageData[2];
    }
}
