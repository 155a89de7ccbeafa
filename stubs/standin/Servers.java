/*
 * Part of the stand-in game server (see GameServer): the login server's server and character
 * lists, the game servers they name, and, in the world, the system menu with the links and the
 * requests the server drives. An init at the login domain (game-server.example) answers with a
 * list; an init at a listed server's domain and path sends the world.
 */
package standin;

import static unnamed.PacketDispatcher.ACTION;
import static unnamed.PacketDispatcher.ARG;
import static unnamed.PacketDispatcher.CHOICE_ITEM;
import static unnamed.PacketDispatcher.HUD_MESSAGE;
import static unnamed.PacketDispatcher.LINK_ITEM;
import static unnamed.PacketDispatcher.LOADING;
import static unnamed.PacketDispatcher.MISC;
import static unnamed.PacketDispatcher.PANEL;
import static unnamed.PacketDispatcher.PENDING_KEY;
import static unnamed.PacketDispatcher.REQUEST;
import static unnamed.PacketDispatcher.TEXT;
import static unnamed.PacketDispatcher.TEXT_ITEM;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.GameServer.Request;

public final class Servers {
    /** Panel stages and ItemTable ids: the list, the page with 进入游戏, the in-game system menu. */
    public static final int LIST = 160, ENTRY = 161, MENU = 162;
    /** The TextTable key of the site opened by the menu's type-7 link. */
    static final int SITE_KEY = 160;
    static final String LOGIN = "game-server.example", SITE = "http://www.game-server.example/";
    /** Name, domain, servlet path of each game server. */
    static final String[][] SERVERS = {{"一区 青龙", "s1.game-server.example", "/GameSaga2_9991/gameservlet"},
            {"二区 白虎", "s2.game-server.example", "/GameSaga2_9992/gameservlet"}};

    private final World world;
    /** The server each session (sessionId header) last entered, for its character list. */
    private final Map<String, Integer> entered = new ConcurrentHashMap<>();

    Servers(World world) {
        this.world = world;
    }

    /** init: the login server lists servers ("... server" or none) or characters ("... char"). */
    List<Packet> init(Request r) {
        int s = server(r);
        if (s >= 0) {
            entered.put(r.header("sessionId"), s);
            return world.init(r);
        }
        String password = world.accounts.get(r.header("username"));
        if (!r.header("Host").equals(LOGIN)) {
            return world.refuse("服务器不存在");
        } else if (password == null || !password.equals(r.header("userpswd"))) {
            return world.init(r); // refused there
        }
        String account = r.header("username");
        List<String[]> entries = new ArrayList<>(); // shown name, value "path domain charname "
        if (r.args.endsWith(" char")) {
            String[] at = SERVERS[entered.getOrDefault(r.header("sessionId"), 0)];
            entries.add(new String[] {account + " (" + at[0] + ")", at[2] + " " + at[1] + " " + account + " "});
        } else {
            for (String[] at : SERVERS) {
                entries.add(new String[] {at[0], at[2] + " " + at[1] + " " + account + " "});
            }
        }
        String title = r.args.endsWith(" char") ? "选择角色" : "选择服务器";
        List<Packet> out = new ArrayList<>();
        world.dialog(out, "");
        // the entry page: the list link and 进入游戏, a choice whose value the list's pick replaces
        out.add(World.table(ENTRY, 200, 100, 0x1F2F4F));
        out.add(new Packet(PANEL).i16(ENTRY).i16(ENTRY).i16(20).i16(160).i8(0).i32(0));
        out.add(new Packet(TEXT_ITEM).i16(ENTRY).i16(10).i16(8).i16(180).i16(20).i16(-1)
                .str("{CFFFFFF}" + account + "，请" + title));
        out.add(new Packet(LINK_ITEM).i16(ENTRY).i16(40).i16(36).i16(120).i16(20).i16(0)
                .str("{CFFFFFF}" + title).i32(0x2000000 | LIST).str(title));
        out.add(choice(ENTRY, 1, 40, 66, "{CFFFF00}进入游戏", 0x1000008, entries.get(0)[1], "进入游戏"));
        out.add(new Packet(PENDING_KEY).i16(ENTRY).i32(0x100000E)); // back: the login screen
        out.add(World.table(LIST, 200, 40 + 26 * entries.size(), 0x1F2F4F));
        out.add(new Packet(PANEL).i16(LIST).i16(LIST).i16(20).i16(40).i8(0).i32(0));
        out.add(new Packet(TEXT_ITEM).i16(LIST).i16(10).i16(8).i16(180).i16(20).i16(-1).str("{CFFFFFF}" + title));
        for (int i = 0; i < entries.size(); i++) {
            int pick = 0x3000000 | LIST << 7 | i; // type 3: copy item i's value to the entry page's item 1
            out.add(choice(LIST, i, 20, 36 + 26 * i, "{CFFFFFF}" + entries.get(i)[0], pick, entries.get(i)[1],
                    entries.get(i)[0]));
            out.add(new Packet(ARG).i32(ENTRY << 7 | 1).i32(pick));
        }
        out.add(new Packet(ACTION).i32(0x2000000 | ENTRY));
        out.add(new Packet(ACTION).i32(0x2000000 | LIST));
        out.add(new Packet(LOADING).bool(false));
        return out;
    }

