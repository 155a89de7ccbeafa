/*
 * Game item that shows a label of wrapped rich text inside its owning panel. It takes the panel's
 * size and insets from the ItemTable row at the owner's typeIndex. paint trims the item's
 * rectangle to the panel's inner area for a focus highlight. It then hands the text to RichText,
 * bounded at the panel's inner right and bottom edge. Server updates of type 5 replace the label.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import zalbenix.main.ClientSetup;

public final class TextElement extends GameItem {
    /**
     * While this is null, paint draws nothing.
     */
    private String label = null;

    public TextElement(int x, int y, int width, int height, int kind, int itemId, String label, String extra) {
        super(x, y, width, height, 1, itemId);
        // The inherited text stays null; only label holds what is shown.
        this.text = null;
        this.label = label;
    }

    public final void paint(Graphics graphics, int originX, int originY) {
        if (this.owner != null && this.label != null) {
            short panelWidth = ItemTable.panelWidths[this.owner.typeIndex];
            short panelHeight = ItemTable.panelHeights[this.owner.typeIndex];
            byte leftInset = ItemTable.leftInsets[this.owner.typeIndex];
            byte rightInset = ItemTable.rightInsets[this.owner.typeIndex];
            byte bottomInset = ItemTable.bottomInsets[this.owner.typeIndex];
            byte topInset = ItemTable.topInsets[this.owner.typeIndex];
            short drawX = this.x;
            short drawY = this.y;
            int drawW = this.width;
            int drawH = this.height;
            if (drawX < 0) {
                drawX = 0;
            }

            if (drawY < 0) {
                drawY = 0;
            }

            // Example: panel width 100 with insets 4 and 4 leaves 92. An item at x 80 with width
            // 20 ends at 100, so drawW shrinks by 8 to 12.
            if (drawX + drawW > panelWidth - leftInset - rightInset) {
                drawW -= drawX + drawW - panelWidth + leftInset + rightInset;
            }

            if (drawY + drawH > panelHeight - topInset - bottomInset) {
                drawH -= drawY + drawH - panelHeight + topInset + bottomInset;
            }

            if (this.isFocused()) {
                // The highlight uses the trimmed rectangle as both fill and clip, so it stays
                // inside the panel's inner area.
                SpriteRegistry.fillClippedRect(graphics, ClientSetup.backColor, drawX + originX, drawY + originY, drawW, drawH, drawX + originX, drawY + originY, drawW, drawH);
            }

            // The text uses the untrimmed position and size; the last two arguments give the
            // panel's inner right and bottom edges in screen coordinates.
            RichText.drawWrappedText(graphics, this.label, this.x + originX, this.y + originY, this.width, this.height, originX, originY, this.owner.originX + panelWidth - rightInset, this.owner.originY + panelHeight - bottomInset);
        }
    }

    public final void tick() {
    }

    public final void reset() {
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public final String getLabel() {
        return this.label;
    }

    public final boolean handleUpdate(int type, PacketReader reader) {
        // The base class gets first chance at every update type, and only types it declines reach
        // the switch.
        if (super.handleUpdate(type, reader)) {
            return true;
        } else {
            switch (type) {
                case 5:
                    // Color codes are expanded once here, so paint draws the stored label as it
                    // is.
                    this.label = StringCodec.expandColorCodes(reader.readSizedString((byte) 1));
                    return true;
                default:
                    return false;
            }
        }
    }
}
