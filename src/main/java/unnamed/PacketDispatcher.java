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
 * builders first read i16 stage, the registered panel they add to. While the traffic-saving level
 * (RMS record 4) is not 0, IMAGE, SPRITE and ANIMATION also keep what they get in srcRMS, imgRMS and
 * sprRMS, in the order received; ids 73-75 load one back by its record.
 */
public final class PacketDispatcher {

    public static final short MISC = 1;             // MiscPacketHandler.dispatch: i8 op + its fields
    public static final short MAP = 2;              // FightMapLoader.load
    public static final short SPRITE_UPDATE = 3;    // SpriteUpdateReader.readSpriteUpdate
    public static final short TILES = 4;            // TileUpdater.apply
    public static final short TILE_FLAGS = 5;       // TileFlagUpdater.applyUpdate
    public static final short CHAT_PANEL = 6;       // ChatPanelLoader.loadPanel (slot 2)
    public static final short TIP_PANEL = 7;        // TipPanelLoader.loadPanel (slot 13)
    public static final short PANEL = 8;            // PanelLoader.loadPanel
    public static final short OPTIONS = 9;          // OptionLoader.loadOptions
    public static final short BATTLE = 10;          // BattleSceneLoader.loadScene (slot 8)
    public static final short BATTLE_ANIMATION = 11; // BattleSlotHandler.readSlot
    public static final short MAP_DATA = 12;        // MapDataReader.read
    public static final short FRAME_OFFSETS = 13;   // ShortTableReader.read
    public static final short SAVE_SPRITE = 14;     // SpriteSaver.read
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
    public static final short LOADING = 28;         // boolean GameScreen.loading (false ends loading)
    public static final short HUD_MESSAGE = 29;     // ChatScreen.pushMessage
    public static final short BATTLE_TEXT = 40;     // BattleScene.queueSlot on the panel i16 stage
    public static final short BATTLE_EFFECT = 41;   // BattleScene.queueEffect on the panel i16 stage
    public static final short BATTLE_MESSAGE = 42;  // BattleScene.queueMessage on the panel i16 stage
    public static final short BATTLE_NAME = 43;     // BattleScene.queueName on the panel i16 stage
    public static final short BATTLE_TARGET = 44;   // BattleScene.queueTarget on the panel i16 stage
    public static final short BATTLE_CHOICE = 45;   // BattleScene.addRecent
    public static final short EFFECT = 46;          // ItemRegistry.add(new SpriteSlot(4 shorts))
    public static final short NAME_ITEM = 47;       // ItemPanel.addTableTextItem (shows a TextTable text)
    public static final short CHAT_LINE = 50;       // ChatScreen.addItem(String, int, boolean, int)
    public static final short TICKER = 51;          // ChatScreen.loadCurrentText
    public static final short OPTION_MENU = 52;     // new OptionMenu, setOrigin, registered
    public static final short ARG = 53;             // ArgLookup.add
    public static final short PENDING_KEY = 54;     // ItemPanel.setBackAction
    public static final short CHOICE_ITEM = 60;     // ItemPanel.addChoiceItem
    public static final short SRC_VERSION = 70;     // RecordStorage.saveSrcVersion (another value drops srcRMS)
    public static final short IMG_VERSION = 71;     // RecordStorage.saveImgVersion (another value drops imgRMS)
    public static final short SPR_VERSION = 72;     // RecordStorage.saveSprVersion (another value drops sprRMS)
    public static final short CACHED_IMAGE = 73;    // i32 srcRMS record: ImageCache.loadImage(..., 17, ...)
    public static final short CACHED_SPRITE = 74;   // i32 imgRMS entry: SpriteRegistry.addSprite(SpriteInfo)
    public static final short CACHED_ANIMATION = 75; // i32 sprRMS record: IdTable.add through LevelData

