/*
 * Part of the stand-in game server (see GameServer): chat, the ticker, the tip panel, the quick-option
 * menu and the signature form. On entering the world it sends the chat form (slot 7), the item and
 * player pickers (slots 10, 11), the tip panel (slot 13), the signature form, the ticker, and the
 * map's right soft key (command 3002, the menu). "3001" says the chat form's text to everyone: each
 * session gets the lines said since its last request, in its "3001" or "look" reply. "3002" sends a
 * fresh option menu (slot 3) with its options and opens it. "3003" takes the signature and answers
 * with a tip.
 */
package standin;

import static unnamed.PacketDispatcher.ACTION;
import static unnamed.PacketDispatcher.ARG;
import static unnamed.PacketDispatcher.CHAT_LINE;
import static unnamed.PacketDispatcher.ITEM_UPDATE;
import static unnamed.PacketDispatcher.LINK_ITEM;
import static unnamed.PacketDispatcher.MISC;
import static unnamed.PacketDispatcher.OPTIONS;
import static unnamed.PacketDispatcher.OPTION_MENU;
import static unnamed.PacketDispatcher.PANEL;
import static unnamed.PacketDispatcher.PENDING_KEY;
import static unnamed.PacketDispatcher.SLOT;
import static unnamed.PacketDispatcher.TEXT;
import static unnamed.PacketDispatcher.TEXT_ITEM;
import static unnamed.PacketDispatcher.TICKER;
import static unnamed.PacketDispatcher.TIP_PANEL;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.GameServer.Request;

public final class Chat {
    /** Panel stages and ItemTable ids. */
    public static final int FORM = 150, ITEMS = 151, PLAYERS = 152, MENU = 153, TIP = 154, SIGN = 155;
    /** The type-0 actions (the _cmd the client sends). */
    public static final int SAY = 3001, OPEN_MENU = 3002, SET_SIGN = 3003;

    /** Every line said, in order; the players by entry order (a player link's id is its index + 1). */
    public final List<String> lines = new ArrayList<>();
    private final List<String> players = new ArrayList<>();
    /** By sessionId: the player's name and the count of lines already sent. */
    private final Map<String, String> names = new ConcurrentHashMap<>();
    private final Map<String, Integer> sent = new ConcurrentHashMap<>();

    synchronized List<Packet> enter(Request r, String account) {
        String session = r.header("sessionId");
        names.put(session, account);
        sent.put(session, lines.size());
        if (!players.contains(account)) {
            players.add(account);
        }
        int width = Integer.parseInt(r.header("width"));
        int height = Integer.parseInt(r.header("height"));
        int font = Integer.parseInt(r.header("fnh"));
        List<Packet> out = new ArrayList<>();

        panel(out, FORM, 7, "聊天", 220, 90, (width - 220) / 2, 30);
        out.add(link(FORM, 6, 26, 208, 20, 1, "", 0x5010000, "输入聊天内容"));
        out.add(link(FORM, 6, 60, 60, 20, 2, "发送", SAY, "发送"));
        out.add(link(FORM, 80, 60, 60, 20, 3, "记录", 0x2000000 | World.HUD, "聊天记录"));
        out.add(new Packet(ARG).i32(SAY).i32(FORM << 7 | 1));

        panel(out, ITEMS, 10, "插入物品", 120, 76, (width - 120) / 2, 60);
        out.add(link(ITEMS, 6, 26, 108, 20, 1, "木剑", 0x5030000 | 1, "木剑"));
        out.add(link(ITEMS, 6, 50, 108, 20, 2, "草药", 0x5030000 | 2, "草药"));

        panel(out, PLAYERS, 11, "插入玩家", 120, 28 + 24 * players.size(), (width - 120) / 2, 60);
        for (int i = 0; i < players.size(); i++) {
            out.add(link(PLAYERS, 6, 26 + 24 * i, 108, 20, i + 1, players.get(i), 0x5040000 | i + 1,
                    players.get(i)));
        }

        panel(out, SIGN, 0, "个性签名", 220, 90, (width - 220) / 2, 30);
        out.add(link(SIGN, 6, 26, 208, 20, 1, "", 0x1000005, "输入签名"));
        out.add(link(SIGN, 6, 60, 60, 20, 2, "确定", SET_SIGN, "确定"));
        out.add(new Packet(ARG).i32(SET_SIGN).i32(SIGN << 7 | 1));

        // the tip panel: one line (scale 1) under the ticker; the HUD keeps its 5
        out.add(World.table(TIP, width, 2 * font + 2, -1));
        out.add(new Packet(TIP_PANEL).i16(TIP).i16(TIP).i16(0).i16(0).i16(0).i16(0).i16(width).i16(2 * font + 2)
                .i16(-1).i16(2).i16(2 * font + 2).i8(0));
        out.add(new Packet(MISC).i8(13).i8(5).i8(1));

        out.add(World.table(MENU, 120, 100, 0x302040));
        out.add(new Packet(PENDING_KEY).i16(World.MAP_STAGE).i32(OPEN_MENU));
        // wider than a 240 px view in any font, so it scrolls
        out.add(new Packet(TEXT).i32(1).str("{CFFFF00}公告：欢迎" + account + "来到新手村！按*键聊天，按右软键打开快捷菜单。"
                + " Welcome to the village: press * to chat, the right soft key opens the quick menu."));
        out.add(new Packet(TICKER));
        return out;
    }

