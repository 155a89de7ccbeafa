/*
 * Three checks on RichText markup: a picture tag measures as the registered sprite's size, an icon
 * tag followed by a letter adds no width and only one font line of height, and a string cut off
 * inside a background tag draws without throwing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import zalbenix.main.ClientSetup;

/** Drawing and measuring marked-up text, called directly (the MIDlet only supplies the fonts). */
public class RichTextTest {
    @Test
    public void aPictureTagIsMeasuredWithThePictureItDraws() {
        Phone.start();
        // Registered with sizes 50 and 500, the figures the tag measures back.
        SpriteRegistry.addSprite(0x7f1, (short) 1, 0, 0, 50, 500);
        assertEquals(50, RichText.measureWidth("{P7f1}"));
        assertEquals(500, RichText.measureHeight("{P7f1}", (short) 100));
    }

    @Test
    public void anIconTagWithALetterIsSkipped() {
        Phone.start();
        RichText.drawTextBox(Image.createImage(100, 100).getGraphics(), "{I1a}", 0, 0, 100, 100);
        assertEquals(0, RichText.measureWidth("{I1a}"));
        assertEquals(ClientSetup.fontHeight, RichText.measureHeight("{I1a}", (short) 100));
    }

    @Test
    public void aTextEndingInsideABackgroundTagIsDrawn() {
        Phone.start();
        RichText.drawTextBox(Image.createImage(100, 100).getGraphics(), "{BC12", 0, 0, 100, 100);
    }
}
