/*
 * Base for the widgets placed in an ItemPanel. It stores position, size, kind, id and text, and
 * leaves paint, tick and reset to subclasses. handleUpdate applies one field change read from a
 * PacketReader, chosen by a flag code, and subclasses call it before trying their own codes.
 * setBounds writes the geometry and asks the owning panel to relink the item. isFocused compares
 * the page stack's top page and the owner's focus item.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import zalbenix.main.ScreenStack;

public abstract class GameItem {
    short x;
    short y;
    short width;
    short height;
    short itemId;
    byte kind;
    boolean visible = false;
    ItemPanel owner = null;
    String text = null;
    protected ScreenStack page = null;
    int gridColumn = -1;
    int gridRow = -1;

    GameItem(int x, int y, int width, int height, int kind, int id) {
        this.x = (short) x;
        this.y = (short) y;
        this.width = (short) width;
        this.height = (short) height;
        this.kind = (byte) kind;
        this.itemId = (short) id;
        // A negative id makes the item start invisible.
        this.visible = this.itemId >= 0;
    }

    public abstract void paint(Graphics g, int x, int y);

    public abstract void tick();

    public abstract void reset();

    /**
     * Codes 1 and 2 replace the width and height, codes 3 and 4 replace x and y, and code 6
     * replaces the text after expanding colour codes. Any other code reads nothing from the reader
     * and returns false, so a subclass can handle it.
     */
    public boolean handleUpdate(int flags, PacketReader reader) {
        switch (flags) {
        case 1:
            setBounds(x, y, reader.readShort(), height);
            return true;

        case 2:
            setBounds(x, y, width, reader.readShort());
            return true;

        case 3:
            setBounds(reader.readShort(), y, width, height);
            return true;

        case 4:
            setBounds(x, reader.readShort(), width, height);
            return true;

        case 6:
            text = StringCodec.expandColorCodes(reader.readSizedString((byte) 1));
            return true;
        }
        return false;
    }

    final void setBounds(int x, int y, int width, int height) {
        // The owner is only told to relink when at least one value really changes, so repeated
        // identical updates trigger no relink.
        if (this.x != x || this.y != y || this.width != width || this.height != height) {
            this.x = (short) x;
            this.y = (short) y;
            this.width = (short) width;
            this.height = (short) height;
            if (owner != null) {
                owner.linkItem(this);
            }
        }
    }

    public final byte getKind() {
        return kind;
    }

    public final int getItemId() {
        return itemId;
    }

    public final void setPage(ScreenStack page) {
        this.page = page;
    }

    public final boolean isFocused() {
        if (page == null)
            return false;
        // Focus needs both conditions: the owner panel must be the page on top of the stack, and
        // its focusItem must be this item.
        if (page.peekPage() == owner && owner.focusItem == this) {
            return true;
        }
        return false;
    }
}