    static void dispatch(short classId) {
        PacketReader reader = PacketReader.getInstance();
        switch (classId) {
            case MISC: MiscPacketHandler.dispatch(reader); break;
            case MAP: FightMapLoader.load(reader); break;
            case SPRITE_UPDATE: SpriteUpdateReader.readSpriteUpdate(reader); break;
            case TILES: TileUpdater.apply(reader); break;
            case TILE_FLAGS: TileFlagUpdater.applyUpdate(reader); break;
            case CHAT_PANEL: ChatPanelLoader.loadPanel(reader); break;
            case TIP_PANEL: TipPanelLoader.loadPanel(reader); break;
            case PANEL: PanelLoader.loadPanel(reader); break;
            case OPTIONS: OptionLoader.loadOptions(reader); break;
            case BATTLE: BattleSceneLoader.loadScene(reader); break;
            case BATTLE_ANIMATION: BattleSlotHandler.readSlot(reader); break;
            case MAP_DATA: MapDataReader.read(reader); break;
            case FRAME_OFFSETS: ShortTableReader.read(reader); break;
            case SAVE_SPRITE: SpriteSaver.read(reader); break;
            case REQUEST: ReportSender.send(reader); break;
            case ITEM_UPDATE: updateItem(reader); break;
            case SLOT:
                // Java evaluates arguments left to right, so the wire order is the parameter
                // order; here the first int is the key and the second the value.
                GameContext.getCurrentScreen().setValue(reader.readInt(), reader.readInt());
                break;
            case ITEM_TABLE:
                ItemTable.addEntry(reader.readShort(), reader.readShort(), reader.readShort(), reader.readByte(),
                        reader.readByte(), reader.readByte(), reader.readByte(), reader.readShort(), reader.readShort(),
                        reader.readShort(), reader.readShort(), reader.readShort(), reader.readInt());
                break;
            case IMAGE: {
                short id = reader.readShort();
                // Width and height are i32 on the wire, although the id is i16.
                int width = reader.readInt(), height = reader.readInt();
                byte[] data = reader.readBytes();
                ImageCache.loadImage(id, width, height, data);
                if (RecordStorage.loadCacheLevel() > 0) { // the traffic-saving level: keep it for CACHED_IMAGE
                    // The record is written only after the image has loaded, and stores the same
                    // bytes, id and size.
                    RecordStorage.appendSrcRecord(data, id, width, height);
                }
                break;
            }
            case SPRITE: {
                // Four of the ints are cut to short, keeping the low 16 bits. For example, 70000
                // becomes 4464.
                SpriteInfo info = new SpriteInfo(reader.readInt(), reader.readShort(), (short) reader.readInt(),
                        (short) reader.readInt(), (short) reader.readInt(), (short) reader.readInt(), reader.readByte());
                SpriteRegistry.addSprite(info);
                if (RecordStorage.loadCacheLevel() > 0) {
                    RecordStorage.appendImageData(imageEntry(info));
                }
                break;
            }
            case ANIMATION: {
                short key = reader.readShort();
                short[][] frames = readShortRows(reader);
                byte loopCount = reader.readByte();
                boolean oneShot = reader.readBoolean();
                short originX = reader.readShort(), originY = reader.readShort();
                IdTable.add(key, frames, loopCount, oneShot, originX, originY);
                if (RecordStorage.loadCacheLevel() > 0) {
                    // The row count is stored as a byte and oneShot as 1 or 0; CACHED_ANIMATION
                    // turns it back with != 0.
                    RecordStorage.saveSprite(key, originX, originY, (byte) frames.length, frames, loopCount,
                            (byte) (oneShot ? 1 : 0));
                }
                break;
            }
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
            case LOADING: GameScreen.loading = reader.readBoolean(); break;
            case HUD_MESSAGE: ChatScreen.pushMessage(reader.readString()); break;
            case BATTLE_TEXT:
                ((BattleScene) BattleRegistry.find(reader.readShort())).queueSlot(reader.readByte(), reader.readByte(),
                        reader.readByte());
                break;
            case BATTLE_EFFECT:
                ((BattleScene) BattleRegistry.find(reader.readShort())).queueEffect(reader.readByte(),
                        reader.readByte(), reader.readShort());
                break;
            case BATTLE_MESSAGE:
                ((BattleScene) BattleRegistry.find(reader.readShort())).queueMessage(reader.readByte(),
                        reader.readByte(), reader.readString());
                break;
            case BATTLE_NAME:
                ((BattleScene) BattleRegistry.find(reader.readShort())).queueName(reader.readByte(), reader.readShort(),
                        reader.readString());
                break;
            case BATTLE_TARGET:
                ((BattleScene) BattleRegistry.find(reader.readShort())).queueTarget(reader.readByte(),
                        reader.readByte(), reader.readShort(), reader.readShort(), reader.readShort());
                break;
            case BATTLE_CHOICE: BattleScene.addRecent(reader.readInt()); break;
            case EFFECT:
                ItemRegistry.add(new SpriteSlot(reader.readShort(), reader.readShort(), reader.readShort(),
                        reader.readShort()));
                break;
            case NAME_ITEM:
                BattleRegistry.find(reader.readShort()).addTableTextItem(reader.readShort(), reader.readShort(),
                        reader.readShort(), reader.readShort(), reader.readShort(), reader.readInt());
                break;
            case CHAT_LINE:
                ((ChatScreen) BattleRegistry.find(reader.readShort())).addItem(reader.readString(), reader.readInt(),
                        reader.readBoolean(), reader.readInt());
                break;
            case TICKER: ChatScreen.loadCurrentText(); break;
            case OPTION_MENU:
                // The constructor's four shorts come first and setOrigin's three after, in call
                // order.
                OptionMenu menu = new OptionMenu(GameContext.getCurrentScreen(), reader.readShort(), reader.readShort(),
                        reader.readShort(), reader.readShort());
                menu.setOrigin(reader.readShort(), reader.readShort(), reader.readShort());
                // The menu is registered only after its origin is set.
                BattleRegistry.register(menu);
                break;
            case ARG: ArgLookup.add(reader.readInt(), reader.readInt()); break;
            case PENDING_KEY: BattleRegistry.find(reader.readShort()).setBackAction(reader.readInt()); break;
            case CHOICE_ITEM:
                BattleRegistry.find(reader.readShort()).addChoiceItem(reader.readShort(), reader.readShort(),
                        reader.readShort(), reader.readShort(), reader.readShort(), reader.readString(), reader.readInt(),
                        reader.readInt(), reader.readString(), reader.readString());
                break;
            case SRC_VERSION: RecordStorage.saveSrcVersion(reader.readInt()); break;
            case IMG_VERSION: RecordStorage.saveImgVersion(reader.readInt()); break;
            case SPR_VERSION: RecordStorage.saveSprVersion(reader.readInt()); break;
            case CACHED_IMAGE: {
                byte[] record = RecordStorage.readSrcRecord(reader.readInt());
                int[] fields = RecordStorage.parseIntFields(record);
                // The image bytes start at offset 17 of the record. The int fields supply width
                // (0), height (1), the last argument (2) and the id (3).
                ImageCache.loadImage((short) fields[3], fields[0], fields[1], record, 17, fields[2]);
                break;
            }
            case CACHED_SPRITE: SpriteRegistry.addSprite(RecordStorage.readImageEntry(reader.readInt())); break;
            case CACHED_ANIMATION: {
                LevelData record = RecordStorage.readSprite(reader.readInt());
                IdTable.add(record.code, record.frames, record.loopCount, record.oneShot != 0, record.originX, record.originY);
                break;
            }
            default: break;
        }
    }

