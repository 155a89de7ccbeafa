/*
 * Paints a colored rectangle inside a panel item, clamping its clip rectangle to the owner's panel
 * area, and paints nothing while it has no owner. The color can be replaced at run time through
 * handleUpdate; tick and reset do nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws a rectangle, outlined or filled, cut to the owner's inner area, i.e. its size minus the
 * margins stored in ItemTable for the owner's type.
 */
public final class RectItem extends GameItem
{
    private boolean filled = false;
    private int color = 0;

    public RectItem(int x, int y, int width, int height, int kind, int id, int color, boolean filled)
    {
        super(x, y, width, height, 1, id);
        this.color = color;
        this.filled = filled;
    }

    public final void paint(Graphics graphics, int offsetX, int offsetY)
    {
        if (this.owner != null) {
            // Only the clip is clamped; the rectangle keeps its own x, y, width and height, so any
            // part outside the area is cut off by the clip rather than moved.
            int clipX = this.x;
            int clipY = this.y;
            int clipWidth = this.width;
            int clipHeight = this.height;
            short type = this.owner.typeIndex;

            if (clipX < 0) {
                clipX = 0;
            }

            if (clipY < 0) {
                clipY = 0;
            }

            // For a panel width of 100 with insets 4 and 6, the limit is 90; an item at x 80 with
            // width 20 ends at 100, so clipWidth drops by 10 to 10.
            if (clipX + clipWidth > ItemTable.panelWidths[type] - ItemTable.leftInsets[type] - ItemTable.rightInsets[type]) {
                clipWidth -= clipX + clipWidth - ItemTable.panelWidths[type] + ItemTable.leftInsets[type] + ItemTable.rightInsets[type];
            }

            if (clipY + clipHeight > ItemTable.panelHeights[type] - ItemTable.topInsets[type] - ItemTable.bottomInsets[type]) {
                clipHeight -= clipY + clipHeight - ItemTable.panelHeights[type] + ItemTable.topInsets[type] + ItemTable.bottomInsets[type];
            }

            if (!this.filled) {
                // The outline path passes width and height reduced by one.
                SpriteRegistry.drawRect(graphics, this.color, this.x + offsetX, this.y + offsetY, this.width - 1, this.height - 1, clipX + offsetX, clipY + offsetY, clipWidth, clipHeight);
            } else {
                SpriteRegistry.fillClippedRect(graphics, this.color, this.x + offsetX, this.y + offsetY, this.width, this.height, clipX + offsetX, clipY + offsetY, clipWidth, clipHeight);
            }
        }
    }

    public final void tick() {}

    public final void reset() {}

    public final boolean handleUpdate(int command, PacketReader reader)
    {
        // The base class sees the command first. Only commands it does not take reach the switch,
        // and false tells the caller that the command went unused.
        if (super.handleUpdate(command, reader)) {
            return true;
        } else {
            switch(command) {
                // Command 9 replaces the drawing color used by paint.
                case 9:
                    // The new color is a full four-byte int read from the packet and is used from
                    // the next paint on.
                    this.color = reader.readInt();
                    return true;

                default:
                    return false;
            }
        }
    }
}
