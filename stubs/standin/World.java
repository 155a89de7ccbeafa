/*
 * Part of the stand-in game server (see GameServer): the accounts, kept in memory while it runs,
 * and the small world it sends on login or register: ItemTable entries, a generated tile image with
 * its sprites, the bottom bar (slot 1), the HUD chat panel (slot 2), the connection-lost dialog
 * (slot 12), a walled map with the hero and one NPC. "look" walks the NPC one step toward the hero.
 */
package standin;

import static unnamed.PacketDispatcher.ACTION;
import static unnamed.PacketDispatcher.CHAT_PANEL;
import static unnamed.PacketDispatcher.HUD_MESSAGE;
import static unnamed.PacketDispatcher.IMAGE;
import static unnamed.PacketDispatcher.IMAGE_ITEM;
import static unnamed.PacketDispatcher.ITEM_TABLE;
import static unnamed.PacketDispatcher.LINK_ITEM;
import static unnamed.PacketDispatcher.LOADING;
import static unnamed.PacketDispatcher.MAP;
import static unnamed.PacketDispatcher.MISC;
import static unnamed.PacketDispatcher.PANEL;
import static unnamed.PacketDispatcher.SLOT;
import static unnamed.PacketDispatcher.SPRITE;
import static unnamed.PacketDispatcher.STATUS_TEXT;
import static unnamed.PacketDispatcher.TEXT;
import static unnamed.PacketDispatcher.TEXT_ITEM;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import standin.GameServer.Request;

public final class World {
    /** ItemTable ids and panel stages (the client's own use 1-9 and 98-100). */
    public static final int BAR = 120, HUD = 121, DIALOG = 122, MAP_STAGE = 123;
    public static final int MAP_ID = 1, COLS = 16, ROWS = 20, TILE = 20;
    /** Entity type ids. */
    public static final int HERO = 1, NPC = 2;
    /** The image id and sprite ids of the tiles; the client's own are below 50. */
    static final int TILE_IMAGE = 100;
    static final int GRASS = 100, WALL = 101;

    /** Account name to password. */
    public final Map<String, String> accounts = new ConcurrentHashMap<>();
    /** NPC cell by the client's sessionId header. */
    final Map<String, int[]> npcAt = new ConcurrentHashMap<>();
    /** Chat, tips and the option menu. */
    public final Chat chat = new Chat();

    /** args "account password cacheInfo": a new account logs in, an existing one is refused. */
    List<Packet> register(Request r) {
        String[] w = r.words();
        if (accounts.putIfAbsent(w[0], w.length > 1 ? w[1] : "") != null) {
            return list(new Packet(TEXT).i32(2).str("{C654A4C}账号已存在"));
        }
        List<Packet> out = list(new Packet(MISC).i8(11)); // MiscPacketHandler op 11: a GameScreen
        out.addAll(enter(r, w[0]));
        return out;
    }

    /** Login with the username and userpswd headers. */
    List<Packet> init(Request r) {
        String password = accounts.get(r.header("username"));
        if (password == null) {
            return refuse("账号不存在");
        }
        if (!password.equals(r.header("userpswd"))) {
            return refuse("密码错误");
        }
        return enter(r, r.header("username"));
    }

    /** Walks the NPC one step toward the hero (userx, usery) unless it is next to it. */
    List<Packet> look(Request r) {
        List<Packet> out = chat.pending(r);
        int[] npc = npcAt.get(r.header("sessionId"));
        if (npc == null || !r.header("roomid").equals("" + MAP_ID) || r.header("userx").isEmpty()) {
            return out;
        }
        int dx = Integer.parseInt(r.header("userx")) - npc[0];
        int dy = Integer.parseInt(r.header("usery")) - npc[1];
        if (Math.abs(dx) + Math.abs(dy) <= 1) {
            return out;
        }
        int[][] steps = Math.abs(dx) >= Math.abs(dy)
                ? new int[][] {{Integer.signum(dx), 0}, {0, Integer.signum(dy)}}
                : new int[][] {{0, Integer.signum(dy)}, {Integer.signum(dx), 0}};
        for (int[] s : steps) {
            if ((s[0] != 0 || s[1] != 0) && !MapJobs.blocked(r, npc[0] + s[0], npc[1] + s[1])) {
                npc[0] += s[0];
                npc[1] += s[1];
                // MiscPacketHandler op 9: a path of directions 0 down, 1 left, 2 up, 3 right
                byte dir = (byte) (s[1] > 0 ? 0 : s[0] < 0 ? 1 : s[1] < 0 ? 2 : 3);
                out.add(new Packet(MISC).i8(9).i16(NPC).data(new byte[] {dir}));
                break;
            }
        }
        return out;
    }

    /** A message on the loading screen, in the slot-12 dialog, with 返回登录 and 退出游戏. */
    List<Packet> refuse(String message) {
        List<Packet> out = new ArrayList<>();
        dialog(out, "{CFFFFFF}" + message);
        out.add(new Packet(ACTION).i32(0x2000000 | DIALOG));
        return out;
    }

    void dialog(List<Packet> out, String message) {
        out.add(table(DIALOG, 200, 96, 0x1F2F4F));
        out.add(new Packet(PANEL).i16(DIALOG).i16(DIALOG).i16(20).i16(100).i8(0).i32(0));
        out.add(new Packet(TEXT_ITEM).i16(DIALOG).i16(10).i16(8).i16(180).i16(48).i16(-1).str(message));
        out.add(new Packet(LINK_ITEM).i16(DIALOG).i16(20).i16(64).i16(70).i16(20).i16(0)
                .str("{CFFFFFF}返回登录").i32(0x100000E).str("返回登录"));
        out.add(new Packet(LINK_ITEM).i16(DIALOG).i16(110).i16(64).i16(70).i16(20).i16(1)
                .str("{CFFFFFF}退出游戏").i32(0x1000007).str("退出游戏"));
        out.add(new Packet(SLOT).i32(12).i32(DIALOG));
    }

