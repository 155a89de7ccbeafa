/*
 * Holds the client's global configuration and the shared loading, busy, arrow, cursor, gauge,
 * clock, tip, on-screen keyboard and chat graphics, all as static state. init must run first. It
 * reads application properties (or fixed emulator values when KT is absent), restores saved
 * records for first-start time, login way and check interval, then loads the resource index and
 * registers each image, sprite and animation in fixed ImageCache, SpriteRegistry and IdTable
 * slots. The draw and update methods then use those cached objects, reloading them on demand when
 * a field is null. release clears every shared registry and immediately rebuilds only the gauge
 * and button sprites.
 */
package zalbenix.main;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.ArgLookup;
import unnamed.BattleRegistry;
import unnamed.ConnectionThread;
import unnamed.SpriteAnimation;
import unnamed.GameContext;
import unnamed.IdTable;
import unnamed.ImageCache;
import unnamed.ItemTable;
import unnamed.LookupTable;
import unnamed.ItemRegistry;
import unnamed.RecordStorage;
import unnamed.RichText;
import unnamed.SpriteRegistry;
import unnamed.TextTable;

/**
 * Only static members; the private constructor keeps it from being instantiated.
 */
public final class ClientSetup {
    private ClientSetup() {
    }

    /** 未提供 KT 属性时为 true，使用模拟器默认配置 */
    public static boolean trialMode = false;
    /** Midlet 引用 */
    private static GameMIDlet midlet;
    /** 客户端版本号字符串 */
    public static String version;
    /** 渠道/版本标识字符串 */
    public static String channel;
    /** 资源是否已加载完成 */
    public static boolean resourcesLoaded = false;
    /** 资源版本号 */
    public static int resourceVersion = 0;
    /** 资源条目数量 */
    public static int resourceCount = 0;
    /** 资源条目编号 */
    public static int[] resourceCodes = null;
    /** SP 属性值 */
    public static String shareId = null;
    /** 设备IMEI */
    public static String imei = "unknown";
    /** 首次启动时间戳（毫秒） */
    public static long startTime = 0L;
    /** 可视区域宽度 */
    public static short viewWidth;
    /** 可视区域高度 */
    public static short viewHeight;
    /** 可视区域宽度/2 */
    public static short halfWidth;
    /** 可视区域高度/2 */
    public static short halfHeight;
    /** 屏幕最大宽度 */
    public static short maxWidth;
    /** 屏幕最大高度 */
    public static short maxHeight;
    /** 横向偏移量 */
    public static int offsetX;
    /** 纵向偏移量 */
    public static int offsetY;
    /** 是否为触摸屏模式 */
    public static boolean keypadEnabled;
    /** LOGO 路径 */
    public static String logoPath = null;
    /** 信息链接地址 */
    public static String infoUrl = null;
    /**
     * Not assigned anywhere in this class; it keeps its initial value unless set elsewhere.
     */
    public static int clockMode = 0;
    /** 登录方式 */
    public static int loginWay = 0;
    /** 小字体 */
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.getDefaultFont().getStyle(), Font.SIZE_SMALL);
    /** 默认字体 */
    public static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.getDefaultFont().getStyle(), Font.SIZE_MEDIUM);
    /** 大字体 */
    public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.getDefaultFont().getStyle(), Font.SIZE_LARGE);
    /** 当前使用字体引用（当前为 smallFont） */
    public static final Font font;
    /** 中文字宽度 */
    public static final int cjkCharWidth;
    /** 字体高度 */
    public static final int fontHeight;
    /** 最大内存分配量（字节），最小 2,048,000 */
    public static long memoryLimit = 2048000L;
    public static int backColor = 13200656;
    /** AE 属性开关 */
    public static boolean adEnabled = true;
    public static boolean showSpriteText = false;

    /** 随机数生成器 */
    private static final Random random;
    /** 最近一次刷新游戏提示行的时间戳 */
    private static long lastTipTime;
    /** 当前显示的游戏提示行 */
    private static String currentTip;
    /** 预定义的游戏提示行列表 */
    private static String[] tips;

    /**
     * Width of the tip text box in pixels; with the three fields below it is fixed by the static
     * block to 180 wide, two font lines high, at 30, 180.
     */
    private static short tipWidth;
    private static short tipHeight;
    private static short tipX;
    private static short tipY;

    /**
     * Nineteen key codes. Entries 4-7 and 11-18 are always the digit, star and hash characters.
     * Entries 0-3 and 8-10 are filled by init from the KT property, or from the trial defaults.
     */
    public static byte[] keyTable;
    /** 忙碌状态动画 */
    private static SpriteAnimation busyAnim = null;
    /** LOGO 图片对象 */
    private static Image logoImage = null;

    /** 数字图片 */
    private static Image digitImage = null;
    /** 分隔符 */
    private static Image separatorImage = null;

    /** 箭头图片对象 */
    private static Image arrowImage = null;
    /** 箭头动画 */
    private static SpriteAnimation arrowAnim = null;

    /**
     * Two-frame cursor animation built from sprite 39; created lazily by getCursor.
     */
    private static SpriteAnimation cursorAnim = null;

    /**
     * Gauge fill image, 160 by 11; drawGauge crops its width to show progress.
     */
    private static Image gaugeImage = null;
    /** 进度条背景图片 */
    private static Image gaugeBackImage = null;
    /** 进度条背景高度 */
    private static int gaugeBackHeight = 0;
    /** 进度条背景宽度 */
    private static int gaugeBackWidth = 0;
    /** 进度条高度 */
    private static int gaugeHeight = 0;
    /** 进度条 x */
    private static int gaugeX = 0;
    /** 进度条 y */
    private static int gaugeY = 0;

    /** 屏幕方向键是否展开 */
    private static boolean keyboardOpen = false;
    /**
     * Left-arrow icon for the on-screen keyboard; it and the other key images are lazily loaded by
     * drawKeyboard.
     */
    private static Image keyLeftImage = null;
    /** 键盘右键图片 */
    private static Image keyRightImage = null;
    /** 键盘上键图片 */
    private static Image keyUpImage = null;
    /** 键盘下键图片 */
    private static Image keyDownImage = null;
    /**
     * Toggle icon that drawKeyboard paints whether or not the keyboard row is open.
     */
    private static Image keyOpenImage = null;

    /**
     * Top of the on-screen arrow-key row; touchKeyboard hit-tests y from here to here plus 10.
     */
    private static int keyboardY = 286;

    /**
     * Chat icon, 22 by 21, lazily loaded by drawChat.
     */
    private static Image chatImage = null;

    /**
     * Left edge of the chat icon; hitChat and drawChat share this position and the one below.
     */
    private static int chatX = 218;

    private static int chatY = 275;

    /**
     * Must be called once before any drawing. It fills keyTable and the screen, version and
     * channel fields, restores saved records, and then loads every shared graphic. It ends with
     * the stored check interval, which is pushed to GameContext.
     */
    static void init(GameMIDlet gameMidlet) {
        midlet = gameMidlet;
        String keyType;
        // A missing KT property is the only thing that selects trial mode; in that case the
        // emulator defaults in the final else branch replace all property reads.
        if ((keyType = gameMidlet.getAppProperty("KT")) == null) {
            trialMode = true;
        }

        keyTable = new byte[19];
        keyTable[4] = 50; // '2'
        keyTable[5] = 52; // '4'
        keyTable[6] = 54; // '6'
        keyTable[7] = 56; // '8'
        keyTable[11] = 42; // '*'
        keyTable[12] = 49; // '1'
        keyTable[13] = 51; // '3'
        keyTable[14] = 53; // '5'
        keyTable[15] = 55; // '7'
        keyTable[16] = 57; // '9'
        keyTable[17] = 48; // '0'
        keyTable[18] = 35; // '#'

        if (!trialMode) {
            // Each KT value sets only slots 0-3 and 8-10 of keyTable. Any other value, or none,
            // gets the same codes as the trial branch.
            if (keyType != null) {
                if (keyType.equals("K2")) {
                    keyTable[0] = -1;
                    keyTable[1] = -6;
                    keyTable[2] = -2;
                    keyTable[3] = -5;
                    keyTable[8] = -20;
                    keyTable[9] = -21;
                    keyTable[10] = -22;
                } else if (keyType.equals("K1")) {
                    keyTable[0] = 1;
                    keyTable[1] = 6;
                    keyTable[2] = 2;
                    keyTable[3] = 5;
                    keyTable[8] = 20;
                    keyTable[9] = 21;
                    keyTable[10] = 22;
                } else if (keyType.equals("K3")) {
                    keyTable[0] = -1;
                    keyTable[1] = -2;
                    keyTable[2] = -3;
                    keyTable[3] = -4;
                    keyTable[8] = -5;
                    keyTable[9] = -21;
                    keyTable[10] = -22;
                } else {
                    keyTable[0] = -1;
                    keyTable[1] = -2;
                    keyTable[2] = -3;
                    keyTable[3] = -4;
                    keyTable[8] = -5;
                    keyTable[9] = -6;
                    keyTable[10] = -7;
                }
            } else {
                keyTable[0] = -1;
                keyTable[1] = -2;
                keyTable[2] = -3;
                keyTable[3] = -4;
                keyTable[8] = -5;
                keyTable[9] = -6;
                keyTable[10] = -7;
            }
            // Only the exact text "TRUE" enables the keypad; any other value or a missing property
            // disables it.
            if ((keyType = midlet.getAppProperty("KP")) != null && keyType.equals("TRUE")) {
                keypadEnabled = true;
            } else {
                keypadEnabled = false;
            }
            String screenSize;
            String realScreenSize;
            // Both SS and RSS must be present, or the fixed 176 by 208 size is used for view and
            // screen alike.
            if ((screenSize = midlet.getAppProperty("SS")) != null
                    && (realScreenSize = midlet.getAppProperty("RSS")) != null) {
                // Each value packs width in the high 16 bits and height in the low 16. For
                // example, 15728960 is 240 << 16 | 320, giving width 240 and height 320.
                // Integer.parseInt throws on non-numeric text, and the exception propagates out of
                // init.
                int size = Integer.parseInt(screenSize);
                int realSize = Integer.parseInt(realScreenSize);
                viewWidth = (short) (size >> 16);
                viewHeight = (short) size;
                maxWidth = (short) (realSize >> 16);
                maxHeight = (short) realSize;
            } else {
                viewWidth = 176;
                viewHeight = 208;
                maxWidth = 176;
                maxHeight = 208;
            }
            halfWidth = (short) (viewWidth / 2);
            halfHeight = (short) (viewHeight / 2);
            // Centres the view inside the real screen; a 240-wide screen with a 176-wide view
            // gives offsetX (240 - 176) / 2 = 32.
            offsetX = (maxWidth - viewWidth) / 2;
            offsetY = (maxHeight - viewHeight) / 2;
            String versionStr;
            String adEnable;
            String logo;
            if ((versionStr = midlet.getAppProperty("MIDlet-Version")) == null) {
                version = "NULL";
            } else {
                version = versionStr;
            }
            String ctag;
            if ((ctag = midlet.getAppProperty("CT")) == null) {
                channel = "NULL";
            } else {
                channel = ctag;
            }
            // Any AE value except "FALSE" turns the flag on, but a missing AE turns it off in this
            // branch.
            if ((adEnable = midlet.getAppProperty("AE")) != null && !adEnable.equals("FALSE")) {
                adEnabled = true;
            } else {
                adEnabled = false;
            }
            // An empty value and the text "NULL" are both treated as no logo.
            if ((logo = midlet.getAppProperty("LOGO")) != null && !logo.equals("") && !logo.equals("NULL")) {
                logoPath = logo;
            } else {
                logoPath = null;
            }
            String url;
            if ((url = midlet.getAppProperty("MIDlet-Info-URL")) != null && !url.equals("")) {
                infoUrl = url;
            } else {
                infoUrl = null;
            }
            String mem;
            // MEM is parsed as a byte count and raised to at least 2,048,000. For example,
            // "1000000" becomes 2048000, and a missing or empty value leaves the field at its
            // initial value.
            if ((mem = midlet.getAppProperty("MEM")) != null && !mem.equals("")) {
                if ((memoryLimit = Integer.parseInt(mem)) < 2048000L) {
                    memoryLimit = 2048000L;
                }
            }
            String imeiVal;
            String accessOK;
            String originName;
            // Vendor system properties are tried in this order; the first non-empty one wins, and
            // if none is set imei stays "unknown".
            String[] imeiKeys = {"com.siemens.IMEI", "com.samsung.imei", "com.sonyericsson.imei", "IMEI",
                    "phone.imei", "com.nokia.IMEI"};
            for (int i = 0; i < imeiKeys.length; i++) {
                if ((imeiVal = System.getProperty(imeiKeys[i])) != null && !"".equals(imeiVal)) {
                    imei = imeiVal;
                    break;
                }
            }
            if ((accessOK = midlet.getAppProperty("AC")) != null) {
                accessOK.equals("TRUE");
            }
            // shareId changes only for a non-empty SP; otherwise it keeps its previous value.
            if ((originName = midlet.getAppProperty("SP")) != null && !originName.equals("")) {
                shareId = originName;
            }

            // 从手机存储中读取第一次启动的时间，如果是第一次则保存当前时间
            int index = RecordStorage.findSwordRecord(7);
            Object recordData = null;
            // 第一次启动并保存时间
            if (index == -1) {
                // The start time is written as eight bytes, lowest byte first, so the else branch
                // can rebuild the same long.
                startTime = System.currentTimeMillis();
                byte[] data = new byte[8];
                long buildNo = startTime;
                data[0] = (byte) (buildNo & 0xFF);
                data[1] = (byte) ((buildNo >> 8) & 0xFF);
                data[2] = (byte) ((buildNo >> 16) & 0xFF);
                data[3] = (byte) ((buildNo >> 24) & 0xFF);
                data[4] = (byte) ((buildNo >> 32) & 0xFF);
                data[5] = (byte) ((buildNo >> 40) & 0xFF);
                data[6] = (byte) ((buildNo >> 48) & 0xFF);
                data[7] = (byte) ((buildNo >> 56) & 0xFF);
                RecordStorage.saveSwordRecord(7, data);
            } else {
                // 不是第一次启动
                byte[] data = RecordStorage.readSwordRecord(index);
                // Masking with 0xffL stops sign extension: a stored byte of -1 contributes 255,
                // not -1 spread over the upper bits.
                long byte0 = data[0] & 0xffL;
                long byte1 = (data[1] & 0xffL) << 8;
                long byte2 = (data[2] & 0xffL) << 16;
                long byte3 = (data[3] & 0xffL) << 24;
                long byte4 = (data[4] & 0xffL) << 32;
                long byte5 = (data[5] & 0xffL) << 40;
                long byte6 = (data[6] & 0xffL) << 48;
                long byte7 = (data[7] & 0xffL) << 56;
                long buildNo = byte0 | byte1 | byte2 | byte3 | byte4 | byte5 | byte6 | byte7;
                startTime = buildNo;
            }

            // 读取已保存的登录方式
            int recordIndex = RecordStorage.findSwordRecord(9);
            if (recordIndex != -1) {
                byte[] data = RecordStorage.readSwordRecord(recordIndex);
                // Record 9 holds a 32-bit little-endian integer; bytes {2, 0, 0, 0} give loginWay
                // 2. Only the first four bytes are read.
                loginWay = (data[0] & 0xff) | (data[1] & 0xff) << 8 | (data[2] & 0xff) << 16 | (data[3] & 0xff) << 24;
                GameContext.log("Config.loginWay = " + loginWay);
            }
        } else {
            keyTable[0] = -1;
            keyTable[1] = -2;
            keyTable[2] = -3;
            keyTable[3] = -4;
            keyTable[8] = -5;
            keyTable[9] = -6;
            keyTable[10] = -7;
            keypadEnabled = true;
            viewWidth = 240;
            viewHeight = 320;
            maxWidth = 240;
            maxHeight = 320;
            halfWidth = (short) (viewWidth / 2);
            halfHeight = (short) (viewHeight / 2);
            offsetX = (maxWidth - viewWidth) / 2;
            offsetY = (maxHeight - viewHeight) / 2;
            version = "1.1.0";
            adEnabled = true;
            channel = "emulator";
            logoPath = null;
            infoUrl = null;

            // 从手机存储中读取第一次启动的时间，如果是第一次则保存当前时间
            int index = RecordStorage.findSwordRecord(7);
            Object recordData = null;
            if (index == -1) {
                startTime = System.currentTimeMillis();
                // Here the start time is stored as decimal text and read back with Long.parseLong,
                // rather than as eight raw bytes.
                RecordStorage.saveSwordRecord(7, String.valueOf(startTime).getBytes());
            } else {
                // 不是第一次启动
                byte[] data = RecordStorage.readSwordRecord(index);
                String timeStr = new String(data);
                startTime = Long.parseLong(timeStr);
            }

            // 读取已保存的登录方式
            int recordIndex = RecordStorage.findSwordRecord(9);
            if (recordIndex != -1) {
                byte[] data = RecordStorage.readSwordRecord(recordIndex);
                loginWay = (data[0] & 0xff) | (data[1] & 0xff) << 8 | (data[2] & 0xff) << 16 | (data[3] & 0xff) << 24;
                GameContext.log("Config.loginWay = " + loginWay);
            }
        }
        // The loaders below each claim fixed ImageCache, SpriteRegistry and IdTable slots, and
        // each clears its own slots before registering. RecordStorage.loadSettings runs only after
        // these have run.
        loadResources();
        initArrow();
        initGauge();
        loadLogo();
        initBusyAnim();
        getCursor();
        initButtons();
        RecordStorage.loadSettings();
        // 读取已保存的刷新间隔
        int intervalIndex = RecordStorage.findSwordRecord(5);
        if (intervalIndex != -1) {
            byte[] data = RecordStorage.readSwordRecord(intervalIndex);
            GameContext.setBaseCheckInterval((data[0] & 0xff) | (data[1] & 0xff) << 8 | (data[2] & 0xff) << 16 | (data[3] & 0xff) << 24);
        }
    }

    /**
     * Reads the bundled resource index: a version int, a count int, then that many code ints. It
     * compares the index with what RecordStorage kept. If the stored count differs, the store is
     * reset and the new count and version are saved. If the counts match, a different non-zero
     * stored version returns early and leaves resourcesLoaded false. A missing file changes
     * nothing.
     */
    private static void loadResources() {
        // Class.getResourceAsStream returns null when the file is absent, which skips all loading.
        InputStream in = "".getClass().getResourceAsStream("/res/i/v");
        DataInputStream dataStream = null;
        if (in != null) {
            dataStream = new DataInputStream(in);
            try {
                resourceVersion = dataStream.readInt();
                resourceCount = dataStream.readInt();
                int readCount = 0;
                resourceCodes = new int[resourceCount];
                for (int i = 0; i < resourceCount; i++) {
                    resourceCodes[i] = dataStream.readInt();
                    readCount++;
                }

                // The loop either reads all entries or throws, so a short file ends in the
                // IOException handler, which clears the codes.
                if (readCount == resourceCount) {
                    int preResCount = RecordStorage.getSrcHeaderCount();
                    if (preResCount != resourceCount) {
                        // 两个资源文件个数不一致
                        RecordStorage.resetSrcStore();
                        RecordStorage.saveSrcCountIfChanged();
                        RecordStorage.saveSrcVersion(resourceVersion);
                    } else {
                        // 相等判断版本号
                        int preResVersion = RecordStorage.getSrcVersion();
                        // A stored version of 0 is accepted as matching any bundled version.
                        if (preResVersion != 0 && preResVersion != resourceVersion) {
                            // 版本号不一致
                            return;
                        }
                    }
                    resourcesLoaded = true;
                } else {
                    resourcesLoaded = false;
                    resourceCodes = null;
                }
            } catch (IOException e) {
                resourcesLoaded = false;
                resourceCodes = null;
            } finally {
                // The finally block closes the stream on every path, including the early return
                // for a version mismatch.
                try {
                    dataStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    static {
        // The final fonts are assigned here, after the smallFont initializer above has already run
        // in textual order. cjkCharWidth is measured with one CJK character.
        font = smallFont;
        cjkCharWidth = font.charWidth('国');
        fontHeight = font.getHeight();
        random = new Random();
        lastTipTime = 0L;
        currentTip = null;
        // Eleven tip lines; drawTip picks among them by index.
        tips = new String[]
                { "{CFF0000}欢迎来到剑仙online!", "{CFF0000}如果网络不通畅,请尝试换一种",
                        "{CFF0000}宠物亲密值太低就会拒绝战斗哦", "{CFF0000}售出的物品可以在仓库管理处买回",
                        "{CFF0000}锻造材料可提纯为更高级材料", "{CFF0000}负面状态可服食草药或丹药来解除", "{CFF0000}体力会在每天0点恢复",
                        "{CFF0000}组队完成多人副本会更轻松愉快", "{CFF0000}身体是修仙的本钱,请注意休息",
                        "{CFF0000}放入战斗行囊的道具才能在战斗中使用", "{CFF0000}请保管好自己的账号密码" };
        tipWidth = 180;
        // The tip box is exactly two text lines tall.
        tipHeight = (short) (fontHeight << 1);

        tipX = 30;
        tipY = 180;
    }

    /**
     * Draws one rotating tip inside the fixed tip box, clipped to the full view. The tip changes
     * on a call made at least 5000 ms after the last change. Because lastTipTime starts at 0, the
     * very first call always picks a tip.
     */
    public static void drawTip(Graphics graphics, int offsetX, int offsetY) {
        long time = System.currentTimeMillis();
        // A new tip is picked at most every 5000 ms.
        if (time - lastTipTime >= 5000L) {
            lastTipTime = time;
            // The remainder lies between -10 and 10, and abs folds it to 0..10. For example,
            // nextInt -23 gives -23 % 11 = -1, so index 1.
            int i = Math.abs(random.nextInt() % tips.length);
            currentTip = tips[i];
        }
        if (currentTip == null) {
            currentTip = tips[0];
        }
        if (currentTip != null) {
            RichText.drawWrappedText(graphics, currentTip, tipX, tipY, tipWidth, tipHeight, 0, 0,
                    viewWidth, viewHeight);
        }
    }

    /**
     * 初始化忙碌状态动画
     */
    private static void initBusyAnim() {
        // The slots are removed before they are re-added, so a repeated build does not stack
        // duplicate sprites or records.
        if (busyAnim == null) {
            IdTable.remove((short) 5);
            SpriteRegistry.removeSprite(9);
            SpriteRegistry.removeSprite(10);
            SpriteRegistry.removeSprite(11);
            SpriteRegistry.removeSprite(12);
            SpriteRegistry.removeSprite(13);
            SpriteRegistry.removeSprite(14);
            SpriteRegistry.removeSprite(15);
            SpriteRegistry.removeSprite(16);
            ImageCache.unloadImage((short) 5);
            // The busy image is a 128 by 15 strip, cut into eight 16-pixel frames at x 0, 16, ...
            // 112 as sprites 9 to 16. Each animation row names one of those sprites in its fifth
            // value.
            ImageCache.loadResourceImage((short) 5, 128, 15, "/res/netBusy.png");
            SpriteRegistry.addSprite(9, (short) 5, 0, 0, 16, 15);
            SpriteRegistry.addSprite(10, (short) 5, 16, 0, 16, 15);
            SpriteRegistry.addSprite(11, (short) 5, 32, 0, 16, 15);
            SpriteRegistry.addSprite(12, (short) 5, 48, 0, 16, 15);
            SpriteRegistry.addSprite(13, (short) 5, 64, 0, 16, 15);
            SpriteRegistry.addSprite(14, (short) 5, 80, 0, 16, 15);
            SpriteRegistry.addSprite(15, (short) 5, 96, 0, 16, 15);
            SpriteRegistry.addSprite(16, (short) 5, 112, 0, 16, 15);
            IdTable.add((short) 5, new short[][]
                    { { 16, 15, 1, 0, 9, 0, 0 }, { 16, 15, 1, 0, 10, 0, 0 }, { 16, 15, 1, 0, 11, 0, 0 },
                            { 16, 15, 1, 0, 12, 0, 0 }, { 16, 15, 1, 0, 13, 0, 0 }, { 16, 15, 1, 0, 14, 0, 0 },
                            { 16, 15, 1, 0, 15, 0, 0 }, { 16, 15, 1, 0, 16, 0, 0 } }, (byte) -1, false, (short) 16,
                    (short) 15);
            busyAnim = IdTable.getRecord((short) 5);
        }
    }

    /**
     * Retries the lazy build each time it is needed; it returns false only if IdTable returned no
     * record for slot 5.
     */
    private static boolean isBusyReady() {
        if (busyAnim == null) {
            initBusyAnim();
        }
        if (busyAnim == null) {
            return false;
        }
        return true;
    }

    /**
     * 忙碌状态动画：切换播放帧
     */
    public static void updateBusy() {
        if (isBusyReady()) {
            busyAnim.update();
        }
    }

    /**
     * 结束忙碌状态
     */
    public static void stopBusy() {
        // Unlike update and draw, this never builds the animation; it only resets it if it already
        // exists.
        if (busyAnim != null) {
            busyAnim.reset();
        }
    }

    /**
     * 绘制忙碌动画
     */
    public static void drawBusy(Graphics g, int x, int y) {
        if (isBusyReady()) {
            busyAnim.paint(g, x, y);
        }
    }

    /**
     * 加载LOGO
     */
    public static void loadLogo() {
        // Uses image slot 10 and sprite 32 for the 138 by 115 logo; the image is kept so later
        // draws skip the reload.
        if (logoImage == null) {
            SpriteRegistry.removeSprite(32);
            ImageCache.unloadImage((short) 10);
            ImageCache.loadResourceImage((short) 10, 138, 115, "/res/logo.png");
            SpriteRegistry.addSprite(32, (short) 10, 0, 0, 138, 115);
            logoImage = ImageCache.getImage((short) 10);
        }
    }

    /**
     * 绘制LOGO
     */
    public static void drawLogo(Graphics g, int x, int y) {
        // The logo is always drawn whole at the fixed position 44, 27.
        if (logoImage == null) {
            loadLogo();
        }
        if (logoImage != null) {
            SpriteRegistry.drawImageRegion(g, logoImage, 44, 27, 0, 0, logoImage.getWidth(), logoImage.getHeight(), 0);
        }
    }

    /**
     * 绘制游戏时钟
     */
    public static void drawClock(Graphics g, int offsetX, int offsetY) {
        // The digit and separator images load once and stay cached; a load failure is only
        // printed, leaving the field null.
        try {
            if (digitImage == null) {
                digitImage = Image.createImage("/res/Number.png");
            }
            if (separatorImage == null) {
                separatorImage = Image.createImage("/res/Separate.png");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Seconds since the epoch modulo 86400 give the UTC time of day, and adding 8 shifts it
        // eight hours. For example, 57600 seconds gives 8 + 16 = 24, wrapped to 0.
        long now = System.currentTimeMillis() / 1000L;
        long left = now % 86400L;
        long hour = 8 + left / 3600L;
        if (hour >= 24L) {
            hour -= 24L;
        }
        long min = left % 3600L / 60L;
        String h = String.valueOf(hour);
        String m = String.valueOf(min);
        // Pads each field to two digits, so 7 hours and 5 minutes become "07:05".
        if (h.length() < 2) {
            h = '0' + h;
        }
        if (m.length() < 2) {
            m = '0' + m;
        }
        String clock = h + ':' + m;
        for (int i = 0; i < clock.length(); i++) {
            char c = clock.charAt(i);
            if (c >= '0' && c <= '9') {
                // Each digit is a 10-pixel cell of the digit strip, picked by c - '0', and placed
                // at offsetX + i * 10 on a fixed row y of 10. The minute digits land at offsetX +
                // 30 and offsetX + 40.
                SpriteRegistry.drawImageRegion(g, digitImage, offsetX + i * 10, 10, 10 * (c - '0'), 0, 10, 10, 0);
            }
            int x = offsetX + 23;
            if (c == ':') {
                SpriteRegistry.drawImageRegion(g, separatorImage, x, 10, 22, 0, 27, 10, 0);
            }
        }
    }

    /**
     * 初始化箭头动画
     */
    private static void initArrow() {
        // Rebuilds if either half is missing, first nulling both, so the image and the animation
        // always come from the same load.
        if (arrowImage == null || arrowAnim == null) {
            arrowImage = null;
            arrowAnim = null;
            IdTable.remove((short) 4);
            SpriteRegistry.removeSprite(4);
            SpriteRegistry.removeSprite(5);
            SpriteRegistry.removeSprite(6);
            ImageCache.unloadImage((short) 2);
            ImageCache.loadResourceImage((short) 2, 21, 21, "/res/arrow.png");
            // The three sprites share the same 21 by 21 region, and the animation alternates
            // between sprites 5 and 6.
            SpriteRegistry.addSprite(4, (short) 2, 0, 0, 21, 21);
            SpriteRegistry.addSprite(5, (short) 2, 0, 0, 21, 21);
            SpriteRegistry.addSprite(6, (short) 2, 0, 0, 21, 21);
            IdTable.add((short) 4, new short[][]
                    { { 21, 21, 1, 0, 5, 0, 0 }, { 21, 21, 1, 0, 6, 0, 0 } }, (byte) -1, true, (short) 21, (short) 21);
            arrowImage = ImageCache.getImage((short) 2);
            arrowAnim = IdTable.getRecord((short) 4);
        }
    }

    /**
     * 返回箭头动画
     */
    private static SpriteAnimation getArrow() {
        // Returns the cached animation, or builds it on first use; it returns null only if the
        // build produced no record.
        if (arrowAnim != null) {
            return arrowAnim;
        }
        initArrow();
        return arrowAnim;
    }

    /**
     * 箭头动画：切换帧
     */
    public static void updateArrow() {
        SpriteAnimation arrow;
        if ((arrow = getArrow()) != null) {
            arrow.update();
        }
    }

    /**
     * 绘制箭头动画
     * 
     * @param g       Graphics 对象
     * @param offsetX 在x轴的偏移量
     * @param offsetY 在y轴的偏移量
     */
    public static void drawArrow(Graphics g, int offsetX, int offsetY) {
        SpriteAnimation arrow;
        if ((arrow = getArrow()) != null) {
            arrow.paint(g, offsetX, offsetY);
        }
    }

    /**
     * 获取光标动画
     */
    public static SpriteAnimation getCursor() {
        // Slot 12 in IdTable, sprite 39 and image slot 17 belong to the cursor. Both frames use
        // sprite 39 and differ only in their last value.
        if (cursorAnim == null) {
            IdTable.remove((short) 12);
            SpriteRegistry.removeSprite(39);
            ImageCache.unloadImage((short) 17);
            ImageCache.loadResourceImage((short) 17, 11, 12, "/res/cursor_tri.png");
            SpriteRegistry.addSprite(39, (short) 17, 0, 0, 11, 12);
            IdTable.add((short) 12, new short[][]
                    { { 11, 12, 1, 1, 39, 0, 0 }, { 11, 12, 1, 1, 39, 0, 1 } }, (byte) -1, false, (short) 11,
                    (short) 13);
            cursorAnim = IdTable.getRecord((short) 12);
        }
        return cursorAnim;
    }

    /**
     * 光标动画：切换帧
     */
    public static void updateCursor() {
        SpriteAnimation cursor;
        if ((cursor = getCursor()) != null) {
            cursor.update();
        }
    }

    /**
     * 初始化进度条动画相关变量
     */
    private static void initGauge() {
        // Either image missing triggers a reload of both, along with the fixed gauge geometry.
        if (gaugeImage == null || gaugeBackImage == null) {
            gaugeImage = null;
            gaugeBackImage = null;
            SpriteRegistry.removeSprite(7);
            SpriteRegistry.removeSprite(8);
            ImageCache.unloadImage((short) 3);
            ImageCache.unloadImage((short) 4);
            ImageCache.loadResourceImage((short) 3, 160, 11, "/res/gauge.png");
            ImageCache.loadResourceImage((short) 4, 178, 19, "/res/gaugeback.png");
            SpriteRegistry.addSprite(7, (short) 3, 0, 0, 160, 11);
            SpriteRegistry.addSprite(8, (short) 4, 0, 0, 178, 19);
            gaugeImage = ImageCache.getImage((short) 3);
            gaugeBackImage = ImageCache.getImage((short) 4);
            gaugeHeight = 11;
            gaugeBackHeight = 19;
            gaugeBackWidth = 178;
            gaugeX = 31;
            gaugeY = 233;
        }
    }

    /**
     * 绘制进度条
     * 
     * @param g Graphics 对象
     */
    public static void drawGauge(Graphics g) {
        // Draws the connection status text one font line above gaugeY, the 178 by 19 background 10
        // pixels below it, and the fill inset by 9 and 14. The fill width is progress * 160 / 100,
        // so progress 50 shows 80 pixels and 100 shows the full image.
        RichText.drawTextBox(g, ConnectionThread.getStatusText(), gaugeX, gaugeY - fontHeight, viewWidth, viewHeight);
        SpriteRegistry.drawImageRegion(g, gaugeBackImage, gaugeX, gaugeY + 10, 0, 0, gaugeBackWidth, gaugeBackHeight, 0);
        SpriteRegistry.drawImageRegion(g, gaugeImage, gaugeX + 9, gaugeY + 14, 0, 0,
                (ConnectionThread.progress * 160) / 100, gaugeHeight, 0);
    }

    /**
     * Registers the OK, quit and bottom-border images, in image slots 15, 16 and 14, as sprites
     * 37, 38 and 36. Nothing is removed first, and release calls this again after clearing the
     * registries.
     */
    private static void initButtons() {
        ImageCache.loadResourceImage((short) 15, 36, 24, "/res/ok.png");
        ImageCache.loadResourceImage((short) 16, 36, 24, "/res/quit.png");
        ImageCache.loadResourceImage((short) 14, 168, 24, "/res/border_bottom.png");
        SpriteRegistry.addSprite(37, (short) 15, 0, 0, 36, 24);
        SpriteRegistry.addSprite(38, (short) 16, 0, 0, 36, 24);
        SpriteRegistry.addSprite(36, (short) 14, 0, 0, 168, 24);
    }

    /**
     * Maps a touch point to an arrow-key index or -1. A tap on the toggle area (10 pixels wide, in
     * the bottom 20 rows) flips keyboardOpen and returns -1. While the row is open, a tap within
     * keyboardY to keyboardY + 10 is split into quarters of the view width, returning 2, 3, 0 and
     * 1 from left to right. With width 240, x 0-60 gives 2, 61-120 gives 3, 121-180 gives 0 and
     * 181-240 gives 1.
     */
    public static int touchKeyboard(int x, int y) {
        boolean openHit = x >= (viewWidth - 20) / 2 && x <= (viewWidth - 20) / 2 + 10 && y >= viewHeight - 20
                && y <= viewHeight;
        if (keyboardOpen) {
            if (openHit) {
                keyboardOpen = false;
                return -1;
            } else if (y >= keyboardY && y <= keyboardY + 10) {
                int w = viewWidth / 4;
                if (x >= 0 && x <= w) {
                    return 2;
                } else if (x > w && x <= w << 1) {
                    return 3;
                } else if (x > w << 1 && x <= w * 3) {
                    return 0;
                } else if (x > w * 3 && x <= w << 2) {
                    return 1;
                }
            }
        } else if (openHit) {
            keyboardOpen = true;
            return -1;
        }
        return -1;
    }

    public static void drawKeyboard(Graphics g) {
        // Nothing is drawn, and no image is loaded, unless the keypad flag is set.
        if (!keypadEnabled) {
            return;
        }

        try {
            if (keyLeftImage == null) {
                keyLeftImage = Image.createImage("/res/kbleft.png");
            }
            if (keyRightImage == null) {
                keyRightImage = Image.createImage("/res/kbright.png");
            }
            if (keyUpImage == null) {
                keyUpImage = Image.createImage("/res/kbup.png");
            }
            if (keyDownImage == null) {
                keyDownImage = Image.createImage("/res/kbdown.png");
            }
            if (keyOpenImage == null) {
                keyOpenImage = Image.createImage("/res/kbopen.png");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (keyboardOpen) {
            // Each 10-pixel icon is centred in its quarter: a quarter of 60 puts them at x 25, 85,
            // 145 and 205, in the same order touchKeyboard tests.
            int w = viewWidth / 4;
            int x = (w - 10) / 2;
            SpriteRegistry.drawImageRegion(g, keyLeftImage, x, keyboardY, 0, 0, 10, 10, 0);
            x += w;
            SpriteRegistry.drawImageRegion(g, keyRightImage, x, keyboardY, 0, 0, 10, 10, 0);
            x += w;
            SpriteRegistry.drawImageRegion(g, keyUpImage, x, keyboardY, 0, 0, 10, 10, 0);
            x += w;
            SpriteRegistry.drawImageRegion(g, keyDownImage, x, keyboardY, 0, 0, 10, 10, 0);
        }
        SpriteRegistry.drawImageRegion(g, keyOpenImage, (viewWidth - 10) / 2, viewHeight - 20, 0, 0, 10, 10, 0);
    }

    public static boolean hitChat(int x, int y) {
        // The bounds are half-open, so x runs from 218 to 239 and y from 275 to 295. This test
        // does not depend on the keypad flag.
        if (x >= chatX && x < chatX + 22 && y >= chatY && y < chatY + 21) {
            return true;
        }
        return false;
    }

    public static void drawChat(Graphics g) {
        if (!keypadEnabled) {
            return;
        }
        try {
            if (chatImage == null) {
                chatImage = Image.createImage("/res/chat.png");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (chatImage != null) {
            SpriteRegistry.drawImageRegion(g, chatImage, chatX, chatY, 0, 0, 22, 21, 0);
        }
    }

    /**
     * Clears every shared registry and cache, then nulls the cached animations and images so their
     * lazy getters rebuild them. The gauge and buttons are rebuilt at once, so drawGauge keeps
     * working straight after a release.
     */
    public static void release() {
        LookupTable.clear();
        ItemRegistry.clear();
        IdTable.clear();
        ItemTable.clearEntries();
        BattleRegistry.clearAll();
        TextTable.clear();
        ArgLookup.clear();
        SpriteRegistry.clear();
        ImageCache.clear();
        if (busyAnim != null) {
            busyAnim.clear();
            busyAnim = null;
        }
        if (arrowAnim != null) {
            arrowAnim.clear();
            arrowAnim = null;
        }
        if (cursorAnim != null) {
            cursorAnim.clear();
            cursorAnim = null;
        }
        // initGauge reloads only when a gauge image field is null, so these fields must be cleared
        // before that call.
        gaugeImage = null;
        gaugeBackImage = null;
        logoImage = null;
        arrowImage = null;
        initGauge();
        initButtons();
    }

}
