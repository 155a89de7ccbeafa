/*
 * Reads one sprite update packet and applies it to the map page held by GameScreen. The packet
 * gives an entity type and an animCount by frameCount grid of layer entries, each a sprite id, an
 * x and y offset and a frame-set id. Position, name, kind values, duration, an index value and
 * speed follow. A packet matching the hero's type updates the hero; otherwise the newest entity
 * with that type is updated in place, or a new entity is added when none matches. The reader calls
 * must follow the packet's field order exactly.
 */
package unnamed;

import zalbenix.main.GameScreen;

public final class SpriteUpdateReader
{
    public static void readSpriteUpdate(PacketReader reader)
    {
        int i;
        int j;
        short[][] spriteIds;
        byte[][] offsetX;
        byte[][] offsetY;
        short[][] frameSetIds;
        byte x;
        byte y;
        String displayName;
        byte typeIndex;
        byte kind;
        byte subKind;
        short duration;
        int offset;
        byte speed;
        PathSprite pathSprite = null;
        Widget widget = null;
        int widgets = 0;
        Widget[] widgetList = null;
        String text = null;

        short type = reader.readShort();
        byte animCount = reader.readByte();
        byte frameCount = reader.readByte();

        // A negative count stops before any array is built, and the rest of the packet stays
        // unread.
        if (animCount < 0 || frameCount < 0)
        {
            return;
        }

        // Row i later becomes one Frame whose layers are that row's frameCount entries.
        spriteIds = new short[animCount][frameCount];
        offsetX = new byte[animCount][frameCount];
        offsetY = new byte[animCount][frameCount];
        frameSetIds = new short[animCount][frameCount];

        for (i = 0; i < animCount; i++)
        {
            for (j = 0; j < frameCount; j++)
            {
                spriteIds[i][j] = reader.readShort();
                offsetX[i][j] = reader.readByte();
                offsetY[i][j] = reader.readByte();
                frameSetIds[i][j] = reader.readShort();
            }
        }

        x = reader.readByte();
        y = reader.readByte();
        displayName = reader.readSizedString((byte)1);
        typeIndex = reader.readByte();
        kind = reader.readByte();
        subKind = reader.readByte();
        duration = reader.readShort();
        offset = reader.readInt();
        speed = reader.readByte();


        pathSprite = GameScreen.getMapPage().getHero();
        // The hero may be null, in which case only the entities are searched.
        if (pathSprite != null && type == pathSprite.type)
        {
            pathSprite.setKind(typeIndex, kind);
            // A speed of 0 keeps the current speed.
            if (speed != 0)
            {
                pathSprite.setSpeed(speed);
            }
            pathSprite.loadAnimations(spriteIds, offsetX, offsetY, frameSetIds);

            pathSprite.setPosition(x, y);
            pathSprite.index = offset;
            return;
        }

        widget = null;
        widgets = GameScreen.getMapPage().getEntityCount();
        widgetList = GameScreen.getMapPage().getEntities();
        // Scanning from the end means the most recently added entity wins when several share the
        // type.
        for (j = widgets - 1; j >= 0; j--)
        {
            widget = widgetList[j];
            if (type == widget.type)
            {
                widget.setKind(typeIndex, kind);

                // Flag 32 entities are cast to PathSprite, and each of their animations is rebuilt
                // from the matching grid row, up to the shorter of the two lengths. Any other
                // entity is cast to AnimatedSprite and gets only row 0 as its layer.
                if (widget.hasFlag(32))
                {
                    for (i = 0; i < ((PathSprite)widget).animations.length && i < spriteIds.length; i++)
                    {
                        ((PathSprite)widget).animations[i] = new Frame(spriteIds[i], offsetX[i], offsetY[i], frameSetIds[i]);
                    }

                    if (speed != 0)
                    {
                        ((PathSprite)widget).setSpeed(speed);
                    }
                }
                else if (spriteIds.length > 0)
                {
                    ((AnimatedSprite)widget).layer = new Frame(spriteIds[0], offsetX[0], offsetY[0], frameSetIds[0]);
                }

                widget.index = offset;
                return;
            }
        }

        // not on screen yet: create it
        text = StringCodec.expandColorCodes(displayName);

        // displayName is expanded and used only when a new entity is created; existing entities
        // keep their names.
        widget = GameScreen.getMapPage().addEntity(type, spriteIds, offsetX, offsetY, frameSetIds, x, y, text, typeIndex, kind, subKind, duration, offset);

        // Speed is applied after creation because addEntity does not take it.
        if (widget.hasFlag(32) && speed != 0)
        {
            ((PathSprite)widget).setSpeed(speed);
        }
    }
}
