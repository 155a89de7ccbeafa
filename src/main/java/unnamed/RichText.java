/*
 * Draws and measures strings that carry inline brace tags, for a MIDP Graphics. drawWrappedText
 * walks the string one character at a time, wrapping at the area width and stopping once the next
 * line would pass the area bottom, and tracks color, background, outline, font and picture state
 * as the tags arrive; drawTextBox calls it with the area as its own clip. measureHeight and
 * measureWidth skip the same tags but measure with the default font only, adding sprite sizes for
 * icon and picture tags. currentFont is static and shared, and each draw sets it back to the
 * normal font at both its start and its end.
 */
package unnamed;

import zalbenix.main.ClientSetup;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class RichText {
	/**
	 * The font each draw starts and ends with; unlike the three fonts below, which {FS}, {FM} and
	 * {FL} pick from, it is not final.
	 */
	private static Font normalFont=ClientSetup.font;
	private static final Font smallFont=ClientSetup.smallFont;
	private static final Font mediumFont=ClientSetup.defaultFont;
	private static final Font largeFont=ClientSetup.largeFont;
	/**
	 * drawWrappedText measures every character with this font, the {F} tags change it, and each
	 * draw resets it to normalFont on entry and exit.
	 */
	private static Font currentFont=normalFont;
	/**
	 * Holds each value 0 to 15 at its own index, so looking up a decoded hex digit returns it
	 * unchanged before it is shifted into a color or picture index.
	 */
	private static int[] hexDigits={0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15};
	/**
	 * Copied from ClientSetup.fontHeight when the class loads; every draw starts both its line
	 * height and its font height from it.
	 */
	private static int defaultLineHeight;
	static{
		defaultLineHeight=ClientSetup.fontHeight;
	}
	public RichText(){
	}

    /**
     * The clip arguments of drawWrappedText are right and bottom edges, not sizes, so the area's
     * far edges x + w and y + h are passed; the returned line count is dropped.
     */
    public static void drawTextBox(Graphics g, String s, int x, int y, int w, int h) {

        drawWrappedText(g, s, x, y, w, h, x, y, x + w, y + h);
    }

    // Inline tags: {B}..{/B} outline, {BCrrggbb}..{/BC} background, {Crrggbb} color,
    // {FS}/{FM}/{FL} font, {Inn} icon, {Phhh}..{/P} picture font
    public static int drawWrappedText(Graphics g, String s, int areaX, int areaY, int areaW, int areaH, int clipX, int clipY, int clipW, int clipH) {
        // Returns the number of line breaks taken, whether from '\n' or from wrapping, and counts
        // the one that stops drawing; it returns 0 for a null Graphics or a null or empty string.
        if (g == null || s == null || s.length() <= 0){
        	return 0;
        }
        boolean pictureMode=false;
        int lineCount=0;
        int oldClipX=-1;
        int oldClipY=-1;
        int oldClipW=-1;
        int oldClipH=-1;
        int color=0;
        int bgColor=-1;
        int outline=0;
        int x=areaX;
        int y=areaY;
        int fontH;
        int lineH=fontH=defaultLineHeight;
        short picIndex=-1;

        currentFont=normalFont;
        g.setFont(normalFont);
        // When this branch runs, the current clip is saved and replaced by the intersection of the
        // area with the given edges: area (10,20) size 100x50 with edges (0,0,200,60) gives left
        // 10, top 20, right 110 and bottom 60, so setClip(10,20,100,40). Otherwise the clip is
        // left alone and nothing is restored at the end.
        if (areaX != clipX || areaY != clipY || areaW != areaX - clipW || areaH != areaY - clipH) {
            oldClipX = g.getClipX();
            oldClipY = g.getClipY();
            oldClipW = g.getClipWidth();
            oldClipH = g.getClipHeight();
            if (areaX > clipX) {
                clipX = areaX;
            }

            if (areaY > clipY) {
                clipY = areaY;
            }

            if (areaX + areaW < clipW) {
                clipW = areaX + areaW;
            }

            if (areaY + areaH < clipH) {
                clipH = areaY + areaH;
            }

            g.setClip(clipX, clipY, clipW - clipX, clipH - clipY);
        }

        // Wrapped and newline lines return to lMargin, and the height limit is measured from
        // tMargin.
        int lMargin=areaX;
        int tMargin=areaY;
        g.setColor(color);
        int strLen=s.length();
        // Only the first line starts one pixel right of areaX; later lines start at lMargin
        // itself.
        x++;
        for (int i = 0; i < strLen; i++) {
            char c = s.charAt(i);
            // A newline resets lineH to the current font height, so a tall icon or picture only
            // heightens the line it sits on; drawing stops once the next line's bottom would pass
            // tMargin + areaH.
            if (c == '\n') {
                x = lMargin;
                y += lineH;
                lineH = fontH;
                lineCount++;
                if (y + lineH > tMargin + areaH) {
                    break;
                }
            } else {
                // charW is measured before the [#SPACE] check below, so that blank wraps and
                // advances by the width of '['. '{' is exempt from wrapping, so a tag never starts
                // a new line by itself; e.g. lMargin 10, areaW 100, x 105 and charW 6 give 101 >=
                // 100, so the line wraps first.
                int charW=currentFont.charWidth(c);
                if (c != '{' && (x + charW)- lMargin>= areaW) {
                    x = lMargin;
                    y += lineH;
                    lineH = fontH;
                    lineCount++;
                    if (y + lineH > tMargin + areaH) {
                        break;
                    }
                }
                // "[#SPACE]" is drawn as a single blank
                if (c == '[' && i + 7 < strLen) {
                    if (s.charAt(i + 1) == '#' && s.charAt(i + 2) == 'S') {
                        if (s.charAt(i + 7) == ']') {
                            if (s.charAt(i + 3) == 'P' && s.charAt(i + 4) == 'A' && s.charAt(i + 5) == 'C' && s.charAt(i + 6) == 'E') {
                                c = ' ';
                                // i lands on ']', and the loop increment steps past it.
                                i += 7;
                            }
                        }
                    }
                }
                // A '{' followed by an unknown letter is consumed without being drawn and i is not
                // advanced, so the letters after it are drawn as text; a '{' that ends the string
                // fails this test and is drawn like any character.
                if (c == '{' && i + 1 < strLen) {
                    switch (s.charAt(i + 1)) {
                    // {B} turns the outline on; the background tag {BCrrggbb} is ten characters
                    // long, with its '}' at i + 9.
                    case 'B':
                        if (i + 2 < strLen) {
                            if (s.charAt(i + 2) == '}') {
                                outline=1;
                                i += 2;
                            } else if (s.charAt(i + 2) == 'C' && i + 9 < strLen && s.charAt(i + 9) == '}') {
                                // The six hex digits are decoded in red, green, blue order; e.g.
                                // {BC00FF80} decodes to 0,0,15,15,8,0 and packs to 0x00FF80.
                                int redHi;
                                // The char is cut to its low byte, then 48-57 ('0'-'9'), 65-70
                                // ('A'-'F') and 97-102 ('a'-'f') map to 0-15; any other value
                                // becomes -1.
                                if ((redHi = (byte) s.charAt(i + 3)) >= 48 && redHi <= 57) {
                                    redHi = redHi - 48;
                                } else if (redHi >= 65 && redHi <= 70) {
                                    redHi = redHi + 10 - 65;
                                } else if (redHi >= 97 && redHi <= 102) {
                                    redHi = redHi + 10 - 97;
                                } else {
                                    redHi = -1;
                                }
                                int redLo;
                                if ((redLo = (byte) s.charAt(i + 4)) >= 48 && redLo <= 57) {
                                    redLo = redLo - 48;
                                } else if (redLo >= 65 && redLo <= 70) {
                                    redLo = redLo + 10 - 65;
                                } else if (redLo >= 97 && redLo <= 102) {
                                    redLo = redLo + 10 - 97;
                                } else {
                                    redLo = -1;
                                }
                                int greenHi;
                                if ((greenHi = (byte) s.charAt(i + 5)) >= 48 && greenHi <= 57) {
                                    greenHi = greenHi - 48;
                                } else if (greenHi >= 65 && greenHi <= 70) {
                                    greenHi = greenHi + 10 - 65;
                                } else if (greenHi >= 97 && greenHi <= 102) {
                                    greenHi = greenHi + 10 - 97;
                                } else {
                                    greenHi = -1;
                                }
                                int greenLo;
                                if ((greenLo = (byte) s.charAt(i + 6)) >= 48 && greenLo <= 57) {
                                    greenLo = greenLo - 48;
                                } else if (greenLo >= 65 && greenLo <= 70) {
                                    greenLo = greenLo + 10 - 65;
                                } else if (greenLo >= 97 && greenLo <= 102) {
                                    greenLo = greenLo + 10 - 97;
                                } else {
                                    greenLo = -1;
                                }
                                int blueHi;
                                if ((blueHi = (byte) s.charAt(i + 7)) >= 48 && blueHi <= 57) {
                                    blueHi = blueHi - 48;
                                } else if (blueHi >= 65 && blueHi <= 70) {
                                    blueHi = blueHi + 10 - 65;
                                } else if (blueHi >= 97 && blueHi <= 102) {
                                    blueHi = blueHi + 10 - 97;
                                } else {
                                    blueHi = -1;
                                }
                                int blueLo;
                                if ((blueLo = (byte) s.charAt(i + 8)) >= 48 && blueLo <= 57) {
                                    blueLo = blueLo - 48;
                                } else if (blueLo >= 65 && blueLo <= 70) {
                                    blueLo = blueLo + 10 - 65;
                                } else if (blueLo >= 97 && blueLo <= 102) {
                                    blueLo = blueLo + 10 - 97;
                                } else {
                                    blueLo = -1;
                                }
                                // A bad digit gives background 0, black, which is still >= 0, so
                                // backgrounds are still filled behind later characters.
                                if (redHi == -1 || redLo == -1 || greenHi == -1 || greenLo == -1 || blueHi == -1 || blueLo == -1) {
                                    bgColor = 0;
                                } else {
                                    bgColor = (hexDigits[blueLo] | hexDigits[blueHi] << 4 | hexDigits[greenLo] << 8 | hexDigits[greenHi] << 12 | hexDigits[redLo] << 16 | hexDigits[redHi] << 20);
                                }
                                // i lands on the closing '}', which the loop increment skips.
                                i += 9;
                            }
                        }
                        // Every B, C or F tag ends picture mode, even one that did not match, and
                        // sets the clip again from the edges computed above.
                        if (pictureMode) {
                            g.setClip(clipX, clipY, clipW - clipX, clipH - clipY);
                            pictureMode = false;
                        }
                        break;
                    case 'C':
                        if (i + 8 < strLen) {
                            // {Crrggbb} is nine characters with '}' at i + 8; the color is applied
                            // at once, is black when any digit is bad, and is also the color the
                            // outline branch restores.
                            if (s.charAt(i + 8) == '}') {
                                int redHi;
                                if ((redHi = (byte) s.charAt(i + 2)) >= 48 && redHi <= 57) {
                                    redHi = redHi - 48;
                                } else if (redHi >= 65 && redHi <= 70) {
                                    redHi = redHi + 10 - 65;
                                } else if (redHi >= 97 && redHi <= 102) {
                                    redHi = redHi + 10 - 97;
                                } else {
                                    redHi = -1;
                                }
                                int redLo;
                                if ((redLo = (byte) s.charAt(i + 3)) >= 48 && redLo <= 57) {
                                    redLo = redLo - 48;
                                } else if (redLo >= 65 && redLo <= 70) {
                                    redLo = redLo + 10 - 65;
                                } else if (redLo >= 97 && redLo <= 102) {
                                    redLo = redLo + 10 - 97;
                                } else {
                                    redLo = -1;
                                }
                                int greenHi;
                                if ((greenHi = (byte) s.charAt(i + 4)) >= 48 && greenHi <= 57) {
                                    greenHi = greenHi - 48;
                                } else if (greenHi >= 65 && greenHi <= 70) {
                                    greenHi = greenHi + 10 - 65;
                                } else if (greenHi >= 97 && greenHi <= 102) {
                                    greenHi = greenHi + 10 - 97;
                                } else {
                                    greenHi = -1;
                                }
                                int greenLo;
                                if ((greenLo = (byte) s.charAt(i + 5)) >= 48 && greenLo <= 57) {
                                    greenLo = greenLo - 48;
                                } else if (greenLo >= 65 && greenLo <= 70) {
                                    greenLo = greenLo + 10 - 65;
                                } else if (greenLo >= 97 && greenLo <= 102) {
                                    greenLo = greenLo + 10 - 97;
                                } else {
                                    greenLo = -1;
                                }
                                int blueHi;
                                if ((blueHi = (byte) s.charAt(i + 6)) >= 48 && blueHi <= 57) {
                                    blueHi = blueHi - 48;
                                } else if (blueHi >= 65 && blueHi <= 70) {
                                    blueHi = blueHi + 10 - 65;
                                } else if (blueHi >= 97 && blueHi <= 102) {
                                    blueHi = blueHi + 10 - 97;
                                } else {
                                    blueHi = -1;
                                }
                                int blueLo;
                                if ((blueLo = (byte) s.charAt(i + 7)) >= 48 && blueLo <= 57) {
                                    blueLo = blueLo - 48;
                                } else if (blueLo >= 65 && blueLo <= 70) {
                                    blueLo = blueLo + 10 - 65;
                                } else if (blueLo >= 97 && blueLo <= 102) {
                                    blueLo = blueLo + 10 - 97;
                                } else {
                                    blueLo = -1;
                                }
                                if (redHi == -1 || redLo == -1 || greenHi == -1 || greenLo == -1 || blueHi == -1 || blueLo == -1) {
                                    color = 0;
                                } else {
                                    color = (hexDigits[blueLo] | hexDigits[blueHi] << 4 | hexDigits[greenLo] << 8 | hexDigits[greenHi] << 12 | hexDigits[redLo] << 16 | hexDigits[redHi] << 20);
                                }
                                g.setColor(color);
                                i += 8;
                            }
                        }
                        if (pictureMode) {
                            g.setClip(clipX, clipY, clipW - clipX, clipH - clipY);
                            pictureMode = false;
                        }
                        break;
                    // {FS}, {FM} and {FL} pick a font; any other letter inside a four-character
                    // {F?} tag keeps the current font but still reapplies it and updates fontH.
                    case 'F':
                        if (i + 3 < strLen) {
                            if (s.charAt(i + 3) == '}') {
                                if (s.charAt(i + 2) == 'S') {
                                    currentFont = smallFont;
                                } else if (s.charAt(i + 2) == 'M') {
                                    currentFont = mediumFont;
                                } else if (s.charAt(i + 2) == 'L') {
                                    currentFont = largeFont;
                                }
                                g.setFont(currentFont);
                                // lineH is not raised here, so a larger font only affects line
                                // spacing from the next line break on, while background fills use
                                // the new height at once.
                                fontH = currentFont.getHeight();
                                i += 3;
                            }
                        }
                        if (pictureMode) {
                            g.setClip(clipX, clipY, clipW - clipX, clipH - clipY);
                            pictureMode = false;
                        }
                        break;
                    // {/B} is tested before {/BC}, and since it needs '}' at i + 3 the two never
                    // clash; only {/P} ends picture mode. A '{/' that matches none of them is
                    // skipped and its remaining characters are drawn.
                    case '/':
                        if (i + 3 < strLen && s.charAt(i + 2) == 'B' && s.charAt(i + 3) == '}') {
                            outline=0;
                            i += 3;
                            break;
                        }
                        if (i + 4 < strLen && s.charAt(i + 2) == 'B' && s.charAt(i + 3) == 'C' && s.charAt(i + 4) == '}') {
                            bgColor = -1;
                            i += 4;
                            break;
                        }
                        if (i + 3 < strLen && s.charAt(i + 2) == 'P' && s.charAt(i + 3) == '}') {
                            i += 3;
                            if (pictureMode) {
                                g.setClip(clipX, clipY, clipW - clipX, clipH - clipY);
                                pictureMode = false;
                            }
                        }
                        break;
                    // The tag runs to the first '}' after i + 2; if none exists the '{' is dropped
                    // and the rest is drawn as text.
                    case 'I': {
                        boolean digitsOnly = true;
                        int end;
                        if ((end = s.indexOf("}", i + 2)) != -1) {
                            // A tag with any non-digit before '}' is skipped, not drawn.
                            for (int j = i + 2; j < end; j++) {
                                byte ch;
                                if ((ch = (byte) s.charAt(j)) < 48 || ch > 57) {
                                    digitsOnly = false;
                                    break;
                                }
                            }
                            if (digitsOnly) {
                                // The icon is drawn at the pen position, the pen moves right by
                                // the icon width, and the line grows to the icon height when that
                                // is taller; the width is not checked against the wrap limit.
                                short icon = (short) Integer.parseInt(s.substring(i + 2, end));
                                SpriteRegistry.drawSprite(g, icon, x, y);
                                short iconW = SpriteRegistry.getSpriteWidth(icon);
                                short iconH = SpriteRegistry.getSpriteHeight(icon);
                                x += iconW;
                                if (iconH > lineH) {
                                    lineH = iconH;
                                }
                            }
                            // This sets i to end, e.g. "{I12}" at i 0 gives end 4, and drawing
                            // resumes at index 5.
                            i += end - i;
                        }
                        break;
                    }
                    // Every character up to '}' is read as a hex digit into picIndex, so a string
                    // without a '}' is consumed to its end.
                    case 'P': {
                        int tagLen = 2;
                        boolean validHex = true;
                        picIndex = 0;
                        for (; i + tagLen < strLen && s.charAt(i + tagLen) != '}'; tagLen++) {
                            if (validHex) {
                                int digit;
                                if ((digit = (byte) s.charAt(i + tagLen)) >= 48 && digit <= 57) {
                                    digit = digit - 48;
                                } else if (digit >= 65 && digit <= 70) {
                                    digit = digit + 10 - 65;
                                } else if (digit >= 97 && digit <= 102) {
                                    digit = digit + 10 - 97;
                                } else {
                                    digit = -1;
                                }
                                if (digit == -1) {
                                    validHex = false;
                                } else {
                                    // Each digit shifts four bits into a short, so only the last
                                    // four digits survive; e.g. {P1A} gives 0x1A, which is 26, and
                                    // {P} alone gives 0.
                                    picIndex = (short) (picIndex << 4 | hexDigits[digit]);
                                }
                            }
                        }
                        // Picture mode turns on only when every digit was valid and a '}' was
                        // found; otherwise picIndex becomes -1 and the tag is still skipped.
                        if (validHex && i + tagLen < strLen) {
                            pictureMode = true;
                        } else {
                            pictureMode = false;
                            picIndex = -1;
                        }
                        i += tagLen;
                        break;
                    }
                    default:
                        break;
                    }
                } else if (pictureMode) {
                    // In picture mode each plain character is handed to drawNumber with the
                    // picture index instead of the font, with no background or outline; the pen
                    // moves by the sprite width divided by 12 in integer math, e.g. 120 gives 10.
                    SpriteRegistry.drawNumber(g, picIndex, c, x, y);
                    short picW=SpriteRegistry.getSpriteWidth(picIndex);
                    short picH=SpriteRegistry.getSpriteHeight(picIndex);
                    x += picW / 12;
                    if (lineH < picH) {
                        lineH = picH;
                    }
                } else {
                    // The fill is drawn before the glyph so the glyph stays on top, and is fontH -
                    // 1 pixels high; the previous color is put back afterwards.
                    if (bgColor >= 0) {
                        int oldColor = g.getColor();
                        g.setColor(bgColor);
                        g.fillRect(x, y, charW, fontH-1);
                        g.setColor(oldColor);
                    }
                    // Outlined glyphs are drawn four times in white, shifted one pixel each way,
                    // then once in the current color on top, and take one extra pixel of advance,
                    // so charW 6 moves the pen 7.
                    if (outline == 0) {
                        g.drawChar(c, x, y, 0);
                        x += charW;
                    } else {
                        g.setColor(0xffffff);
                        g.drawChar(c, x+1 , y, 0);
                        g.drawChar(c, x - 1, y, 0);
                        g.drawChar(c,x,y+1, 0);
                        g.drawChar(c,x,y-1, 0);
                        g.setColor(color);
                        g.drawChar(c, x, y, 0);
                        x += charW + 1;
                    }
                }
            }
        }

        // Font and color are reset for the caller; the clip is restored only when it was saved
        // earlier with a positive width and height.
        currentFont = normalFont;
        g.setFont(normalFont);
        g.setColor(0);
        if (oldClipW > 0&& oldClipH > 0) {
            g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        }
        return lineCount;
    }

    /**
     * Counts height in pixels for wrapping at width using only ClientSetup.font, since the {F}
     * tags are skipped without switching fonts. lineH only ever grows, so after a tall icon or
     * picture every later line counts at that height; e.g. three wrapped lines of height 12 with
     * no trailing newline give 12 + 12 + 12 = 36.
     */
    public static short measureHeight(String str, short width) {
        Font font = ClientSetup.font;
        short fontH = (short) ClientSetup.fontHeight;
        short lineW = 0;
        short lineH = fontH;
        short height = 0;
        char[] chars = str.toCharArray();
        int len = chars.length;
        for (short i = 0; i < len; i++) {
            char c;
            if ((c = chars[i]) == '\n') {
                // A newline adds the current line height and starts a new line at width 0.
                height += lineH;
                lineW = 0;
            } else {
                if (c == '[' && i + 7 < len && chars[i + 1] == '#' && chars[i + 2] == 'S' && chars[i + 7] == ']' && chars[i + 3] == 'P' && chars[i + 4] == 'A' && chars[i + 5] == 'C' && chars[i + 6] == 'E') {
                    c = ' ';
                    i += 7;
                }

                // The wrap test runs before tags are recognised, and after [#SPACE] has become '
                // ', so a '{' can start a new line here.
                if (lineW + font.charWidth(c) >= width) {
                    height += lineH;
                    lineW = 0;
                }

                // Tags add nothing to the line width; icons and pictures only raise lineH.
                if (c == '{') {
                    if (i + 8 < len && chars[i + 1] == 'C' && chars[i + 8] == '}') {
                        i += 8;
                    } else if (i + 3 < len && chars[i + 1] == 'F' && chars[i + 3] == '}') {
                        i += 3;
                    } else if (i + 2 < len && chars[i + 1] == 'B' && chars[i + 2] == '}') {
                        i += 2;
                    } else if (i + 1 < len) {
                        if (chars[i + 1] == 'P') {
                            short tagLen = 2;
                            boolean validHex = true;
                            short picIndex = 0;
                            for (; i + tagLen < len && chars[i + tagLen] != '}'; tagLen++) {
                                int digit;
                                if ((digit = (byte) str.charAt(i + tagLen)) >= 48 && digit <= 57) {
                                    digit = digit - 48;
                                } else if (digit >= 65 && digit <= 70) {
                                    digit = digit + 10 - 65;
                                } else if (digit >= 97 && digit <= 102) {
                                    digit = digit + 10 - 97;
                                } else {
                                    digit = -1;
                                }
                                if (digit == -1) {
                                    validHex = false;
                                } else {
                                    picIndex = (short) (picIndex << 4 | hexDigits[digit]);
                                }
                            }
                            // The sprite height is looked up only for an all-hex index, even when
                            // no '}' closed the tag.
                            if (validHex) {
                                short picH = SpriteRegistry.getSpriteHeight(picIndex);
                                if (lineH < picH) {
                                    lineH = picH;
                                }
                            }
                            // i lands on '}', which the loop increment then skips.
                            i += tagLen;
                        } else if (chars[i + 1] == 'I') {
                            boolean digitsOnly = true;
                            int end;
                            if ((end = str.indexOf("}", i + 2)) != -1) {
                                for (int j = i + 2; j < end; j++) {
                                    byte ch;
                                    if ((ch = (byte) str.charAt(j)) < 48 || ch > 57) {
                                        digitsOnly = false;
                                        break;
                                    }
                                }
                                short iconH;
                                if (digitsOnly
                                        && (iconH = SpriteRegistry.getSpriteHeight((short) Integer.parseInt(str.substring(i + 2, end)))) > lineH) {
                                    lineH = iconH;
                                }
                                i += end - i;
                            }
                        } else if (chars[i + 1] == '/') {
                            if (i + 3 < len && (chars[i + 2] == 'P' || chars[i + 2] == 'B') && chars[i + 3] == '}') {
                                i += 3;
                            } else if (i + 4 < len && chars[i + 2] == 'B' && chars[i + 3] == 'C' && chars[i + 4] == '}') {
                                i += 4;
                            }
                        }
                    }
                } else {
                    lineW += font.charWidth(c);
                }
            }
        }

        // The last line is added unless the string ends with a newline, which has already been
        // counted.
        if (chars[len - 1] != '\n') {
            height += lineH;
        }

        return height;
    }

    /**
     * Returns the single-line width in the default font, with no wrapping: plain characters,
     * including newlines, add their font width; a valid {P} tag adds its whole sprite width once;
     * a digit-only {I} tag adds the icon width; and other recognised tags add nothing.
     */
    public static int measureWidth(String str) {
        Font font = ClientSetup.font;
        int w = 0;
        int strLen = str.length();
        for (int i = 0; i < strLen; i++) {
            char c;
            if ((c = str.charAt(i)) == '[' && i + 7 < strLen && str.charAt(i + 1) == '#' && str.charAt(i + 2) == 'S' && str.charAt(i + 7) == ']' && str.charAt(i + 3) == 'P' && str.charAt(i + 4) == 'A' && str.charAt(i + 5) == 'C' && str.charAt(i + 6) == 'E') {
                c = ' ';
                i += 7;
            }

            if (c == '{') {
                if (i + 8 < strLen && str.charAt(i + 1) == 'C' && str.charAt(i + 8) == '}') {
                    i += 8;
                } else if (i + 3 < strLen && str.charAt(i + 1) == 'F' && str.charAt(i + 3) == '}') {
                    i += 3;
                } else if (i + 2 < strLen && str.charAt(i + 1) == 'B' && str.charAt(i + 2) == '}') {
                    i += 2;
                } else if (i + 1 < strLen) {
                    if (str.charAt(i + 1) == 'P') {
                        int tagLen = 2;
                        boolean validHex = true;
                        short picIndex = 0;
                        for (; i + tagLen < strLen && str.charAt(i + tagLen) != '}'; tagLen++) {
                            int digit;
                            if ((digit = (byte) str.charAt(i + tagLen)) >= 48 && digit <= 57) {
                                digit = digit - 48;
                            } else if (digit >= 65 && digit <= 70) {
                                digit = digit + 10 - 65;
                            } else if (digit >= 97 && digit <= 102) {
                                digit = digit + 10 - 97;
                            } else {
                                digit = -1;
                            }
                            if (digit == -1) {
                                validHex = false;
                            } else {
                                picIndex = (short) (picIndex << 4 | hexDigits[digit]);
                            }
                        }
                        if (validHex) {
                            // Unlike drawing, which advances width / 12 per character, this counts
                            // the picture sprite's full width once for the tag.
                            w += SpriteRegistry.getSpriteWidth(picIndex);
                        }
                        i += tagLen;
                    } else if (str.charAt(i + 1) == 'I') {
                        boolean digitsOnly = true;
                        int end;
                        if ((end = str.indexOf("}", i + 2)) != -1) {
                            for (int j = i + 2; j < end; j++) {
                                byte ch;
                                if ((ch = (byte) str.charAt(j)) < 48 || ch > 57) {
                                    digitsOnly = false;
                                    break;
                                }
                            }
                            if (digitsOnly) {
                                w += SpriteRegistry.getSpriteWidth((short) Integer.parseInt(str.substring(i + 2, end)));
                            }
                            i += end - i;
                        }
                    } else if (str.charAt(i + 1) == '/') {
                        if (i + 3 < strLen && (str.charAt(i + 2) == 'P' || str.charAt(i + 2) == 'B') && str.charAt(i + 3) == '}') {
                            i += 3;
                        } else if (i + 4 < strLen && str.charAt(i + 2) == 'B' && str.charAt(i + 3) == 'C' && str.charAt(i + 4) == '}') {
                            i += 4;
                        }
                    }
                }
            } else {
                // A '{' that matches no tag adds nothing, and the characters after it are measured
                // as text.
                w += font.charWidth(c);
            }
        }

        return w;
    }
}
