package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ActionItem2 extends GameItem implements Updatable {

    private String label = null;

    private int onImageId = -1;

    private int offImageId = -1;

    private boolean checked = false;

    private short labelX = -1;

    private short labelY = -1;

    private short onOffsetX = -1;

    private short onOffsetY = -1;

    private short offOffsetX = -1;

    private short offOffsetY = -1;

    ActionItem2(final int x, final int y, final int width, final int height, final int type, final int sceneId, final String command, final String label, final int labelX, final int labelY, final int onImageId, final int onOffsetX, final int onOffsetY, final int offImageId, final int offOffsetX, final int offOffsetY) {
        // The type argument is ignored; this item always passes type 10.
        super(x, y, width, height, 10, sceneId);
        setItemHelperForOnState(onImageId, onOffsetX, onOffsetY);
        setItemHelper(offImageId, offOffsetX, offOffsetY);
        setItemHelper2(label, labelX, labelY);
        text = command;
    }

    private void setItemHelperForOnState(final int imageId, final int offsetX, final int offsetY) {
        onImageId = imageId;
        onOffsetX = (short) offsetX;
        onOffsetY = (short) offsetY;
    }

    private void setItemHelper(final int imageId, final int offsetX, final int offsetY) {
        offImageId = imageId;
        offOffsetX = (short) offsetX;
        offOffsetY = (short) offsetY;
    }

    private void setItemHelper2(final String newLabel, final int newLabelX, final int newLabelY) {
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
        final int _x = x + offsetX;
        final int _y = y + offsetY;
        // Only the image for the current state is drawn, and nothing when its id is -1.
        if (checked && onImageId != -1) {
            SpriteRegistry.drawSpriteRegion(graphics, onImageId, _x + onOffsetX, _y + onOffsetY, _x + onOffsetX, _y + onOffsetY, width, height);
        } else if (!checked && offImageId != -1) {
            SpriteRegistry.drawSpriteRegion(graphics, offImageId, _x + offOffsetX, _y + offOffsetY, _x + offOffsetX, _y + offOffsetY, width, height);
        }
        // Label box starts at labelX, labelY clamped to 0 and fills the rest of the item; e.g.
        // width 80, labelX 20 gives width 60.
        short tmpX = labelX;
        short tmpY = labelY;
        int tmpWidth = width - labelX;
        int tmpHeight = height - labelY;
        if (tmpX < 0) tmpX = 0;
        if (tmpY < 0) tmpY = 0;
        // A negative offset would make the box wider than the item, so size is capped at the item
        // size.
        if (tmpWidth > width) tmpWidth = width;
        if (tmpHeight > height) tmpHeight = height;
        // Label is skipped when the offset leaves no room, e.g. labelX at or beyond width.
        if (tmpWidth <= 0 || tmpHeight <= 0) return;
        if (label != null && !label.equals("")) {
            RichText.drawTextBox(graphics, label, _x + tmpX, _y + tmpY, tmpWidth, tmpHeight);
        }
    }

    public final void update2() {
    }

    /**
     * Activation toggles the checked state.
     */
    public final void update() {
        checked = !checked;
    }

    public final boolean handleUpdate(final int msgType, final PacketReader packet) {
        if (super.handleUpdate(msgType, packet)) return true;
        return false;
    }
}
