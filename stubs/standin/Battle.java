/*
 * Part of the stand-in game server (see GameServer): a practice fight against a scarecrow. Command
 * "2001" (the NPC dialog's 战斗 button) sends the battle panel, its animations and the opening
 * script; "2002" attack and "2003" defend are the player's choices, "2004" is the client's default
 * when its turn timer runs out and switches auto-fight on, "cancel_auto_fight" switches it off.
 * "fightlook" answers the next round's script once a choice is in (or at once under auto-fight),
 * computed from the choice and both sides' HP; the last round ends the fight (script command 125)
 * and the "look" that follows ends the client's loading view.
 */
package standin;

import static unnamed.PacketDispatcher.ACTION;
import static unnamed.PacketDispatcher.ANIMATION;
import static unnamed.PacketDispatcher.BATTLE;
import static unnamed.PacketDispatcher.BATTLE_ANIMATION;
import static unnamed.PacketDispatcher.BATTLE_CHOICE;
import static unnamed.PacketDispatcher.BATTLE_EFFECT;
import static unnamed.PacketDispatcher.BATTLE_MESSAGE;
import static unnamed.PacketDispatcher.BATTLE_NAME;
import static unnamed.PacketDispatcher.BATTLE_TARGET;
import static unnamed.PacketDispatcher.BATTLE_TEXT;
import static unnamed.PacketDispatcher.EFFECT;
import static unnamed.PacketDispatcher.FRAME_OFFSETS;
import static unnamed.PacketDispatcher.HUD_MESSAGE;
import static unnamed.PacketDispatcher.IMAGE;
import static unnamed.PacketDispatcher.IMAGE_ITEM;
import static unnamed.PacketDispatcher.LINK_ITEM;
import static unnamed.PacketDispatcher.LOADING;
import static unnamed.PacketDispatcher.MISC;
import static unnamed.PacketDispatcher.NAME_ITEM;
import static unnamed.PacketDispatcher.SPRITE;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;


import standin.GameServer.Request;

public final class Battle {
    /** The battle panel's stage and ItemTable id. */
    public static final int STAGE = 140;
    /** Action codes: the fight, the two choices, the timer's default (focusIndex). */
    public static final int START = 2001, ATTACK = 2002, DEFEND = 2003, AUTO = 2004;
    /** Panel items: the choices. */
    public static final int ATTACK_ITEM = 1, DEFEND_ITEM = 2, CANCEL_ITEM = 3;
    /** HP bars (width = HP) -20/-21 over their backs -30/-31, names -10/-11 show TextTable keys. */
    public static final int HERO_BAR = -20, FOE_BAR = -21, HERO_NAME = 300, FOE_NAME = 301;
    public static final int HERO_HP = 40, FOE_HP = 30, HIT = 12, FOE_HIT = 6, BAR = 60;
    /** Animation slots and level-table entries: 0 foe, 1 hero, 2/3 the text above them. */
    static final int FOE = 0, HERO = 1, FOE_TEXT = 2, HERO_TEXT = 3;
    /** Image, sprite and animation ids. */
    static final int DIGITS = 300, HERO_IMG = 301, FOE_IMG = 302, BAR_IMG = 303, BACK_IMG = 304, SPARK_IMG = 305;
    static final int HERO_STAND = 310, FOE_STAND = 311, HERO_ATTACK = 312, FOE_ATTACK = 313, SPARK = 314;
    static final int LUNGE_LEFT = 320, LUNGE_RIGHT = 321, SPARK_EFFECT = 330;

    /** One fight, by the client's sessionId header. */
    public static final class Fight {
        public int heroHp = HERO_HP, foeHp = FOE_HP, choice;
        public boolean auto, over;
    }

    public final Map<String, Fight> fights = new ConcurrentHashMap<>();

