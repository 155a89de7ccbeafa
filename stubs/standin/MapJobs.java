/*
 * Part of the stand-in game server (see GameServer): what the map jobs need. The hero and the NPC
 * get an animation per direction (walking 0-3, standing 4-7), drawn from one right-facing strip
 * that the sprites flip and rotate; the map gets a cursor (slot 4), a speech bubble (the default
 * animation bank), a row sprite and panel for the choice menu (slot 5), a gate and a chest and a
 * sign that share a cell. "look" opens the gate while the hero stands next to it and makes the NPC
 * greet a hero next to it; the NPC, chest and sign actions answer with a dialog panel.
 */
package standin;

import static unnamed.PacketDispatcher.ACTION;
import static unnamed.PacketDispatcher.ANIMATION;
import static unnamed.PacketDispatcher.HUD_MESSAGE;
import static unnamed.PacketDispatcher.IMAGE;
import static unnamed.PacketDispatcher.LINK_ITEM;
import static unnamed.PacketDispatcher.MISC;
import static unnamed.PacketDispatcher.PANEL;
import static unnamed.PacketDispatcher.SLOT;
import static unnamed.PacketDispatcher.SPRITE;
import static unnamed.PacketDispatcher.SPRITE_UPDATE;
import static unnamed.PacketDispatcher.TEXT_ITEM;
import static unnamed.PacketDispatcher.TILES;
import static unnamed.PacketDispatcher.TILE_FLAGS;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;


import standin.GameServer.Request;

public final class MapJobs {
    /** Panel stages and ItemTable ids: the action dialog and the choice menu. */
    public static final int DIALOG = 130, CHOICE = 131;
    /** Action codes (the command the client sends) of the NPC, the chest and the sign. */
    public static final int TALK = 1001, CHEST_ACTION = 1002, SIGN_ACTION = 1003, FIGHT = 2001;
    /** Entity types of the chest and the sign, and the cell they share; the gate's cell. */
    public static final int CHEST = 201, SIGN = 202, PAIR_COL = 10, PAIR_ROW = 2, GATE_COL = 8, GATE_ROW = 11;
    /** Images. */
    static final int PEOPLE_IMAGE = 200, THINGS_IMAGE = 201, BUBBLE_IMAGE = 202, ROW_IMAGE = 203;
    /** Sprites: 200 + person * 12 + pose * 4 + direction (poses walk A, walk B, stand). */
    public static final int PEOPLE = 200, CURSOR = 230, GATE_CLOSED = 231, GATE_OPEN = 232, CHEST_SPRITE = 233,
            SIGN_SPRITE = 234, BUBBLE = 235, ROW = 236;
    /** Sprite transform per direction 0 down, 1 left, 2 up, 3 right (MIDP Sprite.TRANS_*). */
    public static final int[] TURN = {5, 2, 6, 0};
    /** Animation keys: 250 + person * 8 + direction (0-3 walking, 4-7 standing). */
    static final int WALKERS = 250, CURSOR_ANIM = 270, BUBBLE_ANIM = 271, CHEST_ANIM = 272, SIGN_ANIM = 273;
    static final int BUBBLE_W = 48;

