package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A label whose text can scroll inside the item bounds in one of four directions after a start
 * delay.
 */
public final class LabelWidget extends GameItem
{
    private String text3 = null;
    private int padX = 0;
    private int padY = 0;
    private int width2 = 0;
    private int height2 = 0;
    private int speed = 0;
    private int direction = 0;
    private int duration = 0;
    private int elapsed = 0;
    private boolean running = false;
    private int delay = 0;
    private int posX = 0;
    private int posY = 0;

    LabelWidget(int x, int y, int width, int height, int type, int id, String text, byte action, 
                     int speed, int padX, int padY, int width2, int height2, int duration, boolean proc)
    {
        super(x, y, width, height, 12, id);
        this.speed = speed;
        this.duration = duration;
        this.text3 = text;
        // direction: 0 left, 1 right, 2 up, 3 down; any other value never moves the text or stops
        // it.
        this.direction = action;
        this.padX = padX;
        this.padY = padY;
        this.width2 = width2;
        this.height2 = height2;
        if (proc)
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
        if (this.text3 == null)
        {
            return;
        }
        int drawX = this.x + this.posX + this.padX;
        int drawY = this.y + this.posY + this.padY;
        short type = this.owner.typeIndex;
        int ownerX = (short)this.owner.originX;
        int ownerY = (short)this.owner.originY;
        // The visible size of the owner panel is its table size minus the table margins.
        int clipX = ItemTable.panelWidths[type] - ItemTable.leftInsets[type] - ItemTable.rightInsets[type];
        int clipY = ItemTable.panelHeights[type] - ItemTable.topInsets[type] - ItemTable.bottomInsets[type];

        // Drawing is skipped when the text lies fully outside the owner's visible area.
        if (drawX >= ownerX + clipX || drawX + this.width2 <= 0 || 
                drawY >= ownerY + clipY || drawY + this.height2 <= 0)
        {
            return;
        }

        // Drawing is clipped to this item's own rectangle.
        RichText.drawWrappedText(g, this.text3, drawX + offsetX, drawY + offsetY, this.width2, this.height2, this.x + offsetX, this.y + offsetY, this.x + this.width, this.y + this.height);
    }

    public final void reset()
    {
    }

    public final void update2()
    {
        boolean end = false;
        if (!this.running || this.owner == null || this.text3 == null)
        {
            return;
        }
        // duration counts update ticks to wait before the first move.
        if (this.elapsed < this.duration)
        {
            ++this.elapsed;
            return;
        }
        // A negative delay pauses for that many ticks; it is then held at 0.
        if (this.delay < 0)
        {
            ++this.delay;
            return;
        }
        this.delay = 0;
        end = false;
        if (this.direction == 0 && this.posX + this.padX + this.width2 <= 0)
        {
            end = true;
        }
        else if (this.direction == 1 && this.posX + this.padX >= this.width)
        {
            end = true;
        }
        else if (this.direction == 2 && this.posY + this.padY + this.height2 <= 0)
        {
            end = true;
        }
        else if (this.direction == 3 && this.posY + this.padY >= this.height)
        {
            end = true;
        }
        // When the text has fully left the box, running stops, yet this final tick still moves it
        // one step further.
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
        if (super.handleUpdate(flag, src))
        {
            return true;
        }
        switch (flag)
        {
        case 5:
            // Flag 5 replaces the text without resetting the scroll position.
            String s = src.readSizedString((byte)1);
            this.text3 = StringCodec.expandColorCodes(s);
            return true;
        }
        return false;
    }
}