    /** "2001": the panel, its animations and the opening script. */
    List<Packet> start(Request r) {
        int width = Integer.parseInt(r.header("width"));
        int height = Integer.parseInt(r.header("height")) - 24;
        fights.put(r.header("sessionId"), new Fight());
        List<Packet> out = new ArrayList<>();
        out.add(new Packet(IMAGE).i16(DIGITS).i32(100).i32(14).data(digits()));
        out.add(new Packet(IMAGE).i16(HERO_IMG).i32(40).i32(48).data(figure(0x3050D8, 0xFFD8B0)));
        out.add(new Packet(IMAGE).i16(FOE_IMG).i32(40).i32(48).data(figure(0xC89A3C, 0xE8D080)));
        out.add(new Packet(IMAGE).i16(BAR_IMG).i32(BAR).i32(6).data(fill(BAR, 6, 0x30D030)));
        out.add(new Packet(IMAGE).i16(BACK_IMG).i32(BAR + 2).i32(8).data(fill(BAR + 2, 8, 0x402020)));
        out.add(new Packet(IMAGE).i16(SPARK_IMG).i32(64).i32(32).data(sparks()));
        int[][] sprites = {{DIGITS, DIGITS, 0, 100, 14}, {HERO_IMG, HERO_IMG, 0, 40, 48}, {FOE_IMG, FOE_IMG, 0, 40, 48},
                {BAR_IMG, BAR_IMG, 0, BAR, 6}, {BACK_IMG, BACK_IMG, 0, BAR + 2, 8}, {SPARK_IMG, SPARK_IMG, 0, 32, 32},
                {SPARK_IMG + 1, SPARK_IMG, 32, 32, 32}};
        for (int[] s : sprites) {
            out.add(new Packet(SPRITE).i32(s[0]).i16(s[1]).i32(s[2]).i32(0).i32(s[3]).i32(s[4]).i8(0));
        }
        out.add(animation(HERO_STAND, -1, false, HERO_IMG, HERO_IMG));
        out.add(animation(FOE_STAND, -1, false, FOE_IMG, FOE_IMG));
        out.add(animation(HERO_ATTACK, 1, false, HERO_IMG, HERO_IMG));
        out.add(animation(FOE_ATTACK, 1, false, FOE_IMG, FOE_IMG));
        out.add(animation(SPARK, 1, true, SPARK_IMG, SPARK_IMG + 1));
        out.add(lunge(LUNGE_LEFT, -12, -8));
        out.add(lunge(LUNGE_RIGHT, 12, 8));
        out.add(new Packet(EFFECT).i16(SPARK).i16(4).i16(8).i16(SPARK_EFFECT));

        // the scene: timer digits, bar sprite (the timer sits below its height), default choice,
        // level table of positions (x << 16 | y)
        int foeX = width / 4 - 20, heroX = width * 3 / 4 - 20;
        int[] at = {foeX << 16 | 80, heroX << 16 | 150, foeX - 10 << 16 | 60, heroX - 10 << 16 | 130};
        Packet scene = new Packet(BATTLE).i16(STAGE).i16(STAGE).i16(DIGITS).i8(10).i8(14).i16(BACK_IMG).i32(AUTO)
                .i8(at.length);
        for (int a : at) {
            scene.i32(a);
        }
        out.add(World.table(STAGE, width, height, 0x101828));
        out.add(scene);
        out.add(slot(FOE, FOE_STAND, FOE_ATTACK, LUNGE_RIGHT));
        out.add(slot(HERO, HERO_STAND, HERO_ATTACK, LUNGE_LEFT));

        // names and HP bars under the figures, the choices along the bottom
        int[][] combatants = {{foeX, 80, FOE_NAME, FOE_BAR}, {heroX, 150, HERO_NAME, HERO_BAR}};
        for (int[] c : combatants) {
            out.add(new Packet(NAME_ITEM).i16(STAGE).i16(c[0] - 10).i16(c[1] + 50).i16(60).i16(16).i16(c[3] + 10)
                    .i32(c[2]));
            out.add(new Packet(IMAGE_ITEM).i16(STAGE).i16(c[0] - 11).i16(c[1] + 67).i16(BAR + 2).i16(8)
                    .i16(c[3] - 10).i32(BACK_IMG));
            out.add(new Packet(IMAGE_ITEM).i16(STAGE).i16(c[0] - 10).i16(c[1] + 68).i16(BAR).i16(6).i16(c[3])
                    .i32(BAR_IMG));
        }
        String[] labels = {"攻击", "防御", "取消自动"};
        int[] actions = {ATTACK, DEFEND, 0x1000010};
        for (int i = 0; i < 3; i++) {
            out.add(new Packet(LINK_ITEM).i16(STAGE).i16(10 + i * 76).i16(height - 30).i16(68).i16(22).i16(i + 1)
                    .str("{CFFFFFF}" + labels[i]).i32(actions[i]).str(labels[i]));
        }
        out.add(new Packet(BATTLE_CHOICE).i32(ATTACK));
        out.add(new Packet(BATTLE_CHOICE).i32(DEFEND));
        out.add(new Packet(MISC).i8(12).bool(false).i8(10)); // a 10 s turn
        out.add(new Packet(MISC).i8(17).i16(1500)); // fightlook every 1.5 s
        out.add(new Packet(ACTION).i32(0x2010000 | STAGE)); // pop the dialog, push the battle

        String name = r.header("username").isEmpty() ? "你" : r.header("username"); // none right after register
        out.add(new Packet(BATTLE_NAME).i16(STAGE).i8(0).i16(HERO_NAME).str("{CFFFF00}" + name));
        out.add(new Packet(BATTLE_NAME).i16(STAGE).i8(0).i16(FOE_NAME).str("{CFFFFFF}稻草人"));
        out.add(new Packet(BATTLE_TEXT).i16(STAGE).i8(0).i8(0).i8(124)); // the fight starts
        return out;
    }