    /** The lines said since this session's last request, added to its HUD chat panel. */
    synchronized List<Packet> pending(Request r) {
        List<Packet> out = new ArrayList<>();
        Integer from = sent.get(r.header("sessionId"));
        if (from == null) {
            return out;
        }
        for (int i = from; i < lines.size(); i++) {
            out.add(new Packet(CHAT_LINE).i16(World.HUD).str(lines.get(i)).i32(-1).bool(true).i32(1));
        }
        sent.put(r.header("sessionId"), lines.size());
        return out;
    }

    /** args "text ": a non-empty text becomes a line for everyone; the field is emptied. */
    synchronized List<Packet> say(Request r) {
        String text = r.args.trim();
        if (!text.isEmpty()) {
            lines.add("{CFFFF00}" + names.get(r.header("sessionId")) + "：{CFFFFFF}" + text);
        }
        List<Packet> out = pending(r);
        out.add(new Packet(ITEM_UPDATE).i16(FORM).i16(1).i8(1).i8(5).str8(""));
        return out;
    }

    /** A new menu in slot 3: page 0 chat, SMS, next page; page 1 signature, system menu, back to page 0. */
    List<Packet> menu(Request r) {
        int width = Integer.parseInt(r.header("width"));
        int height = Integer.parseInt(r.header("height"));
        List<Packet> out = new ArrayList<>();
        out.add(new Packet(OPTION_MENU).i16(MENU).i16(MENU).i16(width - 124).i16(height - 128).i16(6).i16(6).i16(108));
        out.add(new Packet(SLOT).i32(3).i32(MENU));
        // per option: page, value (>= 100 runs action value-100, -1 next page, else that page), label, height
        out.add(new Packet(OPTIONS).i8(6)
                .i8(0).i32(100 + (0x2000000 | FORM)).str("{CFFFFFF}聊天").i8(20)
                .i8(0).i32(100 + 0x100000C).str("{CFFFFFF}发送短信").i8(20)
                .i8(0).i32(-1).str("{CFFFFFF}下一页").i8(20)
                .i8(1).i32(100 + (0x2000000 | SIGN)).str("{CFFFFFF}个性签名").i8(20)
                .i8(1).i32(100 + (0x2000000 | Servers.MENU)).str("{CFFFFFF}系统菜单").i8(20)
                .i8(1).i32(0).str("{CFFFFFF}上一页").i8(20));
        out.add(new Packet(ACTION).i32(0x2000000 | MENU));
        return out;
    }

    /** args "text ": a tip on the tip panel, and the form is closed. */
    List<Packet> sign(Request r) {
        List<Packet> out = new ArrayList<>();
        out.add(new Packet(CHAT_LINE).i16(TIP).str("{C80FF80}系统：签名已改为" + r.args.trim()).i32(-1).bool(true).i32(1));
        out.add(new Packet(ACTION).i32(0x1000006));
        return out;
    }

    /** A panel of that stage with a title at its top, kept in the slot (0: none). */
    private static void panel(List<Packet> out, int stage, int slot, String title, int w, int h, int x, int y) {
        out.add(World.table(stage, w, h, 0xC8D8F0));
        out.add(new Packet(PANEL).i16(stage).i16(stage).i16(x).i16(y).i8(0).i32(0));
        out.add(new Packet(TEXT_ITEM).i16(stage).i16(6).i16(4).i16(w - 12).i16(18).i16(-1).str("{C203080}" + title));
        if (slot > 0) {
            out.add(new Packet(SLOT).i32(slot).i32(stage));
        }
    }

    private static Packet link(int stage, int x, int y, int w, int h, int id, String text, int action, String hint) {
        return new Packet(LINK_ITEM).i16(stage).i16(x).i16(y).i16(w).i16(h).i16(id).str(text).i32(action).str(hint);
    }
}
