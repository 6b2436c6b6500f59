// Part of the stand-in chat server (a test double for the app's real chat server, which is not part
// of this project): the community's catalogue of profile sections (ProfileSectionListRequest 15163),
// the members' values for its attributes (ProfileRequest 15165 saves them, the login reply and
// UserRequest 15164 serve them) and the search over them (UserSearchListRequest 15144, the search
// profile of UserSearchRequest 15187 and the private-message filter that uses it).
package at.meldalin.stubserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Profiles {

    /** Search attributes the app looks up by id: the sexes looked for (option id = sex code) and the age. */
    static final int SEX = 1000003;
    static final int AGE = 1000004;
    /** The region, sent by the app as the index of its first set bit. */
    static final int REGION = 1000002;

    /** Section flags as ProfileSection reads them: 1 filled-in percentage (profile, editor), 4 search, 8 own search profile. */
    static final int PROFILE = 0x1;
    static final int SEARCH = 0x4 | 0x8;

    static final class Option {
        final int id;
        final int flags; // 1 default (= no answer), 0x8000 hidden
        final String name;

        Option(int id, int flags, String name) {
            this.id = id;
            this.flags = flags;
            this.name = name;
        }
    }

    static final class Attribute {
        final int id;
        final int category; // 0 plain; 3 sexes looked for; 4 age
        final int type; // 1 single select, 2 multi select, 3 number, 4 text
        final int defaultValue; // for one-attribute groups the app's choice count (2: two-choice view)
        final String title;
        final int flags = 0x1 | 0x2; // applies to men and women
        int unit; // 1 cm, 2 kg
        int min;
        int max;
        int[] limits = new int[0]; // select: the default words; number: the default range
        final List<Option> options = new ArrayList<>();

        Attribute(int id, int category, int type, int defaultValue, String title) {
            this.id = id;
            this.category = category;
            this.type = type;
            this.defaultValue = defaultValue;
            this.title = title;
        }

        Attribute option(int id, int flags, String name) {
            options.add(new Option(id, flags, name));
            return this;
        }

        Attribute range(int unit, int min, int max) {
            this.unit = unit;
            this.min = min;
            this.max = max;
            this.limits = new int[] { min, max };
            return this;
        }

        /** The words of a selection holding only option ids of this attribute. */
        boolean knows(int word) {
            for (Option o : options) {
                word &= ~(1 << o.id);
            }
            return word == 0;
        }
    }

    static final class Section {
        final int flags;
        final String title;
        final List<Attribute> attributes = new ArrayList<>(); // one group per attribute

        Section(int flags, String title) {
            this.flags = flags;
            this.title = title;
        }

        Section add(Attribute a) {
            attributes.add(a);
            return this;
        }
    }

    final List<Section> sections = new ArrayList<>();

    Profiles() {
        sections.add(new Section(PROFILE, "Personal details")
                .add(new Attribute(101, 0, 1, 0, "Relationship").option(0, 1, "No answer").option(1, 0, "Single")
                        .option(2, 0, "In a relationship").option(3, 0, "Married"))
                .add(new Attribute(102, 0, 3, 0, "Height").range(1, 140, 220))
                .add(new Attribute(103, 0, 2, 0, "Languages").option(1, 0, "German").option(2, 0, "English").option(3, 0, "French"))
                .add(new Attribute(104, 0, 4, 0, "About me")));
        Attribute sexes = new Attribute(SEX, 3, 2, 2, "Looking for").option(1, 0, "Men").option(2, 0, "Women");
        sexes.limits = new int[] { 0 };
        sections.add(new Section(SEARCH, "Search")
                .add(sexes)
                .add(new Attribute(AGE, 4, 3, 0, "Age").range(0, 18, 99)));
    }

    Attribute attribute(int id) {
        for (Section s : sections) {
            for (Attribute a : s.attributes) {
                if (a.id == id) {
                    return a;
                }
            }
        }
        return null;
    }

    /** ProfileSectionListRequest 15163: i32 n, n x S.ProfileSection. */
    Wire.Out write() {
        Wire.Out o = new Wire.Out().i32(sections.size());
        for (Section s : sections) {
            o.i32(s.flags).utf8chunk(s.title).i32(s.attributes.size());
            for (Attribute a : s.attributes) {
                o.utf8chunk("").i32(1); // S.AttributeGroup: untitled (the app shows the attribute's title), one attribute
                o.i32(a.id).i32(a.category).i32(a.type).i32(a.defaultValue).utf8chunk(a.title).i32(a.flags);
                if (a.type == 1 || a.type == 2) {
                    o.i32(a.limits.length);
                    for (int w : a.limits) {
                        o.i32(w);
                    }
                    o.i32(0); // no counts
                } else if (a.type == 3) {
                    o.i32(a.unit).i32(a.min).i32(a.max).i32(a.limits[0]).i32(a.limits[1]).i32(0);
                } else if (a.type == 4) {
                    o.utf8chunk("").utf8chunk("");
                }
                o.i32(a.options.size());
                for (Option p : a.options) {
                    o.i32(p.id).i32(p.flags).utf8chunk(p.name).utf8chunk("");
                }
            }
        }
        return o;
    }

    /** A new member's values: every profile attribute unset (no selection, -1, empty text). */
    void initValues(State.Member m) {
        for (Section s : sections) {
            for (Attribute a : s.attributes) {
                if (a.category != 0) {
                    continue; // search attributes come from the member's sex and age
                }
                if (a.type == 1 || a.type == 2) {
                    m.selectValues.put(a.id, new int[] { 0 });
                } else if (a.type == 3) {
                    m.intValues.put(a.id, -1);
                } else if (a.type == 4) {
                    m.textValues.put(a.id, "");
                }
            }
        }
    }

    /**
     * ProfileRequest 15165 values (C.SearchValuesUntyped): n x {i32 id, value typed by the catalogue}.
     * Everything is checked before anything is stored; returns an error text or null.
     */
    String save(Wire.In in, int n, State st, State.Member m) throws IOException {
        Map<Integer, Object> values = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            int id = in.i32();
            Attribute a = attribute(id);
            if (id == REGION) {
                values.put(id, in.i32());
                continue;
            }
            if (a == null || a.category != 0) {
                return "Unknown profile attribute " + id;
            }
            if (a.type == 1 || a.type == 2) {
                int word = in.i32();
                if (!a.knows(word) || (a.type == 1 && Integer.bitCount(word) > 1)) {
                    return "Invalid choice for " + a.title + ".";
                }
                values.put(id, new int[] { word });
            } else if (a.type == 3) {
                int v = in.i32();
                if (v != -1 && (v < a.min || v > a.max)) {
                    return a.title + " must be between " + a.min + " and " + a.max + ".";
                }
                values.put(id, v);
            } else {
                values.put(id, in.utf8().trim());
            }
        }
        synchronized (st) {
            for (Map.Entry<Integer, Object> e : values.entrySet()) {
                Object v = e.getValue();
                if (e.getKey() == REGION) {
                    m.regionId = (Integer) v;
                } else if (v instanceof int[]) {
                    m.selectValues.put(e.getKey(), (int[]) v);
                } else if (v instanceof Integer) {
                    m.intValues.put(e.getKey(), (Integer) v);
                } else {
                    m.textValues.put(e.getKey(), (String) v);
                }
            }
        }
        return null;
    }

    /** Whether the member fits a search: nickname part, texts, select words, ranges {from, to} (0 / max: open). */
    boolean matches(State.Member m, String nick, Map<Integer, String> texts, Map<Integer, Integer> selects, Map<Integer, int[]> ranges) {
        nick = nick == null ? "" : nick.trim().toLowerCase(Locale.ROOT);
        if (!nick.isEmpty() && !m.nickname.toLowerCase(Locale.ROOT).contains(nick)) {
            return false;
        }
        for (Map.Entry<Integer, String> e : texts.entrySet()) {
            String want = e.getValue().trim().toLowerCase(Locale.ROOT);
            String v = m.textValues.get(e.getKey());
            if (!want.isEmpty() && (v == null || !v.toLowerCase(Locale.ROOT).contains(want))) {
                return false;
            }
        }
        for (Map.Entry<Integer, Integer> e : selects.entrySet()) {
            int want = e.getValue();
            if (want == 0 || attribute(e.getKey()) == null) {
                continue; // nothing chosen: any value
            }
            int have = e.getKey() == SEX ? (m.sex > 0 ? 1 << m.sex : 0) : m.selectValues.containsKey(e.getKey()) ? m.selectValues.get(e.getKey())[0] : 0;
            if ((have & want) == 0) {
                return false;
            }
        }
        for (Map.Entry<Integer, int[]> e : ranges.entrySet()) {
            Attribute a = attribute(e.getKey());
            int from = e.getValue()[0];
            int to = e.getValue()[1];
            if (a == null || (from <= a.min && (to == 0 || to >= a.max))) {
                continue; // the whole range: any value
            }
            Integer v = e.getKey() == AGE ? (Integer) (m.age() > 0 ? m.age() : -1) : m.intValues.get(e.getKey());
            if (v == null || v < 0 || (from > a.min && v < from) || (to != 0 && to < a.max && v > to)) {
                return false;
            }
        }
        return true;
    }

    /** The saved search in words, as the app shows it for the search profile (the member's quote). */
    String describe(Map<Integer, String> texts, Map<Integer, Integer> selects, Map<Integer, int[]> ranges) {
        List<String> parts = new ArrayList<>();
        for (Map.Entry<Integer, Integer> e : selects.entrySet()) {
            Attribute a = attribute(e.getKey());
            List<String> names = new ArrayList<>();
            for (Option o : a == null ? new ArrayList<Option>() : a.options) {
                if ((e.getValue() & (1 << o.id)) != 0) {
                    names.add(o.name);
                }
            }
            if (!names.isEmpty()) {
                parts.add(String.join(", ", names));
            }
        }
        for (Map.Entry<Integer, int[]> e : ranges.entrySet()) {
            Attribute a = attribute(e.getKey());
            int from = e.getValue()[0] <= (a == null ? 0 : a.min) ? (a == null ? 0 : a.min) : e.getValue()[0];
            int to = e.getValue()[1] == 0 || a != null && e.getValue()[1] >= a.max ? (a == null ? 0 : a.max) : e.getValue()[1];
            if (a != null && (from > a.min || to < a.max)) {
                parts.add(a.title + " " + from + "-" + to);
            }
        }
        for (Map.Entry<Integer, String> e : texts.entrySet()) {
            if (!e.getValue().trim().isEmpty()) {
                parts.add("\"" + e.getValue().trim() + "\"");
            }
        }
        return parts.isEmpty() ? "Everyone" : String.join("; ", parts);
    }
}