    /** The world, sent while the loading gauge is up; ends the loading. */
    private List<Packet> enter(Request r, String account) {
        int width = Integer.parseInt(r.header("width"));
        int height = Integer.parseInt(r.header("height"));
        int fontHeight = Integer.parseInt(r.header("fnh"));
        List<Packet> out = new ArrayList<>();
        out.add(new Packet(STATUS_TEXT).str("{CFFFFFF}正在进入游戏世界"));
        out.add(new Packet(LOADING).bool(true));
        out.add(new Packet(MISC).i8(16).i16(3000)); // op 16: look every 3 s

        out.add(new Packet(IMAGE).i16(TILE_IMAGE).i32(2 * TILE).i32(TILE)
                .data(png(0x3C8C3C, 0x2E6B2E, 0x7A7A7A, 0x4A4A4A)));
        out.add(new Packet(SPRITE).i32(GRASS).i16(TILE_IMAGE).i32(0).i32(0).i32(TILE).i32(TILE).i8(0));
        out.add(new Packet(SPRITE).i32(WALL).i16(TILE_IMAGE).i32(TILE).i32(0).i32(TILE).i32(TILE).i8(0));

        // bottom bar, the main page: soft-key icons -1/-3 (the client's sprites 37/38), title item 0
        out.add(table(BAR, width, 24, 0x202020));
        out.add(new Packet(PANEL).i16(BAR).i16(BAR).i16(0).i16(height - 24).i8(0).i32(0));
        out.add(new Packet(IMAGE_ITEM).i16(BAR).i16(0).i16(0).i16(36).i16(24).i16(-1).i32(37));
        out.add(new Packet(IMAGE_ITEM).i16(BAR).i16(36).i16(0).i16(width - 72).i16(24).i16(-2).i32(36));
        out.add(new Packet(IMAGE_ITEM).i16(BAR).i16(width - 36).i16(0).i16(36).i16(24).i16(-3).i32(38));
        out.add(new Packet(TEXT_ITEM).i16(BAR).i16(42).i16((24 - fontHeight) / 2).i16(width - 84).i16(24)
                .i16(0).str(""));
        out.add(new Packet(SLOT).i32(1).i32(BAR));

        // HUD chat panel: messages stack upward from just above the bar
        out.add(table(HUD, width, height - 24, -1));
        out.add(new Packet(CHAT_PANEL).i16(HUD).i16(HUD).i16(0).i16(0).i16(0).i16(0).i16(width)
                .i16(height - 24).i16(-1).i16(2).i16(height - 26).i8(0));

        dialog(out, "");

        MapJobs.enter(out);
        Packet map = new Packet(MAP).i16(MAP_STAGE).i16(MAP_ID).str8("{CFFFFFF}新手村").i8(COLS).i8(ROWS)
                .i16(COLS * ROWS).i8(2).i16(GRASS).i16(WALL);
        for (int i = 0; i < COLS * ROWS; i++) {
            map.i8(wall(i % COLS, i / COLS) ? 1 : 0);
        }
        for (int i = 0; i < COLS * ROWS; i += 8) {
            int mask = 0;
            for (int b = 0; b < 8 && i + b < COLS * ROWS; b++) {
                mask |= wall((i + b) % COLS, (i + b) / COLS) ? 0x80 >> b : 0;
            }
            map.i8(mask);
        }
        out.add(map.i16(MapJobs.ROW));
        MapJobs.onMap(out);
        Servers.world(r, out);

        out.add(MapJobs.walker(HERO, 0, 4, 4, "{CFFFF00}" + account, 8 | 32, -1));
        int[] npc = {9, 7};
        npcAt.put(r.header("sessionId"), npc);
        out.add(MapJobs.walker(NPC, 1, npc[0], npc[1], "{CFFFFFF}村长", 32 | 16 | 2, MapJobs.TALK));
        out.add(new Packet(ACTION).i32(0x2000000 | MAP_STAGE)); // push the map page
        out.addAll(chat.enter(r, account));
        out.add(new Packet(HUD_MESSAGE).str("{CFFFF00}欢迎来到新手村，" + account));
        out.add(new Packet(LOADING).bool(false));
        ResourceCache.apply(r, out);
        return out;
    }

    static boolean wall(int col, int row) {
        return col <= 0 || row <= 0 || col >= COLS - 1 || row >= ROWS - 1
                || row == 11 && col >= 3 && col <= 12 && col != 8 || col == 5 && row >= 14 && row <= 16;
    }

    static Packet table(int id, int w, int h, int color) {
        return new Packet(ITEM_TABLE).i16(id).i16(w).i16(h).i8(0).i8(0).i8(0).i8(0)
                .i16(-1).i16(-1).i16(-1).i16(-1).i16(-1).i32(color);
    }

    /** A PNG strip of TILE-sized squares, each given as a fill colour and an inner-square colour. */
    static byte[] png(int... colors) {
        BufferedImage img = new BufferedImage(colors.length / 2 * TILE, TILE, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        for (int i = 0; i < colors.length / 2; i++) {
            g.setColor(new Color(colors[2 * i]));
            g.fillRect(i * TILE, 0, TILE, TILE);
            g.setColor(new Color(colors[2 * i + 1]));
            g.fillRect(i * TILE + 6, 6, TILE - 12, TILE - 12);
        }
        g.dispose();
        return png(img);
    }

    /** The image as PNG bytes. */
    static byte[] png(BufferedImage img) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    private static List<Packet> list(Packet p) {
        List<Packet> out = new ArrayList<>();
        out.add(p);
        return out;
    }
}
