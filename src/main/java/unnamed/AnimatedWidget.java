/*
 * A panel item that plays a SpriteAnimation only while it is the focused item of the page on top
 * of the stack. In every other state it draws one static sprite instead, clipped to the owner's
 * inner area. tick advances the animation only in that same focused state. update fires the stored
 * action id through ActionHandler. handleUpdate lets update types 7 and 8 replace the action id
 * and the sprite id when the superclass does not handle the type.
 */
package unnamed;

import zalbenix.main.ActionHandler;

import javax.microedition.lcdui.Graphics;

public final class AnimatedWidget
    extends AnimationItem
    implements Updatable
{
    /**
     * Sprite drawn whenever the animation is not shown; -1 until set, and update type 8 replaces
     * it.
     */
    private short spriteId = -1;
    /**
     * Passed to ActionHandler.handleAction by update; update type 7 replaces it.
     */
    private int actionId = -1;

    public AnimatedWidget(int typeId, int canvasWidth, int canvasHeight, int canvasX, int canvasY, int canvasPadding, int actionId, SpriteAnimation target, int iconSpriteId, String frameName)
    {
        super(typeId, canvasWidth, canvasHeight, canvasX, 7, canvasPadding, target, frameName);
        // The icon id is narrowed to short, so only values that fit in 16 bits survive; update
        // type 8 reads it as a short too.
        this.spriteId = (short)iconSpriteId;
        this.actionId = actionId;
    }

    public final void paint(Graphics graphics, int x, int y)
    {
        int width, height;
        int regionX, regionY;
        short itemType;

        // Nothing is drawn until the widget belongs to a panel, since the clipping below reads the
        // owner's type index.
        if (owner == null) return;
        regionX = this.x;
        regionY = this.y;
        width = this.width;
        height = this.height;
        itemType = owner.typeIndex;

        // clip the drawn region to the owner's inner area
        if (regionX < 0) regionX = 0;
        if (regionY < 0) regionY = 0;
        // Width is cut back to the panel width minus the left and right insets, and height to the
        // panel height minus the top and bottom insets. This matches ImageButtonItem.
        if ((regionX + width) > ItemTable.panelWidths[itemType] - ItemTable.leftInsets[itemType] - ItemTable.rightInsets[itemType])
            width -= (regionX + width - ItemTable.panelWidths[itemType] + ItemTable.leftInsets[itemType] + ItemTable.rightInsets[itemType]);
        // Example for height: panel height 80 with insets 5 and 5 leaves 70, so a widget at y 60
        // with height 20 ends at 80 and is cut by 10 to a height of 10.
        if ((regionY + height) > ItemTable.panelHeights[itemType] - ItemTable.topInsets[itemType] - ItemTable.bottomInsets[itemType])
            height -= (regionY + height - ItemTable.panelHeights[itemType] + ItemTable.topInsets[itemType] + ItemTable.bottomInsets[itemType]);

        // the focused widget on the top page shows its animation, others the static sprite
        if (owner == page.peekPage() && owner.focusItem == this)
        {
            if (target != null)
            {
                // Both the unclipped position and the clipped region are shifted by the given x
                // and y, so only the visible part of the animation is drawn.
                target.paint(graphics, this.x + x, this.y + y, regionX + x, regionY + y, width, height);
            }
        }
        else
        {
            SpriteRegistry.drawSpriteRegion(graphics, spriteId, this.x + x, this.y + y, regionX + x, regionY + y, width, height);
        }
    }

    public final void tick()
    {
        // The animation is advanced only in the state in which paint shows it.
        if (owner != null && page.peekPage() == owner && owner.focusItem == this)
        {
            if (target != null)
            {
                target.update();
            }
        }
    }



    public final void update()
    {
        ActionHandler.getInstance();
        ActionHandler.handleAction(actionId);
    }



    public final boolean handleUpdate(int updateType, PacketReader reader)
    {
        // The superclass gets first chance at each update type; only types it does not handle
        // reach the switch.
        if (super.handleUpdate(updateType, reader))
        {
            return true;
        }

        switch (updateType)
        {
            case 7: 
                this.actionId = reader.readInt();
                return true;

            case 8: 
                this.spriteId = reader.readShort();
                return true;

            default:
                return false;
        }
    }
}
