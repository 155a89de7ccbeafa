package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import zalbenix.main.ActionHandler;
import zalbenix.main.ClientSetup;
import zalbenix.main.GameScreen;
import zalbenix.main.ScreenStack;

/**
 * A menu whose options are grouped into pages: each option has a page id, and only the options of
 * the selected page are shown.
 */
public final class OptionMenu extends ItemPanel
{
    private byte[] ids = null;
    private int[] values = null;
    private Vector labels3 = null;
    private short[] widths = null;
    private short originX3;
    private short originY3;
    private short spacing;
    private int selected = 0;
    private int lastSelected = -1;

    public OptionMenu(ScreenStack screens, int id, short x, short y, short scaleH)
    {
        super(screens, id, x, y, scaleH);
    }

    public final void setOrigin(short left, short top, short gap)
    {
        this.originX3 = left;
        this.originY3 = top;
        this.spacing = gap;
    }

    /**
     * The arrays start at 10 entries; labels3.size() is the count of options, so the four fields
     * always share the same index.
     */
    public final void addOption(byte key, int value, String text, byte width)
    {
        if (this.ids == null)
        {
            this.ids = new byte[10];
            this.values = new int[10];
            this.labels3 = new Vector();
            this.widths = new short[10];
        }
        this.ids = ArrayUtil.insert(this.ids, this.labels3.size(), key);
        this.values = ArrayUtil.insert(this.values, this.labels3.size(), value);
        this.widths = ArrayUtil.insert(this.widths, this.labels3.size(), (short)width);
        this.labels3.addElement(text);
    }

    public final void updateItems()
    {
        if (this.labels3 == null)
        {
            return;
        }
        // Items are rebuilt only when the page changes, not on every update.
        if (this.lastSelected != this.selected)
        {
            this.clearItems();
            short i = 0;
            short y = this.originY3;
            for (short id = 0; id < this.labels3.size(); id++)
            {
                // Only options whose page id equals selected get a row.
                if (this.selected != this.ids[id])
                {
                    continue;
                }
                this.addLinkItem(this.originX3, y, this.spacing, this.widths[id], i, (String)this.labels3.elementAt(id), this.values[id], "按确认键继续");
                // Rows stack with a 2-pixel gap: heights 20 and 18 from y=0 place the rows at 0
                // and 22.
                y += this.widths[id] + 2;
                ++i;
            }
            this.lastSelected = this.selected;
        }
        ClientSetup.updateCursor();
    }

    protected final void paintItem(Graphics g, GameItem item, int ac, int ad)
    {
        if (item instanceof TextItem)
        {
            int clipX = 0;
            int clipY = 0;
            TextItem it = (TextItem)item;
            SpriteAnimation move = ClientSetup.getCursor();
            if (move != null)
            {
                // The cursor is placed at the bottom-right of the item, less its own origin, and
                // clamped so it is never negative.
                clipX = it.x + it.width + ac - move.originX;
                clipY = it.y + it.height + ad - move.originY;
                if (clipX < 0)
                {
                    clipX = 0;
                }
                if (clipY < 0)
                {
                    clipY = 0;
                }
            }
            String text = it.text2;
            // The cursor is drawn only on the focused item and only when it has text.
            if (this.focusItem == item && text != null && !text.equals("") && move != null)
            {
                move.paint(g, clipX, clipY);
            }
            if (text != null)
            {
                clipX = this.originX + ItemTable.xs[this.typeIndex] - ItemTable.flagsC[this.typeIndex];
                clipY = this.originY + ItemTable.ys[this.typeIndex] - ItemTable.flagsD[this.typeIndex];
                RichText.drawWrappedText(g, text, item.x + ac, item.y + ad, item.width, item.height, ac, ad, clipX, clipY);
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
            // An action id of 100 or more closes the menu and runs action id-100; all option data
            // is dropped first so the next use starts empty.
            if (id >= 100)
            {
                this.selected = 0;
                this.lastSelected = -1;
                this.labels3 = null;
                this.ids = null;
                this.values = null;
                this.widths = null;
                this.clearItems();
                GameScreen.getInstance().popPage();
                ActionHandler.getInstance();
                ActionHandler.handleAction(id - 100);
            }
            else if (id == -1)
            {
                this.selected++;
            }
            else
            {
                this.selected = id;
            }
        }
        GameContext.clearPointer();
    }

    public final void handleKey(int key)
    {
        switch (key)
        {
        // Keys 8 and 14 behave like onFire on the focused item; focusItem must be a TextItem here.
        case 8:
        case 14:
            TextItem t = (TextItem)this.focusItem;
            int id = t.actionId;
            if (id >= 100)
            {
                this.selected = 0;
                this.lastSelected = -1;
                this.labels3 = null;
                this.ids = null;
                this.values = null;
                this.widths = null;
                this.clearItems();
                GameScreen.getInstance().popPage();
                ActionHandler.getInstance();
                ActionHandler.handleAction(id - 100);
            }
            else if (id == -1)
            {
                this.selected++;
            }
            else
            {
                this.selected = id;
            }
            return;
        }
        super.handleKey(key);
    }

    public final void dispose()
    {
        this.ids = null;
        this.values = null;
        if (this.labels3 != null)
        {
            this.labels3.removeAllElements();
            this.labels3 = null;
        }
        this.widths = null;
    }
}
