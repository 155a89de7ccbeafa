/*
 * A selectable text item that shows either wrapped text or, for text of the form "{$I}<id>", a
 * sprite at that sprite's size. While focused, it draws an arrow at its centre. Apart from what it
 * shows, it keeps a string value and an integer priority that callers set and read. update fires
 * the action id through ActionHandler. handleUpdate lets update types 11 and 12 replace the value
 * and the priority when the superclass does not handle the type.
 */
package unnamed;

import zalbenix.main.ActionHandler;
import zalbenix.main.ClientSetup;

import javax.microedition.lcdui.Graphics;

public final class ChoiceItem
    extends TextItem
    implements Updatable
{
    /**
     * Sprite shown instead of text; -1 when text or nothing is shown.
     */
    private short   iconId;              
    private String  value = null;              
    private int     priority;           

    /**
     * shownText goes through setText and becomes the text or icon shown. The value argument
     * is kept apart and is what getValue returns.
     */
    ChoiceItem(int x, int y, int width, int height, int kind, int id, int actionId, int priority, String shownText, String value, String name)
    {
        super(x, y, width, height, 8, id, actionId, name);
        iconId = -1;
        setText(shownText);
        this.value = value;
        this.priority = priority;
    }

    public final void setText(String str)
    {
        int width, height;

        // Null clears both text and icon, so paint draws nothing.
        if (str == null)
        {
            shownText = null;
            iconId = -1;
            return;
        }
        // Both are reset first, so a new string never leaves the previous icon or text behind.
        shownText = null;
        iconId = -1;
        // "{$I}<id>" shows a sprite instead of text
        if (str.equals("") || !str.startsWith("{$I}"))
        {
            shownText = str;
            return;
        }

        // The id is everything after the four-character prefix. A non-numeric rest makes
        // Integer.parseInt throw NumberFormatException, which this method does not catch.
        iconId = (short)Integer.parseInt(str.substring(4));
        width = SpriteRegistry.getSpriteWidth(iconId);
        height = SpriteRegistry.getSpriteHeight(iconId);
        // A sprite with zero width or height leaves the item showing nothing, because shownText is
        // still null and iconId is cleared.
        if (width == 0 || height == 0)
        {
            iconId = -1;
            return;
        }

        // The item keeps its position but takes the sprite's size, so the arrow's centre matches
        // the icon.
        setBounds(x, y, width, height);
    }



    public final void setPriority(int priority)
    {
        this.priority = priority;
    }



    public final void setValue(String value)
    {
        this.value = value;
    }



    public final String getValue()
    {
        return value;
    }



    public final int getPriority()
    {
        return priority;
    }



    public final void paint(Graphics graphics, int x, int y)
    {
        int arrowX, arrowY;
        int panelX, panelY;

        if (owner == null) return;

        // Right and bottom edges of the owner's inner area on screen; the wrapped text is bounded
        // by them.
        panelX = owner.originX + ItemTable.panelWidths[owner.typeIndex] - ItemTable.rightInsets[owner.typeIndex];
        panelY = owner.originY + ItemTable.panelHeights[owner.typeIndex] - ItemTable.bottomInsets[owner.typeIndex];

        if (shownText != null)
        {
            // An empty string draws no text but can still show the focus arrow.
            if (!shownText.equals(""))
            {
                RichText.drawWrappedText(graphics, shownText, this.x + x, this.y + y, width, height, x, y, panelX, panelY);
            }

            if (!isFocused())
            {
                return;
            }
            // The arrow sits at the centre of the item's box. Example: an item at x 10 with width
            // 40 and an x offset of 0 puts it at 30.
            arrowX = this.x + x + width / 2;
            arrowY = this.y + y + height / 2;

            ClientSetup.drawArrow(graphics, arrowX, arrowY);
        }
        else if (iconId != -1)
        {
            SpriteRegistry.drawSprite(graphics, iconId, this.x + x, this.y + y);
            if (!isFocused())
            {
                return;
            }
            arrowX = this.x + x + width / 2;
            arrowY = this.y + y + height / 2;

            ClientSetup.drawArrow(graphics, arrowX, arrowY);
        }
    }



    public final void update()
    {
        ActionHandler.getInstance();
        ActionHandler.handleAction(actionId);
    }



    public final boolean handleUpdate(int updateType, PacketReader reader)
    {
        if (super.handleUpdate(updateType, reader))
        {
            return true;
        }

        switch (updateType)
        {
            case 11: 
                // The value is read as a sized string and run through StringCodec, so "{#key}"
                // markers become colour codes before it is stored.
                this.value = StringCodec.expandColorCodes(reader.readSizedString((byte)1));
                return true;

            case 12: 
                this.priority = reader.readInt();
                return true;

            default:
                return false;
        }
    }
}
