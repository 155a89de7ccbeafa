package unnamed;

import zalbenix.main.ActionHandler;
import zalbenix.main.ClientSetup;

import javax.microedition.lcdui.Graphics;

/**
 * An image item that runs its action when updated and draws a focus arrow at its box centre. It
 * accepts one update type of its own, 7, on top of the base ones.
 */
public final class ImageButtonItem
    extends ImageItem
    implements Updatable
{
    /**
     * Passed to ActionHandler.handleAction by update(). It comes from the constructor and from
     * update type 7.
     */
    private int actionId = -1;

    ImageButtonItem(int x, int y, int width, int height, int kind, int id, int imageIndex, int actionId, String text)
    {
        super(x, y, width, height, 5, id, imageIndex, text);
        this.actionId = actionId;
    }

    public final void update()
    {
        ActionHandler.getInstance();
        // Each call runs the current actionId, so an update of type 7 between calls changes what
        // the next call does.
        ActionHandler.handleAction(actionId);
    }

    public final void paint(Graphics graphics, int x, int y)
    {
        int width, height;
        int regionX, regionY;
        short itemType;

        // Nothing is drawn without an owner or when imageIndex is -1.
        if (owner == null || imageIndex == -1) return;
        regionX = this.x;
        regionY = this.y;
        width = this.width;
        height = this.height;
        itemType = owner.typeIndex;

        // clip the drawn region to the owner's inner area
        if (regionX < 0) regionX = 0;
        if (regionY < 0) regionY = 0;
        // The inner width is the panel width minus the left and right insets. Example: 100, 4 and 6
        // give 90, so a box at 80 with width 20 is cut to 10.
        if ((regionX + width) > ItemTable.panelWidths[itemType] - ItemTable.leftInsets[itemType] - ItemTable.rightInsets[itemType])
            width -= (regionX + width - ItemTable.panelWidths[itemType] + ItemTable.leftInsets[itemType] + ItemTable.rightInsets[itemType]);
        if ((regionY + height) > ItemTable.panelHeights[itemType] - ItemTable.topInsets[itemType] - ItemTable.bottomInsets[itemType])
            height -= (regionY + height - ItemTable.panelHeights[itemType] + ItemTable.topInsets[itemType] + ItemTable.bottomInsets[itemType]);

        // The sprite is placed at the unclipped box position, and only the visible region is
        // limited.
        SpriteRegistry.drawSpriteRegion(graphics, imageIndex, this.x + x, this.y + y, regionX + x, regionY + y, width, height);
        if (isFocused())
        {
            // The arrow sits at the centre of the unclipped box. For example, x 10 and width 30
            // give 25, plus the offset.
            ClientSetup.drawArrow(graphics, x + this.x + this.width / 2, y + this.y + this.height / 2);
        }
    }



    public final boolean handleUpdate(int updateType, PacketReader reader)
    {
        // Base update types are tried first; type 7 is reached only when the base class does not
        // take it.
        if (super.handleUpdate(updateType, reader))
        {
            return true;
        }

        switch (updateType)
        {
            case 7:  
                // Returning true tells the caller this update's four-byte payload has been read.
                this.actionId = reader.readInt();
                return true;

            default:
                // False makes PacketDispatcher.updateItem stop, since an unknown payload cannot be
                // skipped.
                return false;
        }
    }
}
