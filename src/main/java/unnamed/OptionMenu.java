/*
 * Paged option list drawn as link rows on an ItemPanel. addOption stores each option's page id,
 * value, text and row height in parallel arrays. updateItems rebuilds the rows for selectedPage
 * only, and only when the page has changed since the last build. A fire or confirm on the focused
 * row reads its actionId: 100 or more clears all options, pops the screen page and dispatches
 * action id minus 100, -1 moves to the next page, and any other value jumps to that page. The new
 * page's rows appear on the next updateItems.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import zalbenix.main.ActionHandler;
import zalbenix.main.ClientSetup;
import zalbenix.main.GameScreen;
import zalbenix.main.ScreenStack;

public final class OptionMenu extends ItemPanel
{
    private byte[] pageIds = null;
    private int[] values = null;
    private Vector optionTexts = null;
    private short[] heights = null;
    private short listX;
    private short listY;
    private short itemWidth;
    private int selectedPage = 0;
    /**
     * Starting at -1 differs from selectedPage 0, so the first updateItems always builds rows.
     */
    private int lastSelectedPage = -1;

    public OptionMenu(ScreenStack screens, int id, short x, short y, short scaleH)
    {
        super(screens, id, x, y, scaleH);
    }

    public final void setOrigin(short x, short y, short width)
    {
        this.listX = x;
        this.listY = y;
        this.itemWidth = width;
    }

    /**
     * The arrays start at 10 entries; optionTexts.size() is the count of options, so the four fields
     * always share the same index.
     */
    public final void addOption(byte pageId, int value, String text, byte height)
    {
        if (this.pageIds == null)
        {
            this.pageIds = new byte[10];
            this.values = new int[10];
            this.optionTexts = new Vector();
            this.heights = new short[10];
        }
        this.pageIds = ArrayUtil.insert(this.pageIds, this.optionTexts.size(), pageId);
        this.values = ArrayUtil.insert(this.values, this.optionTexts.size(), value);
        this.heights = ArrayUtil.insert(this.heights, this.optionTexts.size(), height);
        this.optionTexts.addElement(text);
    }

    public final void updateItems()
    {
        if (this.optionTexts == null)
        {
            return;
        }
        if (this.lastSelectedPage != this.selectedPage)
        {
            this.clearItems();
            short i = 0;
            // Rows stack downward from listY with a 2-pixel gap; with listY 20 and heights of 30,
            // the rows sit at 20 and 52.
            short y = this.listY;
            for (short id = 0; id < this.optionTexts.size(); id++)
            {
                // Only options whose page id equals selectedPage get a row.
                if (this.selectedPage != this.pageIds[id])
                {
                    continue;
                }
                this.addLinkItem(this.listX, y, this.itemWidth, this.heights[id], i, (String)this.optionTexts.elementAt(id), this.values[id], "按确认键继续");
                y += this.heights[id] + 2;
                // i counts only the rows shown on this page, so row indexes start at 0 whatever
                // the option indexes are.
                ++i;
            }
            this.lastSelectedPage = this.selectedPage;
        }
        // The cursor is updated on every call, even when the rows were not rebuilt.
        ClientSetup.updateCursor();
    }

    protected final void paintItem(Graphics g, GameItem item, int x, int y)
    {
        if (item instanceof TextItem)
        {
            int clipX = 0;
            int clipY = 0;
            TextItem it = (TextItem)item;
            SpriteAnimation cursor = ClientSetup.getCursor();
            if (cursor != null)
            {
                // The cursor is placed at the item's bottom-right corner, less the cursor origin,
                // and clamped at 0. For example, an item at x 10 with width 80, offset 5 and
                // cursor originX 8 gives 87.
                clipX = it.x + it.width + x - cursor.originX;
                clipY = it.y + it.height + y - cursor.originY;
                if (clipX < 0)
                {
                    clipX = 0;
                }
                if (clipY < 0)
                {
                    clipY = 0;
                }
            }
            String text = it.shownText;
            // The cursor is drawn only on the focused item, and only when its text is non-empty.
            if (this.focusItem == item && text != null && !text.equals("") && cursor != null)
            {
                cursor.paint(g, clipX, clipY);
            }
            if (text != null)
            {
                // The text clip's right and bottom edges are the panel origin plus the panel size
                // for typeIndex, less the right and bottom insets.
                clipX = this.originX + ItemTable.panelWidths[this.typeIndex] - ItemTable.rightInsets[this.typeIndex];
                clipY = this.originY + ItemTable.panelHeights[this.typeIndex] - ItemTable.bottomInsets[this.typeIndex];
                RichText.drawWrappedText(g, text, item.x + x, item.y + y, item.width, item.height, x, y, clipX, clipY);
            }
        }
    }

    public final void onFire(int x, int y)
    {
        int slot = -1;
        if ((slot = this.findHitItem()) != -1)
        {
            this.setFocus(this.items[slot]);
            TextItem t = (TextItem)this.focusItem;
            int id = t.actionId;
            // For example, actionId 105 clears the menu and calls handleAction(5).
            if (id >= 100)
            {
                this.selectedPage = 0;
                // All option data is dropped, so the next menu is built only from new addOption
                // calls, and -1 forces that first rebuild.
                this.lastSelectedPage = -1;
                this.optionTexts = null;
                this.pageIds = null;
                this.values = null;
                this.heights = null;
                this.clearItems();
                GameScreen.getInstance().popPage();
                ActionHandler.getInstance();
                ActionHandler.handleAction(id - 100);
            }
            else if (id == -1)
            {
                // No bound is checked here; a page with no options builds no rows.
                this.selectedPage++;
            }
            else
            {
                this.selectedPage = id;
            }
        }
        // The pointer state is cleared whether or not a row was hit.
        GameContext.clearPointer();
    }

    public final void handleKey(int key)
    {
        switch (key)
        {
        // Keys 8 and 14 act on the focused row just as onFire does; every other key goes to
        // ItemPanel.
        case 8:
        case 14:
            TextItem t = (TextItem)this.focusItem;
            int id = t.actionId;
            if (id >= 100)
            {
                this.selectedPage = 0;
                this.lastSelectedPage = -1;
                this.optionTexts = null;
                this.pageIds = null;
                this.values = null;
                this.heights = null;
                this.clearItems();
                GameScreen.getInstance().popPage();
                ActionHandler.getInstance();
                ActionHandler.handleAction(id - 100);
            }
            else if (id == -1)
            {
                this.selectedPage++;
            }
            else
            {
                this.selectedPage = id;
            }
            return;
        }
        super.handleKey(key);
    }

    public final void dispose()
    {
        // With optionTexts null, updateItems returns early until addOption is called again.
        this.pageIds = null;
        this.values = null;
        if (this.optionTexts != null)
        {
            this.optionTexts.removeAllElements();
            this.optionTexts = null;
        }
        this.heights = null;
    }
}