    /** Sent before the map: images, sprites, animations, cursor, bubble bank, clock, choice menu. */
    static void enter(List<Packet> out) {
        int t = World.TILE;
        BufferedImage people = new BufferedImage(3 * t, 2 * t, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = people.createGraphics();
        int[][] colors = {{0xD83030, 0xFFD040}, {0x3050D8, 0xFFFFFF}};
        for (int p = 0; p < 2; p++) {
            for (int pose = 0; pose < 3; pose++) {
                int x = pose * t, y = p * t;
                g.setColor(new Color(0x202020));
                // feet: one forward, one back, or side by side when standing
                g.fillRect(x + (pose == 0 ? 12 : pose == 1 ? 3 : 8), y + 1, 5, 4);
                g.fillRect(x + (pose == 0 ? 3 : pose == 1 ? 12 : 8), y + 15, 5, 4);
                g.setColor(new Color(colors[p][0]));
                g.fillOval(x + 3, y + 3, 14, 14);
                g.setColor(new Color(colors[p][1]));
                g.fillRect(x + 12, y + 7, 4, 6); // the face looks right
            }
        }
        g.dispose();
        out.add(new Packet(IMAGE).i16(PEOPLE_IMAGE).i32(3 * t).i32(2 * t).data(World.png(people)));
        BufferedImage things = new BufferedImage(5 * t, t, BufferedImage.TYPE_INT_ARGB);
        g = things.createGraphics();
        g.setColor(Color.YELLOW); // cursor: four corners
        for (int c = 0; c < 4; c++) {
            g.fillRect(c % 2 * 14, c / 2 * 18, 6, 2);
            g.fillRect(c % 2 * 18, c / 2 * 14, 2, 6);
        }
        g.setColor(new Color(0x8B5A2B)); // gate closed: planks
        g.fillRect(t, 0, t, t);
        g.setColor(new Color(0x5A3A1A));
        g.fillRect(t + 9, 0, 2, t);
        g.setColor(new Color(0xC8B48C)); // gate open: a path
        g.fillRect(2 * t, 0, t, t);
        g.setColor(new Color(0xC89020)); // chest, right half of the cell
        g.fillRect(3 * t + 10, 8, 9, 10);
        g.setColor(new Color(0xF0E0A0)); // sign, left half of the cell
        g.fillRect(4 * t + 1, 3, 8, 7);
        g.fillRect(4 * t + 4, 10, 2, 9);
        g.dispose();
        out.add(new Packet(IMAGE).i16(THINGS_IMAGE).i32(5 * t).i32(t).data(World.png(things)));
        BufferedImage bubble = new BufferedImage(BUBBLE_W, t, BufferedImage.TYPE_INT_ARGB);
        g = bubble.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRoundRect(0, 0, BUBBLE_W, t - 4, 8, 8);
        g.fillPolygon(new int[] {4, 14, 0}, new int[] {t - 4, t - 4, t}, 3); // the tail points down-left
        g.dispose();
        out.add(new Packet(IMAGE).i16(BUBBLE_IMAGE).i32(BUBBLE_W).i32(t).data(World.png(bubble)));
        BufferedImage row = new BufferedImage(120, t, BufferedImage.TYPE_INT_ARGB);
        g = row.createGraphics();
        g.setColor(new Color(0x2A4A7A));
        g.fillRoundRect(0, 1, 120, t - 2, 6, 6);
        g.dispose();
        out.add(new Packet(IMAGE).i16(ROW_IMAGE).i32(120).i32(t).data(World.png(row)));

        for (int p = 0; p < 2; p++) {
            for (int pose = 0; pose < 3; pose++) {
                for (int d = 0; d < 4; d++) {
                    out.add(sprite(PEOPLE + p * 12 + pose * 4 + d, PEOPLE_IMAGE, pose * t, p * t, t, t, TURN[d]));
                }
            }
            for (int d = 0; d < 4; d++) {
                int a = PEOPLE + p * 12 + d;
                out.add(animation(WALKERS + p * 8 + d, t, t, a, a + 4));
                out.add(animation(WALKERS + p * 8 + 4 + d, t, t, a + 8));
            }
        }
        int[][] things2 = {{CURSOR, 0}, {GATE_CLOSED, 1}, {GATE_OPEN, 2}, {CHEST_SPRITE, 3}, {SIGN_SPRITE, 4}};
        for (int[] s : things2) {
            out.add(sprite(s[0], THINGS_IMAGE, s[1] * t, 0, t, t, 0));
        }
        out.add(sprite(BUBBLE, BUBBLE_IMAGE, 0, 0, BUBBLE_W, t, 0));
        out.add(sprite(ROW, ROW_IMAGE, 0, 0, 120, t, 0));
        out.add(animation(CURSOR_ANIM, t, t, CURSOR, -1));
        out.add(animation(BUBBLE_ANIM, BUBBLE_W, t, BUBBLE));
        out.add(animation(CHEST_ANIM, t, t, CHEST_SPRITE));
        out.add(animation(SIGN_ANIM, t, t, SIGN_SPRITE));

        out.add(new Packet(SLOT).i32(4).i32(CURSOR_ANIM)); // the map's cursor, read when the map is built
        out.add(new Packet(MISC).i8(3).i16(BUBBLE_ANIM)); // op 3: the bubble behind op 5 texts
        out.add(new Packet(MISC).i8(6).bool(true)); // op 6: draw the op 5 texts
        out.add(new Packet(MISC).i8(22).i8(1)); // op 22: the clock on the map

        // choice menu: item 0 gives the rows' x, y and width
        out.add(World.table(CHOICE, 140, 70, 0x1F2F4F));
        out.add(new Packet(PANEL).i16(CHOICE).i16(CHOICE).i16(50).i16(100).i8(0).i32(0));
        out.add(new Packet(TEXT_ITEM).i16(CHOICE).i16(10).i16(10).i16(120).i16(t).i16(-1).str(""));
        out.add(new Packet(SLOT).i32(5).i32(CHOICE));
    }

    /** Sent after the map: the closed gate, then the chest and the sign on one cell. */
    static void onMap(List<Packet> out) {
        gate(out, false);
        out.add(thing(CHEST, CHEST_ANIM, "{CFFD040}宝箱", 16 | 1, CHEST_ACTION));
        out.add(thing(SIGN, SIGN_ANIM, "{CF0E0A0}告示牌", 16, SIGN_ACTION));
    }

    /** A person (0 hero, 1 NPC) with the eight animations of PathSprite. */
    static Packet walker(int type, int person, int col, int row, String name, int flags, int action) {
        Packet p = new Packet(SPRITE_UPDATE).i16(type).i8(8).i8(1);
        for (int d = 0; d < 8; d++) {
            p.i16(WALKERS + person * 8 + d).i8(0).i8(0).i16(-1);
        }
        return p.i8(col).i8(row).str8(name).i8(0).i8(0).i8(0).i16(flags).i32(action).i8(0);
    }

    private static Packet thing(int type, int anim, String name, int flags, int action) {
        return new Packet(SPRITE_UPDATE).i16(type).i8(1).i8(1).i16(anim).i8(0).i8(0).i16(-1).i8(PAIR_COL)
                .i8(PAIR_ROW).str8(name).i8(0).i8(0).i8(1).i16(flags).i32(action).i8(0);
    }

    /** After World.look: the gate is open while the hero is on it or next to it; the NPC greets a hero next to it. */
    static List<Packet> look(World world, Request r, List<Packet> out) {
        int[] npc = world.npcAt.get(r.header("sessionId"));
        if (npc == null || r.header("userx").isEmpty()) {
            return out;
        }
        int x = Integer.parseInt(r.header("userx")), y = Integer.parseInt(r.header("usery"));
        gate(out, gateOpen(r));
        boolean near = Math.abs(x - npc[0]) + Math.abs(y - npc[1]) <= 1;
        // op 5: text, text x, y, w, h, bubble x (texts on), bubble x (texts off), up and right of the
        // NPC; op 4: the bubble on or off
        out.add(new Packet(MISC).i8(5).i16(World.NPC).str8(near ? "{C000000}你好！" : "").i16(16).i16(-16)
                .i16(BUBBLE_W - 4).i16(World.TILE - 4).i16(14).i16(14));
        out.add(new Packet(MISC).i8(4).i16(World.NPC).bool(near));
        return out;
    }

    /** The gate is open while the hero (userx, usery) is on it or next to it. */
    static boolean gateOpen(Request r) {
        int x = Integer.parseInt(r.header("userx")), y = Integer.parseInt(r.header("usery"));
        return Math.abs(x - GATE_COL) + Math.abs(y - GATE_ROW) <= 1;
    }

    /** For the NPC's walk: the map's walls and the gate while it is shut. */
    static boolean blocked(Request r, int col, int row) {
        return World.wall(col, row) || col == GATE_COL && row == GATE_ROW && !gateOpen(r);
    }

    private static void gate(List<Packet> out, boolean open) {
        out.add(new Packet(TILES).i8(World.MAP_ID).i16(1).i8(GATE_COL).i8(GATE_ROW).i16(open ? GATE_OPEN : GATE_CLOSED));
        out.add(new Packet(TILE_FLAGS).i16(World.MAP_ID).i16(1).i8(GATE_COL).i8(GATE_ROW).i8(open ? 0 : 1));
    }

    /** An entity's action: a dialog panel; the NPC talks only to a hero next to it (userx, usery). */
    static List<Packet> act(World world, Request r) {
        List<Packet> out = new ArrayList<>();
        int x = Integer.parseInt(r.header("userx")), y = Integer.parseInt(r.header("usery"));
        String text;
        if (r.cmd.equals("" + TALK)) {
            int[] npc = world.npcAt.get(r.header("sessionId"));
            if (npc == null || Math.abs(x - npc[0]) + Math.abs(y - npc[1]) > 1) {
                out.add(new Packet(HUD_MESSAGE).str("{CFFFFFF}村长离你太远了"));
                return out;
            }
            text = "{CFFFFFF}村长：你好，年轻人！你站在 [" + x + "," + y + "]，村外有怪物出没。";
        } else if (r.cmd.equals("" + CHEST_ACTION)) {
            text = "{CFFFFFF}宝箱是空的。";
        } else {
            text = "{CFFFFFF}告示：北门在 [" + GATE_COL + "," + GATE_ROW + "]，走近就会打开。";
        }
        out.add(World.table(DIALOG, 200, 96, 0x1F2F4F));
        out.add(new Packet(PANEL).i16(DIALOG).i16(DIALOG).i16(20).i16(90).i8(0).i32(0));
        out.add(new Packet(TEXT_ITEM).i16(DIALOG).i16(10).i16(8).i16(180).i16(48).i16(-1).str(text));
        out.add(new Packet(LINK_ITEM).i16(DIALOG).i16(20).i16(64).i16(70).i16(20).i16(0)
                .str("{CFFFFFF}关闭").i32(0x2010000 | World.MAP_STAGE).str("关闭"));
        if (r.cmd.equals("" + TALK)) {
            out.add(new Packet(LINK_ITEM).i16(DIALOG).i16(110).i16(64).i16(70).i16(20).i16(1)
                    .str("{CFFFFFF}战斗").i32(FIGHT).str("战斗"));
        }
        out.add(new Packet(ACTION).i32(0x2000000 | DIALOG));
        return out;
    }

    private static Packet sprite(int id, int image, int x, int y, int w, int h, int transform) {
        return new Packet(SPRITE).i32(id).i16(image).i32(x).i32(y).i32(w).i32(h).i8(transform);
    }

    /** One frame per sprite, each held 1 tick (two frames a step when walking), looping. */
    private static Packet animation(int key, int w, int h, int... sprites) {
        short[][] frames = new short[sprites.length][];
        for (int i = 0; i < sprites.length; i++) {
            frames[i] = new short[] {(short) w, (short) h, 1, 1, (short) sprites[i], 0, 0};
        }
        return new Packet(ANIMATION).i16(key).rows(frames).i8(-1).bool(false).i16(w).i16(h);
    }
}
