/*
 * A two-state panel element that draws an on or off sprite region depending on its checked flag,
 * then a rich-text label inside the item bounds. update, from the Updatable interface, flips the
 * flag, while setChecked sets it directly; the command string is kept in the inherited text field.
 * reset drops the label and both images but keeps their offsets.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ToggleItem extends GameItem implements Updatable {

    private String label = null;

    /**
     * -1 means no image; paint then draws nothing for that state.
     */
    private int onImageId = -1;

    private int offImageId = -1;

    private boolean checked = false;

    private short labelX = -1;

    private short labelY = -1;

    private short onOffsetX = -1;

    private short onOffsetY = -1;

    private short offOffsetX = -1;

    private short offOffsetY = -1;

    ToggleItem(final int x, final int y, final int width, final int height, final int type, final int id, final String command, final String label, final int labelX, final int labelY, final int onImageId, final int onOffsetX, final int onOffsetY, final int offImageId, final int offOffsetX, final int offOffsetY) {
        // The item kind passed on is always 10, whatever the type argument.
        super(x, y, width, height, 10, id);
        setOnImage(onImageId, onOffsetX, onOffsetY);
        setOffImage(offImageId, offOffsetX, offOffsetY);
        setLabel(label, labelX, labelY);
        text = command;
    }

    private void setOnImage(final int imageId, final int offsetX, final int offsetY) {
        onImageId = imageId;
        onOffsetX = (short) offsetX;
        onOffsetY = (short) offsetY;
    }

    private void setOffImage(final int imageId, final int offsetX, final int offsetY) {
        offImageId = imageId;
        offOffsetX = (short) offsetX;
        offOffsetY = (short) offsetY;
    }

    private void setLabel(final String newLabel, final int newLabelX, final int newLabelY) {
        label = newLabel;
        labelX = (short) newLabelX;
        labelY = (short) newLabelY;
    }

    public final boolean isChecked() {
        return checked;
    }

    public final void setChecked(final boolean value) {
        checked = value;
    }

    public final void reset() {
        label = null;
        onImageId = offImageId = -1;
        checked = false;
    }

    public final void paint(final Graphics graphics, final int offsetX, final int offsetY) {
        if (owner == null) return;
        final int drawX = x + offsetX;
        final int drawY = y + offsetY;
        // The sprite region's source and destination share one point, the item position plus that
        // state's offset, sized to the item.
        if (checked && onImageId != -1) {
            SpriteRegistry.drawSpriteRegion(graphics, onImageId, drawX + onOffsetX, drawY + onOffsetY, drawX + onOffsetX, drawY + onOffsetY, width, height);
        } else if (!checked && offImageId != -1) {
            SpriteRegistry.drawSpriteRegion(graphics, offImageId, drawX + offOffsetX, drawY + offOffsetY, drawX + offOffsetX, drawY + offOffsetY, width, height);
        }
        short boxX = labelX;
        short boxY = labelY;
        // The label box starts at the label offset and fills the rest of the item; e.g. width 60
        // and labelX 10 give a box 50 wide at x+10, while labelX -5 moves it to 0 and caps its
        // width at 60.
        int boxWidth = width - labelX;
        int boxHeight = height - labelY;
        if (boxX < 0) boxX = 0;
        if (boxY < 0) boxY = 0;
        if (boxWidth > width) boxWidth = width;
        if (boxHeight > height) boxHeight = height;
        // An offset at or beyond the item's size leaves no room, so the label is skipped.
        if (boxWidth <= 0 || boxHeight <= 0) return;
        if (label != null && !label.equals("")) {
            RichText.drawTextBox(graphics, label, drawX + boxX, drawY + boxY, boxWidth, boxHeight);
        }
    }

    public final void tick() {
    }

    public final void update() {
        checked = !checked;
    }

    public final boolean handleUpdate(final int msgType, final PacketReader packet) {
        if (super.handleUpdate(msgType, packet)) return true;
        return false;
    }
}
