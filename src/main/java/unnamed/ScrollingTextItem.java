/*
 * Scrolling label item of type 12, drawn at its item position plus a scroll offset posX/posY and a
 * padding. Each tick, once startDelay ticks have passed, moves the offset by speed along the
 * direction: 0 left, 1 right, 2 up, 3 down. Scrolling stops once the label has moved fully past
 * the item's edge in that direction. A flag-5 update replaces the label text without resetting the
 * offset.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A text that can scroll inside the item bounds in one of four directions after a start
 * delay.
 */
public final class ScrollingTextItem extends GameItem
{
    private String label = null;
    private int padX = 0;
    private int padY = 0;
    private int labelWidth = 0;
    private int labelHeight = 0;
    private int speed = 0;
    private int direction = 0;
    private int startDelay = 0;
    private int elapsed = 0;
    private boolean running = false;
    private int delay = 0;
    private int posX = 0;
    private int posY = 0;

    ScrollingTextItem(int x, int y, int width, int height, int kind, int id, String text, byte direction, 
                     int speed, int padX, int padY, int labelWidth, int labelHeight, int startDelay, boolean running)
    {
        // The type handed to GameItem is always 12, whatever kind is passed in.
        super(x, y, width, height, 12, id);
        this.speed = speed;
        this.startDelay = startDelay;
        this.label = text;
        this.direction = direction;
        this.padX = padX;
        this.padY = padY;
        this.labelWidth = labelWidth;
        this.labelHeight = labelHeight;
        // While running is false, tick returns at once and the label stays still.
        if (running)
        {
            this.running = true;
        }
    }

    public final void paint(Graphics g, int offsetX, int offsetY)
    {
        if (this.owner == null)
        {
            return;
        }
        if (this.label == null)
        {
            return;
        }
        int drawX = this.x + this.posX + this.padX;
        int drawY = this.y + this.posY + this.padY;
        short type = this.owner.typeIndex;
        int ownerX = this.owner.originX;
        int ownerY = this.owner.originY;
        // The visible area is the owner panel's size for its type, less the insets on both sides.
        int visibleWidth = ItemTable.panelWidths[type] - ItemTable.leftInsets[type] - ItemTable.rightInsets[type];
        int visibleHeight = ItemTable.panelHeights[type] - ItemTable.topInsets[type] - ItemTable.bottomInsets[type];

        // Drawing is skipped when the label lies wholly outside that area.
        if (drawX >= ownerX + visibleWidth || drawX + this.labelWidth <= 0 || 
                drawY >= ownerY + visibleHeight || drawY + this.labelHeight <= 0)
        {
            return;
        }

        // The clip is the item's own rectangle, so the text is cut at the item edges as it
        // scrolls.
        RichText.drawWrappedText(g, this.label, drawX + offsetX, drawY + offsetY, this.labelWidth, this.labelHeight, this.x + offsetX, this.y + offsetY, this.x + this.width, this.y + this.height);
    }

    public final void reset()
    {
    }

    public final void tick()
    {
        boolean end = false;
        if (!this.running || this.owner == null || this.label == null)
        {
            return;
        }
        // startDelay counts update ticks to wait before the first move.
        if (this.elapsed < this.startDelay)
        {
            ++this.elapsed;
            return;
        }
        // A negative delay holds the label for that many ticks before it moves again.
        if (this.delay < 0)
        {
            ++this.delay;
            return;
        }
        this.delay = 0;
        end = false;
        // The end test runs before the move, so one more step still happens. For direction 0 with
        // padX 0, labelWidth 40 and speed 4, reaching posX -40 sets end and posX still becomes
        // -44.
        if (this.direction == 0 && this.posX + this.padX + this.labelWidth <= 0)
        {
            end = true;
        }
        else if (this.direction == 1 && this.posX + this.padX >= this.width)
        {
            end = true;
        }
        else if (this.direction == 2 && this.posY + this.padY + this.labelHeight <= 0)
        {
            end = true;
        }
        else if (this.direction == 3 && this.posY + this.padY >= this.height)
        {
            end = true;
        }
        if (end)
        {
            this.running = false;
        }
        switch (this.direction)
        {
        case 0:
            this.posX -= this.speed;
            break;
        case 1:
            this.posX += this.speed;
            break;
        case 2:
            this.posY -= this.speed;
            break;
        case 3:
            this.posY += this.speed;
        }
    }

    public final boolean handleUpdate(int flag, PacketReader src)
    {
        // The base class handles its own flags first; only unhandled flags are checked here.
        if (super.handleUpdate(flag, src))
        {
            return true;
        }
        switch (flag)
        {
        case 5:
            this.label = StringCodec.expandColorCodes(src.readSizedString((byte)1));
            return true;
        }
        return false;
    }
}
