/*
 * Widget that draws one sprite region inside its owning panel, clipped to the panel's inner area.
 * The item rectangle is clamped to zero at the left and top. It is shortened where it passes the
 * panel width minus the left and right insets, or the panel height minus the top and bottom
 * insets. The sprite itself stays anchored at the unclamped position.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ImageItem extends GameItem {
    short imageIndex = -1;

    ImageItem(int x, int y, int width, int height, int kind, int id,
            int imgIndex, String text) {
        super(x, y, width, height, kind, id);
        this.text = text;
        imageIndex = (short) imgIndex;
    }

    public final void setImageIndex(int index) {
        imageIndex = (short) index;
    }

    public void paint(Graphics g, int offsetX, int offsetY) {
        // Nothing is drawn without an owner or while the index is -1, the value used for no image.
        if (owner == null || imageIndex == -1)
            return;
        
        int x = this.x;
        int y = this.y;
        int width = this.width;
        int height = this.height;
        int typeIdx = owner.typeIndex;
        
        if (x < 0)
            x = 0;
        if (y < 0)
            y = 0;
        
        // Example: an inner width of 100 - 5 - 5 = 90 with x 70 and width 40 reaches 110, so the
        // width shrinks by 20 to 20.
        if (x + width > ItemTable.panelWidths[typeIdx] - 
                ItemTable.leftInsets[typeIdx] - ItemTable.rightInsets[typeIdx])
            width -= x + width - (ItemTable.panelWidths[typeIdx] - 
                    ItemTable.leftInsets[typeIdx] - ItemTable.rightInsets[typeIdx]);
        
        if (y + height > ItemTable.panelHeights[typeIdx] - 
                ItemTable.topInsets[typeIdx] - ItemTable.bottomInsets[typeIdx])
            height -= y + height - ItemTable.panelHeights[typeIdx] + 
            ItemTable.topInsets[typeIdx] + ItemTable.bottomInsets[typeIdx];
        
        // The first coordinate pair anchors the sprite, the second is the clip origin, and the
        // last two give the visible size.
        SpriteRegistry.drawSpriteRegion(g, imageIndex,
                this.x + offsetX, this.y + offsetY,
                x + offsetX, y + offsetY,
                width, height);
    }

    public final void tick() {
    }

    public final void reset() {
    }

    public final short getImageIndex() {
        return imageIndex;
    }

    public boolean handleUpdate(int flags, PacketReader reader) {
        if (super.handleUpdate(flags, reader))
            return true;

        switch (flags) {
        case 8:
            // Code 8 replaces the sprite index; it is only reached when the base class did not
            // handle the code.
            imageIndex = reader.readShort();
            return true;

        }
        return false;
    }
}
