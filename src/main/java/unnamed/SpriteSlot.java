/*
 * Wraps a SpriteAnimation fetched from IdTable by id and draws it at a fixed offset from the given
 * point. Every method tolerates a missing animation: a slot without one counts as finished and
 * paints nothing. dispose clears and drops the animation, so the slot then stays finished.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpriteSlot {
    public short index = -1;
    public int x, y;
    private short offsetX = 0;
    private short offsetY = 0;
    private SpriteAnimation sprite = null; // 实际的动画对象

    public SpriteSlot(short spriteId, short offsetX, short offsetY, short index) {
        this.index = index;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.sprite = IdTable.getRecord(spriteId);
    }

    public final void update() {
        if (this.sprite != null) {
            this.sprite.update();
        }
    }

    public final void paint(Graphics g, int px, int py) {
        if (this.isFinished()) {
            return;
        }
        // Example: offset (4, -6) at point (100, 50) draws at (104, 44).
        this.sprite.paint(g, px + this.offsetX, py + this.offsetY);
    }

    public final void reset() {
        if (this.sprite != null) {
            this.sprite.reset();
        }
    }

    /**
     * Finished means there is no animation or the animation's own finished flag is set.
     */
    public final boolean isFinished() {
        if (this.sprite != null && !this.sprite.finished) {
            return false;
        }
        return true;
    }

    public final void dispose() {
        if (this.sprite != null) {
            this.sprite.clear();
            this.sprite = null;
        }
    }
}
