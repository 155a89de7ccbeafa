/*
 * Decodes one animation record from a packet into per-frame short arrays and hands it, with its
 * loop settings and two further shorts, to RecordStorage.saveSprite. A negative frame or sprite
 * count stops reading and nothing is saved.
 */
package unnamed;

// Parses an animation record from a packet and stores it in sprRMS through RecordStorage.saveSprite

public final class SpriteSaver {
    public static void read(final PacketReader packet) {
        int spriteId, spriteCount, colorVal = 0, layerVal = 0, alphaVal = 0, offsetX = 0, offsetY = 0, indexVal = 0;
        byte frameCount = 0;
        short[][] frames = null;
        final short key = packet.readShort();
        frameCount = packet.readByte();
        if (frameCount < 0) return;
        frames = new short[frameCount][];
        for (int i = 0; i < frameCount; i++) {
            layerVal = packet.readShort();
            colorVal = packet.readShort();
            alphaVal = packet.readByte();
            spriteCount = packet.readByte();
            if (spriteCount < 0) return;
            // Each frame row is a four-value header followed by one triple of sprite id, x offset
            // and y offset per sprite, so 2 sprites give length 4 + 2*3 = 10; alpha is read before
            // the count but stored last in the header.
            frames[i] = new short[4 + spriteCount * 3];
            frames[i][0] = (short) layerVal;
            frames[i][1] = (short) colorVal;
            frames[i][2] = (short) spriteCount;
            frames[i][3] = (short) alphaVal;
            indexVal = 4;
            for (int j = 0; j < spriteCount; j++) {
                spriteId = packet.readShort();
                offsetX = packet.readShort();
                offsetY = packet.readShort();
                frames[i][indexVal] = (short) spriteId;
                frames[i][indexVal + 1] = (short) offsetX;
                frames[i][indexVal + 2] = (short) offsetY;
                indexVal += 3;
            }
        }
        final byte loopCount = packet.readByte();
        final byte oneShot = packet.readByte();
        // Java evaluates arguments left to right, so the first of these two shorts in the packet
        // becomes the first argument.
        RecordStorage.saveSprite(key, packet.readShort(), packet.readShort(), frameCount, frames, loopCount, oneShot);
    }
}
