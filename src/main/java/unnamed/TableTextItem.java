/*
 * Shows a text-table entry wrapped inside the item's bounds, limited to the owner panel's inner
 * area. When focused, it first fills its trimmed area with ClientSetup.backColor and then draws
 * the text over it. It draws nothing when it has no owner or no text id, and it adds no commands
 * beyond those the base class handles.
 */
package unnamed;

import zalbenix.main.ClientSetup;
import javax.microedition.lcdui.Graphics;

public final class TableTextItem extends GameItem
{
    /**
     * Short.MIN_VALUE marks that no text id is set, and nothing is drawn.
     */
    private short textId = Short.MIN_VALUE;

    public TableTextItem(int x, int y, int width, int height, int kind, int id, int textId, String label)
    {
        super(x, y, width, height, 2, id);
        // The shown string is looked up in TextTable by textId on each paint, so the text field is
        // left null.
        this.text = null;
        // The int id is cast to short, so values outside the short range wrap, and Short.MIN_VALUE
        // turns drawing off.
        this.textId = (short)textId;
    }

    public final void paint(Graphics graphics, int offsetX, int offsetY)
    {
        if (this.textId != Short.MIN_VALUE && this.owner != null) {
            // Fetching on every paint means a changed table entry shows up without building a new
            // item.
            String message = TextTable.get(this.textId);
            short areaWidth = ItemTable.panelWidths[this.owner.typeIndex];
            short areaHeight = ItemTable.panelHeights[this.owner.typeIndex];
            byte left = ItemTable.leftInsets[this.owner.typeIndex];
            byte right = ItemTable.rightInsets[this.owner.typeIndex];
            byte bottom = ItemTable.bottomInsets[this.owner.typeIndex];
            byte top = ItemTable.topInsets[this.owner.typeIndex];
            short clipX = this.x;
            short clipY = this.y;
            int clipWidth = this.width;
            int clipHeight = this.height;

            if (clipX < 0) {
                clipX = 0;
            }

            if (clipY < 0) {
                clipY = 0;
            }

            // Same trimming as RectItem: the right edge stops at area width minus the left and
            // right margins.
            if (clipX + clipWidth > areaWidth - left - right) {
                clipWidth -= clipX + clipWidth - areaWidth + left + right;
            }

            if (clipY + clipHeight > areaHeight - top - bottom) {
                clipHeight -= clipY + clipHeight - areaHeight + top + bottom;
            }

            if (this.isFocused()) {
                // The highlight uses the trimmed clip both as the rectangle and as its clip, so it
                // covers only the visible part.
                SpriteRegistry.fillClippedRect(graphics, ClientSetup.backColor, clipX + offsetX, clipY + offsetY, clipWidth, clipHeight, clipX + offsetX, clipY + offsetY, clipWidth, clipHeight);
            }

            // Text is placed at the item's own position and size; the last four arguments use the
            // owner's origin plus the area size less the right and bottom margins, not the trimmed
            // clip computed above.
            RichText.drawWrappedText(graphics, message, this.x + offsetX, this.y + offsetY, this.width, this.height, offsetX, offsetY, this.owner.originX + areaWidth - right, this.owner.originY + areaHeight - bottom);
        }
    }

    public final void tick() {}

    public final void reset() {}

    public final boolean handleUpdate(int command, PacketReader reader)
    {
        if (super.handleUpdate(command, reader)) {
            return true;
        } else {
            // With no cases of its own, every command the base class rejects returns false.
            switch(command) {
                default:
                    return false;
            }
        }
    }
}
