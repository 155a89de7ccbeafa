/*
 * Holds a set of Frame sequences for one battle slot and plays them on a tick clock. update
 * advances the current Frame once every ticksPerFrame calls and, when that Frame reports it is all
 * done, switches to the queued nextFrame. paint draws only the current Frame, at the slot's scene
 * position plus a base offset. dispose releases every Frame and nulls the array, so update and
 * paint cannot be used afterwards.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Animation {
    /**
     * Shared by all instances; with the value 1, each update call advances the current frame.
     */
    private static byte ticksPerFrame = 1;
    private byte tickCounter = 0;
    private Frame[] frames = null;
    private byte currentFrame = 0;
    /**
     * Index of the sequence to switch to when the current one finishes; -1 or any index outside
     * the array keeps the current sequence playing.
     */
    protected byte nextFrame = -1;
    private short offsetX = 0;
    private short offsetY = 0;
    private byte baseX = 0;
    private byte baseY = 0;
    public boolean hidden = false;

    public Animation(byte slot, short[][] spriteIds, byte[][] offsetXs, byte[][] offsetYs, short[][] frameSetIds, byte baseX, byte baseY) {
        // 初始化帧序列
        this.frames = new Frame[spriteIds.length];
        for (int i = 0; i < this.frames.length; i++) {
            byte[] frameOffsetX = null;
            byte[] frameOffsetY = null;

            // 选择合适的 frameOffsetX 和 frameOffsetY
            if (offsetXs != null) {
                frameOffsetX = offsetXs[i];
            }
            if (offsetYs != null) {
                frameOffsetY = offsetYs[i];
            }

            // Entry i of each array describes sequence i, so frameSetIds must be at least as long
            // as spriteIds; either offset array may be null as a whole, but a non-null one must
            // not be shorter.
            this.frames[i] = new Frame(spriteIds[i], frameOffsetX, frameOffsetY, frameSetIds[i]);
        }

        // 初始化偏移量
        this.offsetX = (short)BattleScene.getPositionX(slot);
        this.offsetY = (short)BattleScene.getPositionY(slot);
        this.baseX = baseX;
        this.baseY = baseY;
    }

    public final void update() {
        // 帧更新时机控制
        this.tickCounter++;
        if (this.tickCounter >= ticksPerFrame) {
            this.frames[this.currentFrame].update();

            // 当前帧完成且有下一帧时更新索引
            if ((this.frames[this.currentFrame].isAllDone() || this.currentFrame == -1) && this.nextFrame >= 0 && this.nextFrame < this.frames.length) {
                this.currentFrame = this.nextFrame;
                this.frames[this.currentFrame].reset();
                // After a switch the queue points back at sequence 0, so the new sequence plays
                // once and playback then falls back to sequence 0 unless nextFrame is set again.
                this.nextFrame = 0;
            }

            this.tickCounter = 0;
        }
    }

    // 绘制当前帧
    public final void paint(Graphics g) {
        // The draw position is slot position plus base; for example, a slot at (120, 80) with base
        // (-8, 4) draws at (112, 84).
        this.frames[this.currentFrame].paint(g, this.offsetX + this.baseX, this.offsetY + this.baseY);
    }

    public final void dispose() {
        for (int i = 0; i < this.frames.length; i++) {
            this.frames[i].release();
            this.frames[i] = null;
        }
        this.frames = null;
    }
}