    /** "2002", "2003", "2004": the choice for the next round; the timer's default turns auto on. */
    List<Packet> choose(Request r) {
        List<Packet> out = new ArrayList<>();
        Fight f = fights.get(r.header("sessionId"));
        if (f == null || f.over) {
            return out;
        }
        f.choice = Integer.parseInt(r.cmd);
        if (f.choice == AUTO && !f.auto) {
            f.auto = true;
            out.add(new Packet(HUD_MESSAGE).str("{CFFFF00}时间到，自动战斗"));
        }
        return out;
    }

    List<Packet> cancelAuto(Request r) {
        List<Packet> out = new ArrayList<>();
        Fight f = fights.get(r.header("sessionId"));
        if (f != null && f.auto) {
            f.auto = false;
            out.add(new Packet(HUD_MESSAGE).str("{CFFFF00}已取消自动战斗"));
        }
        return out;
    }

    /** "fightlook": the next round once a choice is in (under auto-fight, always an attack). */
    List<Packet> fightlook(Request r) {
        List<Packet> out = new ArrayList<>();
        Fight f = fights.get(r.header("sessionId"));
        if (f == null || f.over || f.choice == 0 && !f.auto) {
            return out;
        }
        boolean defend = f.choice == DEFEND;
        f.choice = 0;
        if (defend) {
            out.add(message(10, HERO_TEXT, "{CA0D0FF}防御"));
        } else {
            f.foeHp = Math.max(0, f.foeHp - HIT);
            hit(out, HERO, FOE, FOE_TEXT, HIT, FOE_BAR, f.foeHp * BAR / FOE_HP);
        }
        if (f.foeHp > 0) {
            int damage = defend ? FOE_HIT / 2 : FOE_HIT;
            f.heroHp = Math.max(0, f.heroHp - damage);
            hit(out, FOE, HERO, HERO_TEXT, damage, HERO_BAR, f.heroHp * BAR / HERO_HP);
        }
        if (f.foeHp == 0 || f.heroHp == 0) {
            f.over = true;
            out.add(new Packet(BATTLE_TEXT).i16(STAGE).i8(0).i8(f.foeHp == 0 ? FOE : HERO).i8(127)); // the loser goes
            out.add(message(30, f.foeHp == 0 ? FOE_TEXT : HERO_TEXT, f.foeHp == 0 ? "{CFFFF00}胜利" : "{CFF4040}失败"));
            out.add(new Packet(BATTLE_TEXT).i16(STAGE).i8(0).i8(0).i8(125)); // the fight ends
        }
        return out;
    }

