package unnamed;

/**
 * Routes one buffered packet, by its class id, to the reader that parses it. Called by
 * ConnectionThread while holding GameContext.renderer; PacketReader.getInstance() already holds the
 * packet. Unknown ids are ignored: the packet is already buffered, so skipping it is safe.
 *
 * <pre>
 *  1 PacketHandler2.dispatch              9 RecordLoader.loadRecords
 *  2 SceneLoader2.load                    10 SceneLoader.loadScene
 *  3 SpriteUpdateReader.readSpriteUpdate  11 PacketHandler.readMapPacket
 *  4 StateUpdater2.apply                  12 MapDataReader.read
 *  5 StatusHandler.applyUpdate            13 ShortTableReader.read
 *  6 StageLoader.loadStage                14 PlayerCommand.readMapData
 *  7 RecordLoader2.loadEntity             15 ReportSender.send
 *  8 MapLoader.readDialog                 16 item update (below)
 * </pre>
 */
public final class PacketDispatcher {

    static void dispatch(short classId) {
        PacketReader reader = PacketReader.getInstance();
        switch (classId) {
            case 1: PacketHandler2.dispatch(reader); break;
            case 2: SceneLoader2.load(reader); break;
            case 3: SpriteUpdateReader.readSpriteUpdate(reader); break;
            case 4: StateUpdater2.apply(reader); break;
            case 5: StatusHandler.applyUpdate(reader); break;
            case 6: StageLoader.loadStage(reader); break;
            case 7: RecordLoader2.loadEntity(reader); break;
            case 8: MapLoader.readDialog(reader); break;
            case 9: RecordLoader.loadRecords(reader); break;
            case 10: SceneLoader.loadScene(reader); break;
            case 11: PacketHandler.readMapPacket(reader); break;
            case 12: MapDataReader.read(reader); break;
            case 13: ShortTableReader.read(reader); break;
            case 14: PlayerCommand.readMapData(reader); break;
            case 15: ReportSender.send(reader); break;
            case 16: updateItem(reader); break;
            default: break;
        }
    }

    /**
     * i16 stage; i16 itemId; i8 n; n x (i8 flag, payload). Stops at the first flag the item does not
     * take, because that flag's payload cannot be skipped. A missing panel or item is ignored.
     */
    private static void updateItem(PacketReader reader) {
        short stage = reader.readShort();
        short itemId = reader.readShort();
        byte count = reader.readByte();
        ItemPanel panel = BattleRegistry.find(stage);
        GameItem item = panel != null ? panel.getItemById(itemId) : null;
        if (item == null) {
            return;
        }
        for (int i = 0; i < count; i++) {
            if (!item.handleUpdate(reader.readByte(), reader)) {
                break;
            }
        }
    }
}