    /** The index of the game server the request was sent to (domain and path), or -1. */
    static int server(Request r) {
        for (int i = 0; i < SERVERS.length; i++) {
            if (SERVERS[i][1].equals(r.header("Host")) && SERVERS[i][2].equals(r.path)) {
                return i;
            }
        }
        return -1;
    }

    /** Added to the world: the system menu (an option of Chat's quick menu), the site URL, the exit URL. */
    static void world(Request r, List<Packet> out) {
        String[][] items = {{"返回选区", "" + 0x100000D}, {"返回选角", "" + 0x100000A},
                {"刷新间隔 3秒", "" + (0x6000000 | 3000)}, {"刷新间隔 6秒", "" + (0x6000000 | 6000)},
                {"官方网站", "" + (0x7000000 | SITE_KEY)}, {"活动公告", "4001"}, {"每日签到", "4002"}, {"缓存信息", "4003"},
                {"退出游戏", "" + 0x1000007}};
        out.add(World.table(MENU, 160, 36 + 24 * items.length, 0x1F2F4F));
        out.add(new Packet(PANEL).i16(MENU).i16(MENU).i16(40).i16(20).i8(0).i32(0));
        out.add(new Packet(TEXT_ITEM).i16(MENU).i16(10).i16(8).i16(140).i16(20).i16(-1).str("{CFFFFFF}系统菜单"));
        for (int i = 0; i < items.length; i++) {
            out.add(new Packet(LINK_ITEM).i16(MENU).i16(20).i16(34 + 24 * i).i16(120).i16(20).i16(i)
                    .str("{CFFFFFF}" + items[i][0]).i32(Integer.parseInt(items[i][1])).str(items[i][0]));
        }
        out.add(new Packet(TEXT).i32(SITE_KEY).str(SITE));
        out.add(new Packet(MISC).i8(20).str(SITE + "bye")); // op 20: the URL opened on exit
        out.add(new Packet(ACTION).i32(0x1000006)); // pop the entry page the server was entered from
    }

    /** 4003 缓存信息: reader 15 has the client send "report" with its RMS figures (tag rmsinfo). */
    static List<Packet> ask(Request r) {
        List<Packet> out = new ArrayList<>();
        int s = Math.max(server(r), 0);
        out.add(new Packet(REQUEST).str(r.header("Host")).str(SERVERS[s][2]).str("report").str("_arg=cache")
                .str("rmsinfo"));
        return out;
    }

    /** 4001 活动公告: op 23 opens the news page. */
    static List<Packet> news() {
        List<Packet> out = new ArrayList<>();
        out.add(new Packet(MISC).i8(23).str(SITE + "news"));
        return out;
    }

    /** 4002 每日签到: op 18 fetches a URL in the background, which answers one redirect. */
    static List<Packet> sign(Request r) {
        List<Packet> out = new ArrayList<>();
        out.add(new Packet(MISC).i8(18).str("http://" + LOGIN + "/hop/1?sign=" + r.header("username")));
        out.add(new Packet(HUD_MESSAGE).str("{CFFFF00}签到成功"));
        return out;
    }

    /** report: the figures the client appended to the args. */
    static List<Packet> report(Request r) {
        List<Packet> out = new ArrayList<>();
        out.add(new Packet(HUD_MESSAGE).str("{CFFFF00}缓存信息 " + r.words()[r.words().length - 1]));
        return out;
    }

    /** A GET of /hop/N (N > 0) is redirected to /hop/N-1 on the same host; null for any other URL. */
    static String redirect(URI uri) {
        String path = uri.getPath();
        if (path == null || !path.matches("/hop/[1-9][0-9]*")) {
            return null;
        }
        int n = Integer.parseInt(path.substring(5));
        return "http://" + uri.getHost() + "/hop/" + (n - 1) + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
    }

    private static Packet choice(int stage, int id, int x, int y, String shown, int action, String value, String name) {
        // addChoiceItem(x, y, w, h, id, shown text, action, priority, value, name)
        return new Packet(CHOICE_ITEM).i16(stage).i16(x).i16(y).i16(160).i16(20).i16(id).str(shown).i32(action)
                .i32(0).str(value).str(name);
    }
}
