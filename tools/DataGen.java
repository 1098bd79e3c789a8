import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files (/pf0../pf10 and map<N>.dat) into the folder given as the first
 * argument. The texts come from tools/text/<lang>.txt; everything else is built here. Run by the
 * Maven build in generate-resources: java tools/DataGen.java target/classes
 */
public class DataGen {

    static File out;

    public static void main(String[] args) throws IOException {
        out = new File(args[0]);
        out.mkdirs();
        write("pf0", container(midi(60), midi(64), midi(67), midi(72), midi(55)));
        write("pf1", container(Story.stages(), Story.script(), Story.sequences()));
        write("pf2", font());
        write("pf3", objectsAndUi());
        write("pf4", container(tiles(0x204080), tiles(0x406020)));
        write("pf5", sprites());
        String[] languages = {"en", "fr", "it", "de", "es"};
        for (int i = 0; i < languages.length; i++) {
            write("pf" + (6 + i), texts(languages[i]));
        }
        for (int map = 0; map < Story.MAPS.length; map++) {
            write("map" + map + ".dat", Story.map(map));
        }
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
            f.write(data);
        }
    }

    /** One count byte, per entry a 3-byte little-endian size and a flag byte, then the bodies. */
    static byte[] container(byte[]... entries) {
        Bytes b = new Bytes();
        b.u8(entries.length);
        for (byte[] e : entries) {
            b.u8(e.length).u8(e.length >> 8).u8(e.length >> 16).u8(0);
        }
        for (byte[] e : entries) {
            b.add(e);
        }
        return b.toArray();
    }

    /** A byte builder; le16 is little-endian, be16 big-endian. */
    static class Bytes {
        final ByteArrayOutputStream s = new ByteArrayOutputStream();

        Bytes u8(int... values) {
            for (int v : values) {
                s.write(v);
            }
            return this;
        }

        Bytes le16(int... values) {
            for (int v : values) {
                u8(v, v >> 8);
            }
            return this;
        }

        Bytes be16(int... values) {
            for (int v : values) {
                u8(v >> 8, v);
            }
            return this;
        }

        Bytes add(byte[] data) {
            s.write(data, 0, data.length);
            return this;
        }

        byte[] toArray() {
            return s.toByteArray();
        }
    }

    // ---------------------------------------------------------------- sounds

    /** A format-0 MIDI file playing one short note. */
    static byte[] midi(int note) {
        byte[] track = new Bytes().u8(0, 0x90, note, 0x40, 0x60, 0x80, note, 0x40, 0, 0xFF, 0x2F, 0).toArray();
        return new Bytes().add("MThd".getBytes()).u8(0, 0, 0, 6).be16(0, 1, 0x60)
                .add("MTrk".getBytes()).u8(0, 0, 0, track.length).add(track).toArray();
    }

    // ---------------------------------------------------------------- images

    static byte[] png(BufferedImage image) {
        try {
            ByteArrayOutputStream s = new ByteArrayOutputStream();
            ImageIO.write(image, "png", s);
            return s.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    static BufferedImage image(int w, int h) {
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    static void fill(BufferedImage img, int x, int y, int w, int h, int rgb) {
        for (int i = x; i < x + w; i++) {
            for (int j = y; j < y + h; j++) {
                img.setRGB(i, j, 0xFF000000 | rgb);
            }
        }
    }

    /** A filled rectangle with a darker one-pixel border. */
    static byte[] box(int w, int h, int rgb) {
        BufferedImage img = image(w, h);
        fill(img, 0, 0, w, h, (rgb >> 1) & 0x7F7F7F);
        fill(img, 1, 1, w - 2, h - 2, rgb);
        return png(img);
    }

    /** 11 flat 8x8 tiles in one row, each a shade of the sheet's colour. */
    static byte[] tiles(int rgb) {
        BufferedImage img = image(88, 8);
        for (int t = 0; t < 11; t++) {
            int shade = 0x101010 * t;
            fill(img, t * 8, 0, 8, 8, (rgb + shade) & 0xFFFFFF);
        }
        return png(img);
    }

    // ---------------------------------------------------------------- pf3: object sets, UI images, cutscenes

    static byte[] objectsAndUi() {
        List<byte[]> entries = new ArrayList<>();
        for (int set = 0; set < 10; set++) {
            Bytes b = new Bytes().u8(24);
            for (int frame = 0; frame < 24; frame++) {
                b.u8(8, 8, 16, 16);
            }
            entries.add(b.toArray());
        }
        byte[] empty = new byte[0];
        entries.add(empty);                       // 10
        entries.add(empty);                       // 11
        entries.add(box(16, 16, 0xC08040));       // 12..14: map-object images of sets 0, 2, 6
        entries.add(box(16, 16, 0x40C080));
        entries.add(box(16, 16, 0x8040C0));
        entries.add(empty);                       // 15
        entries.add(empty);                       // 16
        entries.add(box(68, 14, 0xD0A020));       // 17: UI sheet
        entries.add(box(120, 30, 0x2060A0));      // 18: wheel header
        entries.add(empty);                       // 19
        entries.add(box(176, 20, 0x208060));      // 20: board header
        entries.add(empty);                       // 21
        entries.add(empty);                       // 22
        entries.add(box(176, 128, 0x603070));     // 23: cutscene image 0
        return container(entries.toArray(new byte[0][]));
    }

    // ---------------------------------------------------------------- pf5: sprite sheets

    /**
     * Entries: even 0..14 the images of sheets 0, 1, 3, 4, 5, 6, 8, 9; odd 1..15 their frame data;
     * 16 the marker overlay (a 30x30 grid of 10x10 cells); 17 the water-surface tile.
     */
    static byte[] sprites() {
        List<byte[]> entries = new ArrayList<>();
        // sheet: anim count, cell width, cell height, colour
        sheet(entries, 52, 16, 32, 0xE0E0E0, false);  // 0: player
        sheet(entries, 23, 16, 16, 0xC06060, false);  // 1
        sheet(entries, 4, 16, 16, 0x60C060, false);   // 3: shots
        sheet(entries, 11, 16, 16, 0xC0A060, false);  // 4: targets, dust
        sheet(entries, 4, 16, 16, 0x6060C0, false);   // 5
        sheet(entries, 4, 16, 16, 0x60C0C0, false);   // 6
        sheet(entries, 7, 8, 8, 0xA0A0FF, false);     // 8: splash, stars, surface
        sheet(entries, 8, 8, 8, 0xFFE040, true);      // 9: targets, HUD, cursor, carry icons
        BufferedImage markers = image(30, 30);
        for (int cell = 0; cell < 9; cell++) {
            fill(markers, cell % 3 * 10 + 1, cell / 3 * 10 + 1, 8, 8, 0xFF4040 + 0x002000 * cell);
        }
        entries.add(png(markers));
        entries.add(box(8, 8, 0x3050A0));
        return container(entries.toArray(new byte[0][]));
    }

    /**
     * A sheet of one cell per anim, each anim 5 frames of one part (its own cell) lasting a tick.
     * Cells are feet-anchored; with hudAnchors, anims 2..5 hang from their top-right corner.
     */
    static void sheet(List<byte[]> entries, int anims, int w, int h, int rgb, boolean hudAnchors) {
        BufferedImage img = image(w * anims, h);
        Bytes frames = new Bytes().u8(anims);
        for (int a = 0; a < anims; a++) {
            int shade = (a % 4) * 0x101010;
            fill(img, a * w, 0, w, h, (rgb - shade) & 0xFFFFFF);
            fill(img, a * w + 2, 2, w - 4, h - 4, (rgb - shade - 0x202020) & 0xFFFFFF);
            boolean hud = hudAnchors && a >= 2 && a <= 5;
            frames.u8(5, 0x81);
            for (int f = 0; f < 5; f++) {
                frames.u8(a, hud ? w : w / 2, hud ? 0 : h);
            }
        }
        frames.u8(anims);
        for (int a = 0; a < anims; a++) {
            frames.le16(a * w, 0).u8(w, h);
        }
        entries.add(png(img));
        entries.add(frames.toArray());
    }

    // ---------------------------------------------------------------- pf2: font

    /** 5x7 glyphs, one string a glyph: the character, then seven rows of five pixels. */
    static final String[] GLYPHS = {
        "  .....|.....|.....|.....|.....|.....|.....",
        "A .###.|#...#|#...#|#####|#...#|#...#|#...#",
        "B ####.|#...#|#...#|####.|#...#|#...#|####.",
        "C .###.|#...#|#....|#....|#....|#...#|.###.",
        "D ####.|#...#|#...#|#...#|#...#|#...#|####.",
        "E #####|#....|#....|####.|#....|#....|#####",
        "F #####|#....|#....|####.|#....|#....|#....",
        "G .###.|#...#|#....|#.###|#...#|#...#|.####",
        "H #...#|#...#|#...#|#####|#...#|#...#|#...#",
        "I .###.|..#..|..#..|..#..|..#..|..#..|.###.",
        "J ..###|...#.|...#.|...#.|...#.|#..#.|.##..",
        "K #...#|#..#.|#.#..|##...|#.#..|#..#.|#...#",
        "L #....|#....|#....|#....|#....|#....|#####",
        "M #...#|##.##|#.#.#|#.#.#|#...#|#...#|#...#",
        "N #...#|#...#|##..#|#.#.#|#..##|#...#|#...#",
        "O .###.|#...#|#...#|#...#|#...#|#...#|.###.",
        "P ####.|#...#|#...#|####.|#....|#....|#....",
        "Q .###.|#...#|#...#|#...#|#.#.#|#..#.|.##.#",
        "R ####.|#...#|#...#|####.|#.#..|#..#.|#...#",
        "S .####|#....|#....|.###.|....#|....#|####.",
        "T #####|..#..|..#..|..#..|..#..|..#..|..#..",
        "U #...#|#...#|#...#|#...#|#...#|#...#|.###.",
        "V #...#|#...#|#...#|#...#|#...#|.#.#.|..#..",
        "W #...#|#...#|#...#|#.#.#|#.#.#|#.#.#|.#.#.",
        "X #...#|#...#|.#.#.|..#..|.#.#.|#...#|#...#",
        "Y #...#|#...#|.#.#.|..#..|..#..|..#..|..#..",
        "Z #####|....#|...#.|..#..|.#...|#....|#####",
        "0 .###.|#...#|#..##|#.#.#|##..#|#...#|.###.",
        "1 ..#..|.##..|..#..|..#..|..#..|..#..|.###.",
        "2 .###.|#...#|....#|...#.|..#..|.#...|#####",
        "3 ####.|....#|....#|.###.|....#|....#|####.",
        "4 ...#.|..##.|.#.#.|#..#.|#####|...#.|...#.",
        "5 #####|#....|####.|....#|....#|#...#|.###.",
        "6 .###.|#....|#....|####.|#...#|#...#|.###.",
        "7 #####|....#|...#.|..#..|.#...|.#...|.#...",
        "8 .###.|#...#|#...#|.###.|#...#|#...#|.###.",
        "9 .###.|#...#|#...#|.####|....#|....#|.###.",
        ". .....|.....|.....|.....|.....|.##..|.##..",
        ", .....|.....|.....|.....|.##..|..#..|.#...",
        ": .....|.##..|.##..|.....|.##..|.##..|.....",
        "! ..#..|..#..|..#..|..#..|..#..|.....|..#..",
        "? .###.|#...#|....#|...#.|..#..|.....|..#..",
        "' ..#..|..#..|.#...|.....|.....|.....|.....",
        "- .....|.....|.....|.###.|.....|.....|.....",
        "+ .....|..#..|..#..|#####|..#..|..#..|.....",
        "% ##..#|##..#|...#.|..#..|.#...|#..##|#..##",
        "/ ....#|....#|...#.|..#..|.#...|#....|#....",
        "( ...#.|..#..|.#...|.#...|.#...|..#..|...#.",
        ") .#...|..#..|...#.|...#.|...#.|..#..|.#...",
        "* .....|..#..|#.#.#|.###.|#.#.#|..#..|.....",
    };

    /**
     * Entry 0: four glyph tables (0 for page 0 and the UI numbers, 1 for the other pages, 2 and 3
     * copies of 1); entries 1 and 2: the strips of tables 0 and 1, 25 glyphs a row.
     */
    static byte[] font() {
        Bytes tables = new Bytes().u8(4);
        for (int t = 0; t < 4; t++) {
            // line height 10: text windows step lines at 9 and the rest at 10, so a clear row
            // stays between a line's shadow and the next line, and under an underline
            tables.u8(10, 0, GLYPHS.length);
            for (int i = 0; i < GLYPHS.length; i++) {
                // a glyph cell is 6x9: a clear top row, the 5x7 glyph and its shadow, so text
                // reads on light and dark
                int width = GLYPHS[i].charAt(0) == ' ' ? 4 : 6;
                tables.u8(i % 25 * 6, i / 25 * 9, width << 4 | 9, GLYPHS[i].charAt(0));
            }
        }
        return container(tables.toArray(), strip(0xFFFFFF), strip(0xFFE080));
    }

    static byte[] strip(int rgb) {
        BufferedImage img = image(152, 18);
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < GLYPHS.length; i++) {
                String[] rows = GLYPHS[i].substring(2).split("\\|");
                for (int y = 0; y < 7; y++) {
                    for (int x = 0; x < 5; x++) {
                        if (rows[y].charAt(x) == '#') {
                            fill(img, i % 25 * 6 + x + 1 - pass, i / 25 * 9 + y + 2 - pass, 1, 1, pass == 0 ? 0x202020 : rgb);
                        }
                    }
                }
            }
        }
        return png(img);
    }

    // ---------------------------------------------------------------- pf6..pf10: texts

    /** Lines shorter than these counts are padded with empty lines: page 0, 1, 2, 3. */
    static final int[] PAGE_LINES = {46, 55, 1, 179};

    /**
     * A text file holds "page.id text" lines (# starts a comment). A language file gives what it
     * translates; every other line comes from en.txt, so all files have the same line ids.
     */
    static byte[] texts(String language) throws IOException {
        List<TreeMap<Integer, String>> pages = readTexts("en");
        List<TreeMap<Integer, String>> own = readTexts(language);
        byte[][] entries = new byte[4][];
        for (int p = 0; p < 4; p++) {
            pages.get(p).putAll(own.get(p));
            int count = Math.max(PAGE_LINES[p], pages.get(p).isEmpty() ? 0 : pages.get(p).lastKey() + 1);
            StringBuilder s = new StringBuilder();
            for (int id = 0; id < count; id++) {
                s.append(pages.get(p).getOrDefault(id, "")).append("\r\n");
            }
            entries[p] = s.toString().getBytes(StandardCharsets.US_ASCII);
        }
        return container(entries);
    }

    static List<TreeMap<Integer, String>> readTexts(String language) throws IOException {
        List<TreeMap<Integer, String>> pages = new ArrayList<>();
        for (int p = 0; p < 4; p++) {
            pages.add(new TreeMap<>());
        }
        File file = new File("tools/text/" + language + ".txt");
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.US_ASCII)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int dot = line.indexOf('.');
            int space = line.indexOf(' ');
            String text = space < 0 ? "" : line.substring(space + 1);
            pages.get(Integer.parseInt(line.substring(0, dot)))
                    .put(Integer.parseInt(line.substring(dot + 1, space < 0 ? line.length() : space)), text);
        }
        return pages;
    }

    // ---------------------------------------------------------------- the story: script, stages, sequences, maps

    /**
     * pf1 entry 0 (stage and collision data per map id), entry 1 (the script), entry 2 (the actor
     * sequences), and the map files. The script keeps the entry numbers the game's code names:
     * 1 the first op 26, 13 the first op 14 (main menu), 14 a new game, 58..101 the skip span
     * landing at 102, the level starts 113, 134, 168, 213, 265 and their ends 132, 166, 205, 252,
     * 335, and the last entry an op 30 with an op 7 before it.
     */
    static class Story {

        /** Map sizes in tiles: 0 the menu backdrop (it holds the menu's player at 655,233), 1 play. */
        static final int[][] MAPS = {{84, 40}, {64, 32}};

        static byte[] stages() {
            Bytes b = new Bytes().u8(MAPS.length);
            b.le16(0).u8(0, 0, 0).u8(0).u8(0);                               // map 0: no surface, nothing to stand on
            b.le16(0).u8(0, 0, 0).u8(1).le16(0, 232, 511, 240).u8(0);        // map 1: a floor at y 232
            return b.toArray();
        }

        static byte[] map(int id) {
            int w = MAPS[id][0], h = MAPS[id][1];
            Bytes b = new Bytes().u8(w, h, 0, 1);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // sheet 1 below row h-3, sheet 0 above, in diagonal bands so that scrolling shows
                    b.u8((y >= h - 3 ? 0x80 : 0) | ((x / 4 + y / 4) % 11));
                }
            }
            if (id == 1) {
                b.u8(1).u8(10, 26, 0, 1 << 4 | 0, 0);                        // one map object: image of set 0
            } else {
                b.u8(0);
            }
            return b.toArray();
        }

        /**
         * Sequences: 0 a target to hit (type 0), 1 a switch (type 9), 2 a floater to shoot (type 2,
         * sheet 3), 3 an anchor to grapple (type 12), 4 a crate to carry (type 5) and a second
         * switch. All are targetable (flag bit 5) and end by play or at their end time.
         */
        static byte[] sequences() {
            Bytes b = new Bytes().u8(5);
            object(b.u8(0, 1), 0, 160, 140, 4, 0x61);
            object(b.u8(0, 1), 9, 150, 200, 4, 0x61);
            object(b.u8(0, 1), 2, 160, 140, 3, 0x61);
            object(b.u8(0, 1), 12, 170, 130, 4, 0x61);
            object(b.u8(0, 2), 5, 150, 225, 4, 0x61);
            object(b, 9, 300, 200, 4, 0x61);
            return b.toArray();
        }

        /** An object waiting still: appears at once, moves (with speed 0) at tick 10, ends at 250. */
        static void object(Bytes b, int type, int x, int y, int sheet, int flags) {
            b.u8(type).be16(x, y, 0, 0, 0, 10, 250).u8(0);
            b.u8(sheet, 0, sheet, 1, sheet, 2, sheet, sheet == 4 ? 9 : 3).u8(flags);
        }

        static List<byte[]> entries;

        static byte[] script() {
            entries = new ArrayList<>();
            // intro, in file order: the loader puts the 6th record (the first op 26) at entry 1
            mapOp(0);                            // 0
            op(0, 0);                            // 2: map behind the cutscene
            op(1, le(200, 200), 5, 3);           // 3: player floating, facing right
            op(2, le(200, 200));                 // 4: camera
            op(22);                              // 5: show the scene
            op(26, 0, 60);                       // 1: cutscene image 0 for 60 frames
            op(27, 4, 10, 8, 0);                 // 6: camera speed profile
            op(3, le(500, 160));                 // 7: pan
            op(28);                              // 8
            op(29, 6);                           // 9: flash
            op(23);                              // 10: camera back to the player
            op(18, 20);                          // 11
            op(9);                               // 12
            at(13);
            op(14);                              // 13: main menu
            // new game (its screen hides the scene until an op 22)
            mapOp(1);                            // 14
            op(1, le(96, 160), 5, 3);            // 15
            op(19);                              // 16
            op(22);                              // 17
            op(4);                               // 18: letterbox
            op(13, le(144, 160), 9);             // 19: scripted swim to the right
            op(1, le(144, 160), 5, 3);           // 20
            op(25, 5);                           // 21: shake
            op(5);                               // 22
            op(6, le(24), 0xFF);                 // 23: text box without a title
            op(6, le(25), 1);                    // 24: text box titled page1[47]
            op(24, 2, 12);                       // 25: wait for a hit, else back to 24
            op(17, le(0, 0, 512, 256), 1);       // 26: trigger box (the whole map) with 5
            op(7, le(0, 0, 0, 1));               // 27
            op(32, 0, 1);                        // 28: sequence 0
            op(21);                              // 29
            op(2, le(96, 160));                  // 30
            op(22);                              // 31
            op(6, le(27), 1);                    // 32: text box about the slot screen
            op(31, 0);                           // 33: slot screen within 8 s
            op(8, 0);                            // 34: sequence 0 again
            op(33);                              // 35
            op(36);                              // 36
            op(12);                              // 37: first save
            mapOp(1);                            // 38: resume point, where the player was saved
            op(19);                              // 39
            op(6, le(26), 2);                    // 40: text box about the action modes
            op(10);
            op(11);
            op(15);
            op(16);
            at(56);
            op(7, le(0, 1, 0, 1));               // 56
            op(30, le(2, 4, 0, 6));              // 57: board with scrolling text, then on
            op(18, 100);                         // 58: skip span, soft-left jumps to 102
            at(102);
            op(19);                              // 102: skip landing
            level(113, 0, 8, 132);
            level(134, 1, 8, 166);
            level(168, 2, 8, 205);
            mapOp(1);                            // 207: resume point
            op(1, le(96, 160), 5, 3);
            level(213, 3, 8, 252);
            mapOp(1);                            // 254: resume point
            op(1, le(96, 160), 5, 3);
            level(265, 4, 32, 335);
            op(35);                              // 337: ending event
            mapOp(0);                            // 338: epilogue map
            op(1, le(655, 233), 2, 3);           // 339
            op(34);                              // 340: ends loadMap's sprite scan
            op(7, le(0, 0, 0, 6));               // 341: L-2, ids of the last board
            op(30, le(2, 5, 0, 0));              // 342: the last board, then the game-over list
            Bytes b = new Bytes().le16(entries.size());
            for (byte[] e : entries) {
                b.add(e);
            }
            return b.toArray();
        }

        /** A level: start on map 1, its sequence, then its stat board and a save at its end entry. */
        static void level(int start, int sequence, int sequenceOp, int end) {
            at(start);
            mapOp(1);
            op(1, le(96, 160), 5, 3);
            op(19);
            op(22);
            if (sequenceOp == 32) {
                op(32, sequence, 2);
            } else {
                op(8, sequence);
            }
            at(end - 1);
            op(7, le(0, 0, 0, 1));
            op(20, le(2, 3));
            op(12);
        }

        static void mapOp(int map) {
            op(0, map);
        }

        /** Fills with no-op entries up to the given entry. */
        static void at(int entry) {
            if (entries.size() > entry) {
                throw new IllegalStateException("script is past entry " + entry);
            }
            while (entries.size() < entry) {
                op(9);
            }
        }

        static void op(int code, Object... args) {
            entries.add(record(code, args));
        }

        static byte[] record(int code, Object... args) {
            Bytes a = new Bytes();
            for (Object arg : args) {
                if (arg instanceof int[]) {
                    for (int v : (int[]) arg) {
                        a.u8(v);
                    }
                } else {
                    a.u8((Integer) arg);
                }
            }
            byte[] bytes = a.toArray();
            return new Bytes().u8(code, bytes.length).add(bytes).toArray();
        }

        static int[] le(int... values) {
            int[] bytes = new int[values.length * 2];
            for (int i = 0; i < values.length; i++) {
                bytes[2 * i] = values[i] & 0xFF;
                bytes[2 * i + 1] = values[i] >> 8 & 0xFF;
            }
            return bytes;
        }
    }
}
