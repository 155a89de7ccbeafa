package unnamed;

import zalbenix.main.ActionHandler;
import zalbenix.main.GameScreen;

/**
 * Routes one buffered packet, by its class id, to the reader that parses it. Called by
 * ConnectionThread while holding GameContext.renderer; PacketReader.getInstance() already holds the
 * packet. Unknown ids are ignored: the packet is already buffered, so skipping it is safe.
 *
 * The constants below are the one list of class ids; the stand-in server uses them too. Ids 1-16
 * are the tree's own readers (wire layouts in those classes). From 17 on, each id hands one
 * existing method its arguments, read in the method's parameter order, each in its Java type:
 * int i32, short i16, byte i8, boolean one byte, String readString (u16 length + UTF-8), byte[]
 * readBytes (u16 length + bytes), short[][] i8 rows then per row i8 n + n x i16. The ItemPanel
 * builders first read i16 stage, the registered panel they add to.
 */
public final class PacketDispatcher {

    public static final short MISC = 1;             // PacketHandler2.dispatch: i8 op + its fields
    public static final short MAP = 2;              // SceneLoader2.load
    public static final short SPRITE_UPDATE = 3;    // SpriteUpdateReader.readSpriteUpdate
    public static final short TILES = 4;            // StateUpdater2.apply
    public static final short TILE_FLAGS = 5;       // StatusHandler.applyUpdate
    public static final short CHAT_PANEL = 6;       // StageLoader.loadStage (slot 2)
    public static final short TIP_PANEL = 7;        // RecordLoader2.loadEntity (slot 13)
    public static final short PANEL = 8;            // MapLoader.readDialog
    public static final short OPTIONS = 9;          // RecordLoader.loadRecords
    public static final short BATTLE = 10;          // SceneLoader.loadScene (slot 8)
    public static final short BATTLE_ANIMATION = 11; // PacketHandler.readMapPacket
    public static final short MAP_DATA = 12;        // MapDataReader.read
    public static final short FRAME_OFFSETS = 13;   // ShortTableReader.read
    public static final short SAVE_SPRITE = 14;     // PlayerCommand.readMapData
    public static final short REQUEST = 15;         // ReportSender.send
    public static final short ITEM_UPDATE = 16;     // updateItem below
    public static final short SLOT = 17;            // ScreenStack.setValue on the current screen
    public static final short ITEM_TABLE = 18;      // ItemTable.addEntry
    public static final short IMAGE = 19;           // ImageCache.loadImage(short, int, int, byte[])
    public static final short SPRITE = 20;          // SpriteRegistry.addSprite (7 arguments)
    public static final short ANIMATION = 21;       // IdTable.add
    public static final short TEXT_ITEM = 22;       // ItemPanel.addTextItem
    public static final short LINK_ITEM = 23;       // ItemPanel.addLinkItem
    public static final short IMAGE_ITEM = 24;      // ItemPanel.addImageLinkItem
    public static final short TEXT = 25;            // TextTable.put
    public static final short ACTION = 26;          // ActionHandler.handleAction
    public static final short STATUS_TEXT = 27;     // ConnectionThread.setStatusText
    public static final short LOADING = 28;         // boolean GameScreen.paused2 (false ends loading)
    public static final short HUD_MESSAGE = 29;     // ChatScreen.pushMessage
    public static final short CHOICE_ITEM = 60;     // ItemPanel.addChoiceItem
    public static final short ARG = 61;             // ArgLookup.add
    public static final short PENDING_KEY = 62;     // ItemPanel.setPendingKey

