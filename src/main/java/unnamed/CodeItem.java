package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Element that paints and advances an SpriteAnimation target, clipped to the scene's padded area.
 */
public class CodeItem extends GameItem {

    SpriteAnimation target = null;

    public CodeItem(final int x, final int y, final int width, final int height, final int type, final int sceneId, final SpriteAnimation animationTarget, final String code) {
        super(x, y, width, height, type, sceneId);
        text = code;
        setTarget(animationTarget);
    }

    public final void stop() {
        if (target != null) {
            target.stop();
        }
    }

    /**
     * Replaces the current target without calling clear on it; only reset clears a target.
     */
    private void setTarget(final SpriteAnimation target2) {
        if (this.target != null) {
            this.target = null;
        }
        this.target = target2;
    }

    public void paint(final Graphics graphics, final int offsetX, final int offsetY) {
        int clipW;
        int clipH;

        // Nothing is drawn until the item has an owner and a target.
        if (owner == null || target == null) return;

        int sx = x;
        int sy = y;
        clipW = width;
        clipH = height;
        final short mapId = owner.typeIndex;
        // Clip origin is pulled to 0 while the draw origin keeps the original x and y, so content
        // left or above the edge is cut rather than shifted.
        if (sx < 0) sx = 0;
        if (sy < 0) sy = 0;
        if (sx + clipW > ItemTable.xs[mapId] - ItemTable.flagsA[mapId] - ItemTable.flagsC[mapId]) {
            // Width is trimmed to the scene width minus padding; e.g. sx 100, width 50, usable 120
            // gives clipW 20.
            clipW -= sx + clipW - (ItemTable.xs[mapId] - ItemTable.flagsA[mapId] - ItemTable.flagsC[mapId]);
        }
        if (sy + clipH > ItemTable.ys[mapId] - ItemTable.flagsB[mapId] - ItemTable.flagsD[mapId]) {
            clipH -= sy + clipH - ItemTable.ys[mapId] + ItemTable.flagsB[mapId] + ItemTable.flagsD[mapId];
        }
        target.paint(graphics, x + offsetX, y + offsetY, sx + offsetX, sy + offsetY, clipW, clipH);
    }

    public void update2() {
        if (owner == null || target == null) return;
        target.update();
    }

    public final void reset() {
        if (target != null) {
            target.clear();
            target = null;
        }
    }

    public boolean handleUpdate(final int msgType, final PacketReader packet) {
        if (super.handleUpdate(msgType, packet)) return true;
        switch (msgType) {
            case 10: {
                // Message 10 swaps in the animation for the short id read; an unknown id keeps the
                // old target but the message still counts as handled.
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