    /** The "look" after a fight ends the loading view that command 125 put up. */
    List<Packet> look(Request r, List<Packet> out) {
        Fight f = fights.get(r.header("sessionId"));
        if (f != null && f.over) {
            fights.remove(r.header("sessionId"));
            out.add(new Packet(HUD_MESSAGE).str(f.foeHp == 0 ? "{CFFFF00}你打倒了稻草人" : "{CFF4040}你被稻草人打倒了"));
            out.add(new Packet(LOADING).bool(false));
        }
        return out;
    }

    /** The attacker lunges, a spark and the damage show on the target, its HP bar shrinks. */
    private static void hit(List<Packet> out, int attacker, int target, int text, int damage, int bar, int width) {
        out.add(new Packet(BATTLE_TEXT).i16(STAGE).i8(16).i8(attacker).i8(1));
        out.add(new Packet(BATTLE_EFFECT).i16(STAGE).i8(0).i8(target).i16(SPARK_EFFECT));
        out.add(message(6, text, "{B}{CFF4040}-" + damage + "{/B}"));
        out.add(new Packet(BATTLE_TARGET).i16(STAGE).i8(12).i8(bar).i16(width).i16(-1).i16(-1));
    }

    private static Packet message(int delay, int at, String text) {
        return new Packet(BATTLE_MESSAGE).i16(STAGE).i8(delay).i8(at).str(text);
    }

    /** Frame 0 stands, frame 1 (a one-loop animation moved along a lunge) attacks. */
    private static Packet slot(int slot, int stand, int hit, int lunge) {
        return new Packet(BATTLE_ANIMATION).i8(slot).i8(2).i8(1).i16(stand).i8(0).i8(0).i16(-1)
                .i16(hit).i8(0).i8(0).i16(lunge).i8(0).i8(0);
    }

    /** Two frames of one sprite each, held 2 ticks; loops -1 (for ever) or a count; once: hidden after. */
    private static Packet animation(int key, int loops, boolean once, int spriteA, int spriteB) {
        short[][] frames = {{40, 48, 1, 2, (short) spriteA, 0, 0}, {40, 48, 1, 2, (short) spriteB, 0, 0}};
        return new Packet(ANIMATION).i16(key).rows(frames).i8(loops).bool(once).i16(40).i16(48);
    }

    /** Four steps toward the other side and four back. */
    private static Packet lunge(int key, int dx, int dy) {
        Packet p = new Packet(FRAME_OFFSETS).i16(key).i8(8);
        for (int i = 0; i < 8; i++) {
            p.i16(i < 4 ? dx : -dx).i16(i < 4 ? dy : -dy);
        }
        return p;
    }

    /** "0123456789" in seven-segment strokes, 10 x 14 each. */
    private static byte[] digits() {
        BufferedImage img = new BufferedImage(100, 14, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        // segments a b c d e f g, as x, y, w, h within a digit
        int[][] seg = {{2, 0, 6, 2}, {7, 1, 2, 6}, {7, 7, 2, 6}, {2, 12, 6, 2}, {1, 7, 2, 6}, {1, 1, 2, 6}, {2, 6, 6, 2}};
        int[] on = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
        for (int d = 0; d < 10; d++) {
            for (int s = 0; s < 7; s++) {
                if ((on[d] >> s & 1) != 0) {
                    g.fillRect(d * 10 + seg[s][0], seg[s][1], seg[s][2], seg[s][3]);
                }
            }
        }
        g.dispose();
        return World.png(img);
    }

    /** A figure: body in one colour, head in another. */
    private static byte[] figure(int body, int head) {
        BufferedImage img = new BufferedImage(40, 48, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(body));
        g.fillRect(8, 18, 24, 30);
        g.setColor(new Color(head));
        g.fillOval(10, 0, 20, 20);
        g.dispose();
        return World.png(img);
    }

    /** Two spark frames, 32 x 32 each. */
    private static byte[] sparks() {
        BufferedImage img = new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xFFF060));
        g.fillPolygon(new int[] {16, 20, 32, 20, 16, 12, 0, 12}, new int[] {0, 12, 16, 20, 32, 20, 16, 12}, 8);
        g.setColor(new Color(0xFF8020));
        g.fillOval(40, 8, 16, 16);
        g.dispose();
        return World.png(img);
    }

    private static byte[] fill(int w, int h, int color) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(color));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return World.png(img);
    }
}