    private static short[][] readShortRows(PacketReader reader) {
        // The counts are signed bytes, so 128 or more reads as negative and throws
        // NegativeArraySizeException.
        short[][] rows = new short[reader.readByte()][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new short[reader.readByte()];
            for (int j = 0; j < rows[i].length; j++) {
                rows[i][j] = reader.readShort();
            }
        }
        return rows;
    }

    /** The 13-byte imgRMS entry RecordStorage.readImageEntry reads: six big-endian shorts, the flags. */
    private static byte[] imageEntry(SpriteInfo info) {
        // The id is cut from int to short, so only its low 16 bits are stored.
        short[] fields = {(short) info.id, info.imageId, info.x, info.y, info.width, info.height};
        byte[] entry = new byte[13];
        for (int i = 0; i < fields.length; i++) {
            // The high byte comes first; for example, 0x1234 is stored as 0x12, 0x34. Shorts fill
            // bytes 0-11 and the flags byte 12.
            entry[2 * i] = (byte) (fields[i] >> 8);
            entry[2 * i + 1] = (byte) fields[i];
        }
        entry[12] = info.flags;
        return entry;
    }

    /**
     * i16 stage; i16 itemId; i8 n; n x (i8 flag, payload). Stops at the first flag the item does not
     * take, because that flag's payload cannot be skipped. A missing panel or item is ignored.
     */
    private static void updateItem(PacketReader reader) {
        short stage = reader.readShort();
        short itemId = reader.readShort();
        // The count is signed, so 128 or more reads as negative and the loop runs no times.
        byte count = reader.readByte();
        ItemPanel panel = BattleRegistry.find(stage);
        GameItem item = panel != null ? panel.getItemById(itemId) : null;
        if (item == null) {
            // The update bytes stay unread; the packet is already buffered, so nothing follows
            // from leaving them.
            return;
        }
        for (int i = 0; i < count; i++) {
            // The type byte is read here and the item reads that type's payload from the same
            // reader.
            if (!item.handleUpdate(reader.readByte(), reader)) {
                break;
            }
        }
    }
}
