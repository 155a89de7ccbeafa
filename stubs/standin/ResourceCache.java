/*
 * Part of the stand-in game server (see GameServer): the traffic-saving cache. The client reports
 * what it keeps in the login arguments as srcVersion:srcCount:cacheLevel:imgVersion:imgCount. While its
 * cache level is not 0 it keeps every image, sprite and animation it receives, in order, so the
 * n-th image of a login reply is srcRMS record n+2, the n-th sprite imgRMS entry n and the n-th
 * animation sprRMS record n+2. What it holds at this stand-in's version is sent as a
 * load-from-cache packet instead of the data.
 */
package standin;

import static unnamed.PacketDispatcher.ANIMATION;
import static unnamed.PacketDispatcher.CACHED_ANIMATION;
import static unnamed.PacketDispatcher.CACHED_IMAGE;
import static unnamed.PacketDispatcher.CACHED_SPRITE;
import static unnamed.PacketDispatcher.IMAGE;
import static unnamed.PacketDispatcher.IMG_VERSION;
import static unnamed.PacketDispatcher.SPRITE;
import static unnamed.PacketDispatcher.SPR_VERSION;
import static unnamed.PacketDispatcher.SRC_VERSION;

import java.util.ArrayList;
import java.util.List;

import standin.GameServer.Request;

public final class ResourceCache {
    /** The version of the resources this stand-in sends; a client keeping another drops its stores. */
    public static int version = 1;

    /** Puts the load-from-cache packets in a login reply in place of the resources the client holds. */
    static void apply(Request r, List<Packet> out) {
        int[] held = new int[5];
        for (String word : r.words()) {
            String[] f = word.split(":");
            for (int i = 0; f.length == 5 && i < 5; i++) {
                held[i] = Integer.parseInt(f[i]);
            }
        }
        if (held[2] <= 0) {
            return; // no cache: every login downloads
        }
        int images = 0, sprites = 0, animations = 0;
        int allSprites = (int) out.stream().filter(p -> p.classId == SPRITE).count();
        List<Packet> reply = new ArrayList<>();
        reply.add(new Packet(SRC_VERSION).i32(version));
        reply.add(new Packet(IMG_VERSION).i32(version));
        reply.add(new Packet(SPR_VERSION).i32(version));
        for (Packet p : out) {
            if (p.classId == IMAGE && held[0] == version && images < held[1]) {
                reply.add(new Packet(CACHED_IMAGE).i32(images + 2));
            } else if (p.classId == SPRITE && held[3] == version && sprites < held[4]) {
                reply.add(new Packet(CACHED_SPRITE).i32(sprites));
            } else if (p.classId == ANIMATION && held[3] == version && allSprites <= held[4]) {
                // sprRMS is not reported: it is written right after the sprites, so held when they all are
                reply.add(new Packet(CACHED_ANIMATION).i32(animations + 2));
            } else {
                reply.add(p);
            }
            images += p.classId == IMAGE ? 1 : 0;
            sprites += p.classId == SPRITE ? 1 : 0;
            animations += p.classId == ANIMATION ? 1 : 0;
        }
        out.clear();
        out.addAll(reply);
    }
}
