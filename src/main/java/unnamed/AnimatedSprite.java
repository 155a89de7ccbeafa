/*
 * A widget that runs a Frame animation at its own pace and, once laid out, paints an optional
 * effect and wrapped text beneath that frame. tick updates the effect on every call but steps the
 * frame only once per delay ticks: anchorX holds the delay and anchorY counts the ticks. paint
 * draws the effect, then the text, then the frame, so the frame ends on top. clearLabel releases
 * the Frame and sets layer to null, so tick and paint must not run after it.
 */
package unnamed;

import zalbenix.main.ClientSetup;
import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite extends Widget
{
    public Frame layer = null;

    public AnimatedSprite(int id, short[] spriteIds, byte[] offsetXs, byte[] offsetYs, short[] frameSetIds, int x, int y, String text, int kind, int subKind, byte delay)
    {
        super(id, x, y, text, kind, subKind);
        this.layer = new Frame(spriteIds, offsetXs, offsetYs, frameSetIds);
        // anchorX is reused as the tick delay; with delay 3 and the counter at 0, the first two
        // ticks return early and the third resets the counter and updates the frame.
        this.anchorX = delay;
    }

    public final void tick()
    {
        if (this.active && this.hasLayout && this.effect != null) {
            this.effect.update();
        }

        ++this.anchorY;

        if (this.anchorY < this.anchorX) {
            return;
        } else {
            this.anchorY = 0;
            this.layer.update();
        }
    }

    public final void paint(Graphics graphics, int offsetX, int offsetY)
    {
        if (this.hasLayout) {
            if (this.active && this.effect != null) {
                if (ClientSetup.showSpriteText) {
                    this.effect.paint(graphics, offsetX + this.effectX, offsetY + this.layoutY, 0, 0, ClientSetup.viewWidth, ClientSetup.viewHeight);
                } else {
                    this.effect.paint(graphics, offsetX + this.effectXWithoutText, offsetY + this.layoutY, 0, 0, ClientSetup.viewWidth, ClientSetup.viewHeight);
                }
            }

            if (ClientSetup.showSpriteText) {
                RichText.drawWrappedText(graphics, this.text, offsetX + this.layoutX, offsetY + this.layoutY, this.layoutWidth, this.layoutHeight, 0, 0, ClientSetup.viewWidth, ClientSetup.viewHeight);
            }
        }

        this.layer.paintClipped(graphics, offsetX, offsetY, 0, 0, ClientSetup.viewWidth, ClientSetup.viewHeight);
    }

    public final void paintFrame(Graphics graphics, int offsetX, int offsetY, int clipX, int clipY, int clipWidth, int clipHeight)
    {
        this.layer.paintClipped(graphics, offsetX, offsetY, 0, 0, clipWidth, clipHeight);
    }

    public final void clearLabel()
    {
        super.clearLabel();
        this.layer.release();
        this.layer = null;
    }
}
