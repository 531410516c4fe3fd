package rose;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources into the build output, from the tables below. The formats are the
 * ones GameView reads; the art is placeholder: each picture one flat colour, or transparent where
 * it is drawn over other art, and each sheet frame one flat colour index.
 * Run by the build as: java src/build/rose/Resources.java target/classes
 */
public class Resources {

    public static void main(String[] args) throws IOException {
        File out = new File(args[0]);
        out.mkdirs();
        write(out, "d", tablesAndDigits());
        write(out, "p", images());
        write(out, "mt", png(176, 208, 0x203050));
        write(out, "co", png(176, 208, 0x502030));
        write(out, "w", sheet(40));
        write(out, "sp", sheet(62));
        writeTexts(out);
        write(out, "m", maps());
        write(out, "s", script());
    }

    static void write(File dir, String name, byte[] bytes) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(dir, name))) {
            f.write(bytes);
        }
    }

    static void le16(ByteArrayOutputStream out, int v) {
        out.write(v & 0xff);
        out.write((v >> 8) & 0xff);
    }

    // ---- /d: palettes, trig tables, digits and pulse frames ----

    /**
     * ARGB4444, opaque. Entry e of both palettes (e = 256 * palette + index) takes the three
     * base-11 digits of e * 37 mod 1331 as its channels 5..15: distinct and never dark.
     */
    static int colour(int e) {
        int c = e * 37 % 1331;
        return 0xf000 | (5 + c % 11) << 8 | (5 + c / 11 % 11) << 4 | (5 + c / 121);
    }

    static byte[] tablesAndDigits() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int e = 0; e < 512; e++) {
            le16(bytes, colour(e));
        }
        DataOutputStream out = new DataOutputStream(bytes);
        // cos, sin, then as castRay reads them: "tan" = 1/sin and ratio = tan, 1.0 = 1024.
        for (int table = 0; table < 4; table++) {
            for (int i = 0; i < 360; i++) {
                double r = Math.toRadians(i);
                double v = table == 0 ? Math.cos(r) : table == 1 ? Math.sin(r)
                        : table == 2 ? 1 / Math.sin(r) : Math.tan(r);
                long n = Math.round(v * 1024);
                // No entry is zero where castRay divides by it, nor past 2^20 where 1/0 goes.
                n = Math.max(-(1 << 20), Math.min(1 << 20, n));
                out.writeInt(table == 3 && n == 0 ? 1 : (int) n);
            }
        }
        flat(bytes, 10 * 12);
        flat(bytes, 10 * 32);
        flat(bytes, 5 * 1152);
        return bytes.toByteArray();
    }

    /** Sprite bytes of colour index 1: two 4-bit pixels a byte. */
    static void flat(ByteArrayOutputStream out, int count) {
        for (int i = 0; i < count; i++) {
            out.write(0x11);
        }
    }

    /** 48x48 frames of 1152 bytes; frame n is all colour index 1 + 7n mod 15. */
    static byte[] sheet(int frames) {
        byte[] bytes = new byte[frames * 1152];
        for (int n = 0; n < frames; n++) {
            int index = 1 + n * 7 % 15;
            java.util.Arrays.fill(bytes, n * 1152, (n + 1) * 1152, (byte) (index | index << 4));
        }
        return bytes;
    }

    // ---- /p, /mt, /co: placeholder pictures ----

    static final int CLEAR = -1;

    /** The 78 entries of /p in the order loadImages reads them: width, height, colour. */
    static final int[][] IMAGES = {
            {67, 78, 0x806040}, // title menu items, 13 px a row
            {176, 64, 0x304060}, // title scene
            {20, 20, CLEAR}, // title flash
            {1, 1, CLEAR}, // skipped
            {46, 60, 0x906070}, // title figure
            {46, 60, 0x805060}, // title figure, blinking
            {176, 106, 0x101828}, // horizon
            {80, 10, 0xa08030}, // title text
            {6, 9, 0xe0e0e0}, // left arrow
            {6, 9, 0xe0e0e0}, // right arrow
            {60, 10, 0xc0a040}, // title name
            {30, 30, CLEAR}, // title glow
            {176, 64, 0x283848}, // status panel
            {176, 64, 0x283848}, // bottom panel
            {168, 70, 0x182858}, // dialog box
            {168, 70, 0x185828}, // menu box
            {8, 4, 0x40c0ff}, // title eye
            {30, 36, 0xc08080}, {30, 36, 0x80c080}, {30, 36, 0x8080c0}, {30, 36, 0xc0c080}, // portraits
            {30, 36, 0xc080c0}, {30, 36, 0x80c0c0}, {30, 36, 0xa06060}, {30, 36, 0x60a060},
            {30, 36, 0x6060a0}, {30, 36, 0xa0a060}, {30, 36, 0xa060a0}, {30, 36, 0x60a0a0},
            {30, 36, 0xe0a0a0}, {30, 36, 0xa0e0a0}, {30, 36, 0xa0a0e0}, {30, 36, 0xe0e0a0},
            {30, 36, 0xe0a0e0}, {30, 36, 0xa0e0e0}, {30, 36, 0x906030}, {30, 36, 0x309060},
            {10, 10, 0xffd040}, // pointer
            {10, 8, 0xffffff}, // more arrow
            {68, 20, 0x604080}, // yes/no choice
            {16, 442, 0xff8040}, // emote strip, 17 px a row
            {3, 4, 0xffff00}, // elevator floor marker
            {16, 70, 0x505050}, // elevator, left side
            {38, 70, 0x606060}, // elevator panel
            {50, 80, 0x8090a0}, // elevator door, right
            {50, 80, 0x90a0b0}, // elevator door, left
            {22, 136, 0x302010}, // elevator floor strip, 17 px a floor
            {8, 80, CLEAR}, // side panel, left
            {8, 80, CLEAR}, // side panel, right
            {176, 4, 0x485868}, // bottom frame
            {12, 12, 0x40a040}, {12, 12, 0x4040a0}, {12, 12, 0xa04040}, {12, 12, 0xa0a040}, // HUD icons
            {12, 12, 0x40a0a0},
            {58, 40, 0x404848}, // gun
            {1, 1, CLEAR}, // skipped
            {20, 20, CLEAR}, // gun fire
            {176, 48, 0x283848}, // shooter HUD, top
            {176, 62, 0x283848}, // shooter HUD, bottom
            {56, 12, 0x202020}, // timer
            {16, 24, 0x4080ff}, // falling drop
            {176, 80, 0x405070}, {176, 80, 0x507040}, {176, 80, 0x704050}, {176, 80, 0x706040}, // scenes
            {176, 80, 0x406070},
            {40, 74, 0xd0a0b0}, {40, 74, 0xb0d0a0}, {40, 74, 0xa0b0d0}, {40, 74, 0xd0d0a0}, // scene figures
            {10, 10, CLEAR}, {10, 10, CLEAR}, {10, 10, CLEAR}, // muzzle flash
            {176, 29, 0x182838}, // border
            {18, 18, CLEAR}, // crosshair
            {155, 60, 0x302050}, // results
            {120, 80, 0x602030}, // end picture
    };

    static byte[] images() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int[] image : IMAGES) {
            byte[] png = png(image[0], image[1], image[2]);
            le16(out, png.length);
            out.write(png);
        }
        return out.toByteArray();
    }

    static byte[] png(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb == CLEAR ? 0 : 0xff000000 | rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---- /sti and /st: texts ----

    /** Text n: 0 the story before a new game, 1 to 3 the title's texts, then the script's. */
    static final String[] TEXTS = {
            // 0: the story
            "二〇六二年，城市沉在一座高塔的影子里。你醒来时，只记得一个名字：玫瑰。"
                    + "找到她，弄清这里发生的一切。",
            // 1: how to play
            "玩法：走近一个人，对准她按上键选中，再按５交谈。走到电梯前，可以选择楼层。"
                    + "左软键打开菜单，可以存档、读档和查看资料。",
            // 2: keys
            "按键：上下键或２和８前进后退，左右键转身，４和６平移，５交谈或开火，"
                    + "７和９逆转能量，左软键菜单，右软键关闭资料。",
            // 3: about
            "关于：一个关于记忆与等待的故事。谢谢你的游玩。",
            // 4: the diary the talker hands over, long enough to scroll
            "日记。十一月十八日，晴。今天塔里的灯又亮了一整夜，没有人知道是谁点亮的。"
                    + "楼下的人说，二楼的训练场已经关闭很久了，可是每到深夜，那里总会传来脚步声。"
                    + "我决定明天坐电梯上去看看。如果我没有回来，请不要来找我。"
                    + "十一月十九日，阴。电梯的按钮只剩下两个还亮着。我按下了第二个，"
                    + "门打开的时候，我看见了那些影子。它们没有脸，却一直在看着我。"
                    + "我跑回了大厅，手心里全是汗。我把这本日记留给下一个来到这里的人。"
                    + "记住：能量不够的时候，不要开火；看不见的敌人，是打不中的。"
                    + "如果你遇见玫瑰，请告诉她，我一直在远方看着她，就像看着一朵不停旋转的花。",
            // 5: the floor guide in the menu
            "楼层指南：一层大厅，二层训练场。电梯在大厅的北边，和大厅里的人谈过以后才能使用。",
            // 6: the hidden menu row
            "秘密：在塔里待得越久，菜单里能看到的东西就越多。",
    };

    static void writeTexts(File out) throws IOException {
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        ByteArrayOutputStream chars = new ByteArrayOutputStream();
        for (String text : TEXTS) {
            for (char c : text.toCharArray()) {
                chars.write(c >> 8);
                chars.write(c & 0xff);
            }
            le16(index, chars.size());
        }
        write(out, "sti", index.toByteArray());
        write(out, "st", chars.toByteArray());
    }

    // ---- /m: maps ----

    /** Stage n is MAPS[n - 1]: 0 is floor, other digits the 1-based /w tile ids. */
    static final String[][] MAPS = {
            {},
    };

    static byte[] maps() {
        ByteArrayOutputStream stages = new ByteArrayOutputStream();
        int[] offsets = new int[30];
        for (int n = 0; n < MAPS.length; n++) {
            if (n > 0) {
                offsets[n - 1] = stages.size();
            }
            String[] rows = MAPS[n];
            if (rows.length == 0) {
                continue;
            }
            stages.write(rows[0].length());
            stages.write(rows.length);
            StringBuilder ids = new StringBuilder();
            for (String row : rows) {
                for (char c : row.toCharArray()) {
                    if (c != '0' && ids.indexOf(String.valueOf(c)) < 0) {
                        ids.append(c);
                    }
                }
            }
            stages.write(ids.length());
            for (char c : ids.toString().toCharArray()) {
                stages.write(c - '0');
            }
            for (String row : rows) {
                for (char c : row.toCharArray()) {
                    stages.write(c - '0');
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        le16(out, 60 + stages.size());
        for (int offset : offsets) {
            le16(out, offset);
        }
        byte[] body = stages.toByteArray();
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    // ---- /s: the script ----

    static byte[] script() {
        Asm a = new Asm();
        a.b(0);
        return a.assemble();
    }

    /**
     * Assembles the script's code bytes and data chars. Labels name code or data addresses;
     * references are patched once both are laid out.
     */
    static final class Asm {
        final ByteArrayOutputStream code = new ByteArrayOutputStream();
        final StringBuilder data = new StringBuilder();
        final Map<String, Integer> labels = new HashMap<>();
        final List<Object[]> fixes = new ArrayList<>();

        void b(int... bytes) {
            for (int v : bytes) {
                code.write(v);
            }
        }

        byte[] assemble() {
            byte[] bytes = code.toByteArray();
            for (Object[] fix : fixes) {
                Integer target = labels.get((String) fix[2]);
                if (target == null) {
                    throw new IllegalStateException("no label " + fix[2]);
                }
                int at = (Integer) fix[1];
                int value = target + (Integer) fix[3] - (Integer) fix[4];
                if ((Boolean) fix[0]) {
                    bytes[at] = (byte) value;
                    bytes[at + 1] = (byte) (value >> 8);
                } else {
                    data.setCharAt(at, (char) value);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            le16(out, bytes.length);
            out.write(bytes, 0, bytes.length);
            le16(out, data.length());
            for (int i = 0; i < data.length(); i++) {
                le16(out, data.charAt(i));
            }
            return out.toByteArray();
        }
    }
}
