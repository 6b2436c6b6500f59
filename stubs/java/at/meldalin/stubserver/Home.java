// Part of the stand-in chat server (a test double for the app's real chat server, which is not part
// of this project): the home screen teasers (PagedListRequest 15161, read by HomeResponseData), built
// from what the community holds: its newest members, its open rooms and its public pictures.
package at.meldalin.stubserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class Home {

    /** Items a block shows; the total is sent along, so the app adds its "show all" button. */
    static final int SHOWN = 3;

    private Home() {
    }

    /** S.HomeTeaser header: type, title, total, button text, colour, flags. */
    private static void header(Wire.Out o, int type, String title, int total, String more) {
        o.i32(type).utf8(title).i32(total).utf8(more).i32(0x336699).i32(0);
    }

    static Requests.Reply teasers(ClientSession s, State st, Wire.In in) throws IOException {
        in.i32(); // offset
        in.i32(); // limit
        List<State.Member> newest = new ArrayList<>();
        State.Member me = st.member(s.userId);
        synchronized (st) {
            for (State.Member m : st.membersOfCommunity(s.community)) {
                if (m != me && !me.blocked.contains(m.userId)) {
                    newest.add(m);
                }
            }
        }
        Collections.reverse(newest);
        List<Wire.Out> blocks = new ArrayList<>();
        if (!newest.isEmpty()) {
            Wire.Out o = new Wire.Out();
            header(o, 4, "New members", newest.size(), "All new members");
            int n = Math.min(SHOWN, newest.size());
            o.i32(n);
            for (State.Member m : newest.subList(0, n)) {
                o.i32(0).i32(m.userId).utf8chunk(m.nickname).i32(m.profileImage).i8(m.sex).i16(m.age()).i32(m.regionId)
                        .i32(st.flagsFor(m, s.userId)).i32(0);
            }
            blocks.add(o);
        }
        Wire.In rooms = new Wire.In(s.server.chat.roomList(s, st).payload.toBytes());
        int nRooms = rooms.i32();
        if (nRooms > 0) {
            Wire.Out o = new Wire.Out();
            header(o, 2, "Chat rooms", nRooms, "All chat rooms");
            o.i32(nRooms);
            byte[] rest = rooms.raw(rooms.remaining());
            o.raw(rest, 0, rest.length);
            blocks.add(o);
        }
        // UGCContentListRequest layout of the public pictures: list 2, all categories, newest first.
        Wire.In pics = new Wire.In(s.server.content.list(s, st,
                new Wire.In(new Wire.Out().i32(2).i32(-1).i32(SHOWN).i32(0).toBytes())).payload.toBytes());
        int nPics = pics.i32();
        int totalPics = pics.i32();
        if (nPics > 0) {
            Wire.Out o = new Wire.Out();
            header(o, 9, "New pictures", totalPics, "All pictures");
            o.i32(nPics);
            byte[] rest = pics.raw(pics.remaining());
            o.raw(rest, 0, rest.length);
            blocks.add(o);
        }
        Wire.Out out = new Wire.Out().i32(blocks.size());
        for (Wire.Out b : blocks) {
            byte[] bytes = b.toBytes();
            out.raw(bytes, 0, bytes.length);
        }
        return Requests.ok(out);
    }
}