    static void dispatch(short classId) {
        PacketReader reader = PacketReader.getInstance();
        switch (classId) {
            case MISC: PacketHandler2.dispatch(reader); break;
            case MAP: SceneLoader2.load(reader); break;
            case SPRITE_UPDATE: SpriteUpdateReader.readSpriteUpdate(reader); break;
            case TILES: StateUpdater2.apply(reader); break;
            case TILE_FLAGS: StatusHandler.applyUpdate(reader); break;
            case CHAT_PANEL: StageLoader.loadStage(reader); break;
            case TIP_PANEL: RecordLoader2.loadEntity(reader); break;
            case PANEL: MapLoader.readDialog(reader); break;
            case OPTIONS: RecordLoader.loadRecords(reader); break;
            case BATTLE: SceneLoader.loadScene(reader); break;
            case BATTLE_ANIMATION: PacketHandler.readMapPacket(reader); break;
            case MAP_DATA: MapDataReader.read(reader); break;
            case FRAME_OFFSETS: ShortTableReader.read(reader); break;
            case SAVE_SPRITE: PlayerCommand.readMapData(reader); break;
            case REQUEST: ReportSender.send(reader); break;
            case ITEM_UPDATE: updateItem(reader); break;
            case SLOT:
                GameContext.getCurrentScreen().setValue(reader.readInt(), reader.readInt());
                break;
            case ITEM_TABLE:
                ItemTable.addEntry(reader.readShort(), reader.readShort(), reader.readShort(), reader.readByte(),
                        reader.readByte(), reader.readByte(), reader.readByte(), reader.readShort(), reader.readShort(),
                        reader.readShort(), reader.readShort(), reader.readShort(), reader.readInt());
                break;
            case IMAGE:
                ImageCache.loadImage(reader.readShort(), reader.readInt(), reader.readInt(), reader.readBytes());
                break;
            case SPRITE:
                SpriteRegistry.addSprite(reader.readInt(), reader.readShort(), reader.readInt(), reader.readInt(),
                        reader.readInt(), reader.readInt(), reader.readByte());
                break;
            case ANIMATION:
                IdTable.add(reader.readShort(), readShortRows(reader), reader.readByte(), reader.readBoolean(),
                        reader.readShort(), reader.readShort());
                break;
            case TEXT_ITEM:
                BattleRegistry.find(reader.readShort()).addTextItem(reader.readShort(), reader.readShort(),
                        reader.readShort(), reader.readShort(), reader.readShort(), reader.readString());
                break;
            case LINK_ITEM:
                BattleRegistry.find(reader.readShort()).addLinkItem(reader.readShort(), reader.readShort(),
                        reader.readShort(), reader.readShort(), reader.readShort(), reader.readString(),
                        reader.readInt(), reader.readString());
                break;
            case IMAGE_ITEM:
                BattleRegistry.find(reader.readShort()).addImageLinkItem(reader.readShort(), reader.readShort(),
                        reader.readShort(), reader.readShort(), reader.readShort(), reader.readInt());
                break;
            case TEXT: TextTable.put(reader.readInt(), reader.readString()); break;
            case ACTION: ActionHandler.handleAction(reader.readInt()); break;
            case STATUS_TEXT: ConnectionThread.setStatusText(reader.readString()); break;
            case LOADING: GameScreen.paused2 = reader.readBoolean(); break;
            case HUD_MESSAGE: ChatScreen.pushMessage(reader.readString()); break;
            case CHOICE_ITEM:
                BattleRegistry.find(reader.readShort()).addChoiceItem(reader.readShort(), reader.readShort(),
                        reader.readShort(), reader.readShort(), reader.readShort(), reader.readString(), reader.readInt(),
                        reader.readInt(), reader.readString(), reader.readString());
                break;
            case ARG: ArgLookup.add(reader.readInt(), reader.readInt()); break;
            case PENDING_KEY: BattleRegistry.find(reader.readShort()).setPendingKey(reader.readInt()); break;
            default: break;
        }
    }

    private static short[][] readShortRows(PacketReader reader) {
        short[][] rows = new short[reader.readByte()][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new short[reader.readByte()];
            for (int j = 0; j < rows[i].length; j++) {
                rows[i][j] = reader.readShort();
            }
        }
        return rows;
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
