package unnamed;

import zalbenix.main.GameScreen;

// Reads a batch of entries from a packet and applies them to the fight menu

public final class TileFlagUpdater {
    public static void applyUpdate(final PacketReader packet) {
        int xIndex = 0, yIndex = 0;
        byte frameVal = 0;
        // Both header shorts are read before the map check, so a mismatched batch returns with its
        // entries left unread.
        final short mapId = packet.readShort();
        final short entryCount = packet.readShort();
        GameScreen.getInstance();
        final TileMap menu = GameScreen.getFightMenu();
        if (mapId != menu.getMapId()) return;
        // Each entry is three bytes: x index, y index, frame value.
        for (short i = 0; i < entryCount; i++) {
            xIndex = packet.readByte();
            yIndex = packet.readByte();
            frameVal = packet.readByte();
            // Any ready entry activates the menu; later entries are still consumed.
            if (menu.setTileFlag(xIndex, yIndex, frameVal)) {
                menu.markDirty(true);
            }
        }
    }
}
