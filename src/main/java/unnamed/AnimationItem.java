/*
 * Wraps a SpriteAnimation so a panel element can draw and step it: paint clips it to the owner
 * panel's inner area taken from ItemTable, tick advances it, and message 10 swaps in another
 * animation looked up by id. paint and tick do nothing until the item has both an owner and a
 * target.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Element that paints and advances a SpriteAnimation target, clipped to the owner panel's inner area.
 */
public class AnimationItem extends GameItem {

    /**
     * Null after reset or when built without an animation; paint and tick check it before use.
     */
    SpriteAnimation target = null;

    public AnimationItem(final int x, final int y, final int width, final int height, final int kind, final int id, final SpriteAnimation animationTarget, final String text) {
        super(x, y, width, height, kind, id);
        this.text = text;
        setTarget(animationTarget);
    }

    public final void stop() {
        if (target != null) {
            target.stop();
        }
    }

    private void setTarget(final SpriteAnimation newTarget) {
        if (this.target != null) {
            this.target = null;
        }
        this.target = newTarget;
    }

    public void paint(final Graphics graphics, final int offsetX, final int offsetY) {
        int clipW;
        int clipH;

        if (owner == null || target == null) return;

        int sx = x;
        int sy = y;
        clipW = width;
        clipH = height;
        final short panelType = owner.typeIndex;
        if (sx < 0) sx = 0;
        if (sy < 0) sy = 0;
        // Inner width is the panel width minus the left and right insets; e.g. inner width 100, sx
        // 80 and width 40 shrink clipW to 20.
        if (sx + clipW > ItemTable.panelWidths[panelType] - ItemTable.leftInsets[panelType] - ItemTable.rightInsets[panelType]) {
            clipW -= sx + clipW - (ItemTable.panelWidths[panelType] - ItemTable.leftInsets[panelType] - ItemTable.rightInsets[panelType]);
        }
        if (sy + clipH > ItemTable.panelHeights[panelType] - ItemTable.topInsets[panelType] - ItemTable.bottomInsets[panelType]) {
            clipH -= sy + clipH - ItemTable.panelHeights[panelType] + ItemTable.topInsets[panelType] + ItemTable.bottomInsets[panelType];
        }
        // The animation is drawn at the unclamped position while the clip starts at the clamped
        // one, both shifted by the caller's offset.
        target.paint(graphics, x + offsetX, y + offsetY, sx + offsetX, sy + offsetY, clipW, clipH);
    }

    public void tick() {
        if (owner == null || target == null) return;
        target.update();
    }

    /**
     * After reset the item stays inert until a later message 10 supplies a new animation.
     */
    public final void reset() {
        if (target != null) {
            target.clear();
            target = null;
        }
    }

    /**
     * Message 10 always consumes a short id and reports itself handled, but an unknown id leaves
     * the current target in place.
     */
    public boolean handleUpdate(final int msgType, final PacketReader packet) {
        if (super.handleUpdate(msgType, packet)) return true;
        switch (msgType) {
            case 10: {
                final SpriteAnimation newTarget = IdTable.getRecord(packet.readShort());
                if (newTarget != null) {
                    setTarget(newTarget);
                }
                return true;
            }
        }
        return false;
    }
}
