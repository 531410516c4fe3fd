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
            {
                    "1111111111111111",
                    "1000000000000001",
                    "1000022000000001",
                    "1000000000000001",
                    "1000000000000001",
                    "1000000000000001",
                    "1000000000000001",
                    "1000000000022001",
                    "1000000000000001",
                    "1111111111111111",
            }, {
                    "3333333333333333",
                    "3004400000000003",
                    "3000000000000003",
                    "3000000000000003",
                    "3000000000000003",
                    "3000000000000003",
                    "3000000000000003",
                    "3000000000000003",
                    "3000000000000003",
                    "3333333333333333",
            },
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

    // Native ops, as runOp numbers them: each is the one-byte form 127 - n.
    static final int MODE = 0, WAIT = 1, ACTORS = 2, TURN = 3, DIALOG = 4, STEP_BACK = 5, FADE_OUT = 6,
            FADE_IN = 7, SET_BIT = 8, TEST_BIT = 9, GLOBALS = 10, SPRITES = 12, SET_VAR = 13, GET_VAR = 14,
            STAGE = 15, DOCUMENT = 16, SHAKE = 17, CHOICE = 18, SCORES = 21, POP_SCREEN = 22, TEXT_BOX = 23,
            ELEVATOR = 24, ADD_STAT = 25, QUIT = 30, SAVE = 31, LOAD = 32, RESULTS = 34, END = 35,
            CONTINUED = 36;

    // Globals, at data address "globals": 0 the wait flag, 1 the number '^' prints, 2 the bit
    // array, 3 and 4 the menus of the adventure and shooter modes, then the script's own: 5 a load
    // from the menu asks to resume, 6 the floor the elevator leads to, 7 the enemies left.
    static final int NUMBER = 1, RELOAD = 5, NEXT_FLOOR = 6, ENEMIES_LEFT = 7;

    // Flags in the bit array.
    static final int TALKED = 0;

    static byte[] script() {
        return program().assemble();
    }

    /** The script, its labels resolved by assemble. */
    static Asm program() {
        Asm a = new Asm();

        // Start: what every frame of play reads, then a new game or the save.
        a.label("start");
        a.pushRef("globals");
        a.op(GLOBALS);
        a.setVar(12, 1); // ray-cast every column
        a.setVar(10, 15); // turn step, degrees
        a.setVar(11, 12); // walk step
        a.setVar(40, 0); // no flash
        a.setVar(41, 0); // keys unlocked
        a.setVar(57, -1); // no scene figure
        int[] levels = {0, 1, 0, 1, 5, 1}; // vars 20..25: damage, charge cap, armour, health cap, aim, energy cap
        for (int i = 0; i < levels.length; i++) {
            a.setVar(20 + i, levels[i]);
        }
        a.setVar(19, 0); // play time, in 120 s steps
        a.setVar(26, 0); // HUD numbers
        a.setVar(27, 100); // health
        a.setVar(47, 50);
        a.setVar(38, 100); // energy
        a.setVar(58, 0); // charge
        a.setVar(39, 0); // no timer
        a.setVar(42, 0); // shots
        a.setVar(45, 0); // hits
        a.getVar(48);
        a.jump(JNZ, "continue");
        a.push(0);
        a.store("globals", RELOAD);
        a.push(0);
        a.store("globals", NEXT_FLOOR);
        a.push(3);
        a.store("globals", ENEMIES_LEFT);
        a.push(0);
        a.store("bits", 0);
        for (int k = 0; k < 3; k++) {
            a.push(1);
            a.store("enemies", 1 + 10 * k + 2);
        }
        a.setVar(8, 120); // tile 2, 5, facing east
        a.setVar(9, 264);
        a.setVar(7, 0);
        a.call("floor1");
        a.op(FADE_IN);
        // The opening cutscene: a scene with a figure sliding in, then a turn, a step back, a shake.
        a.setVar(57, 0);
        a.push(200);
        a.op(STAGE);
        a.push(15);
        a.op(WAIT);
        a.push(1);
        a.op(STAGE);
        a.setVar(57, -1);
        a.push(30);
        a.push(12);
        a.op(TURN);
        a.push(12);
        a.push(2);
        a.op(STEP_BACK);
        a.op(SHAKE);
        a.jump(JMP, "main");

        // The title's "continue": the save, then its floor.
        a.label("continue");
        a.pushRef("slot");
        a.op(LOAD);
        a.setVar(48, 0);
        a.label("resume");
        a.getVar(14);
        a.push(2);
        a.b(SUB);
        a.jump(JZ, "resume2");
        a.call("floor1");
        a.jump(JMP, "main");
        a.label("resume2");
        a.call("floor2");
        a.jump(JMP, "main");

        // Floor 1, the lobby: adventure, a talker and the elevator's trigger.
        a.label("floor1");
        a.push(1);
        a.op(STAGE);
        a.pushRef("people");
        a.op(ACTORS);
        a.pushRef("peopleSprites");
        a.op(SPRITES);
        a.push(1);
        a.op(MODE);
        int[] colours = {0x40, 0x4060, 0x03, 0x0303, 0x60, 0x5040, 0x03, 0x0302}; // vars 49..56: roof, floor
        for (int i = 0; i < colours.length; i++) {
            a.setVar(49 + i, colours[i]);
        }
        a.b(RETURN);

        // Floor 2, the training hall: shooter, three enemies, the roof shows the waves.
        a.label("floor2");
        a.push(2);
        a.op(STAGE);
        a.pushRef("enemies");
        a.op(ACTORS);
        a.pushRef("enemySprites");
        a.op(SPRITES);
        a.push(0);
        a.op(MODE);
        for (int i = 49; i <= 52; i++) {
            a.setVar(i, 0);
        }
        a.b(RETURN);

        // Each frame of play.
        a.label("main");
        a.b(END_FRAME);
        a.load("globals", RELOAD);
        a.jump(JNZ, "reload");
        a.load("globals", NEXT_FLOOR);
        a.jump(JNZ, "change");
        a.getVar(44);
        a.jump(JNZ, "main");
        a.getVar(39); // the timer counts down
        a.push(1);
        a.b(SUB);
        a.b(DUP);
        a.push(39);
        a.op(SET_VAR);
        a.jump(JLE, "timeUp");
        a.getVar(27);
        a.jump(JLE, "dead");
        a.load("globals", ENEMIES_LEFT);
        a.jump(JZ, "cleared");
        a.jump(JMP, "main");

        a.label("reload");
        a.push(0);
        a.store("globals", RELOAD);
        a.jump(JMP, "resume");

        a.label("change");
        a.push(0);
        a.store("globals", NEXT_FLOOR);
        a.op(FADE_OUT);
        a.setVar(8, 120);
        a.setVar(9, 264);
        a.setVar(7, 0);
        a.setVar(39, 1440); // three minutes as the HUD counts them
        a.call("floor2");
        a.op(FADE_IN);
        a.jump(JMP, "main");

        a.label("timeUp");
        a.setVar(40, 1); // the pulse
        a.push(30);
        a.op(WAIT);
        a.op(END);
        a.jump(JMP, "halt");

        a.label("dead");
        a.setVar(40, 2); // the falling drop
        a.push(25);
        a.op(WAIT);
        a.op(END);
        a.jump(JMP, "halt");

        a.label("cleared");
        a.getVar(45);
        a.push(100);
        a.b(MUL);
        a.push(43); // the player's score: 100 a hit
        a.op(SET_VAR);
        a.push(1);
        a.op(RESULTS);
        a.op(CONTINUED);
        a.label("halt");
        a.b(END_FRAME);
        a.jump(JMP, "halt");

        // The talker: a dialog, then a choice the script waits on.
        a.label("talk");
        a.push(3);
        a.store("globals", NUMBER);
        a.pushRef("dialog");
        a.op(DIALOG);
        a.op(CHOICE);
        a.label("talkWait");
        a.b(END_FRAME);
        a.getVar(18);
        a.jump(JLT, "talkWait");
        a.getVar(18);
        a.push(1);
        a.b(SUB);
        a.jump(JNZ, "talkNo");
        a.pushRef("thanks");
        a.op(TEXT_BOX);
        a.push(10);
        a.push(47);
        a.op(ADD_STAT);
        a.push(1);
        a.push(TALKED);
        a.op(SET_BIT);
        a.b(RETURN);
        a.label("talkNo");
        a.push(4); // the diary
        a.op(DOCUMENT);
        a.b(RETURN);

        // The elevator's trigger: only after the talk; floor 1 leads to stage 2.
        a.label("elevator");
        a.push(TALKED);
        a.op(TEST_BIT);
        a.jump(JNZ, "elevatorOpen");
        a.pushRef("talkFirst");
        a.op(TEXT_BOX);
        a.b(RETURN);
        a.label("elevatorOpen");
        a.push(0);
        a.op(ELEVATOR);
        a.push(1);
        a.b(SUB);
        a.jump(JNZ, "elevatorStay");
        a.push(2);
        a.store("globals", NEXT_FLOOR);
        a.label("elevatorStay");
        a.b(RETURN);

        // Enemy k's death: marked in its table, for the save, and counted.
        for (int k = 0; k < 3; k++) {
            a.label("die" + k);
            a.push(0);
            a.store("enemies", 1 + 10 * k + 2);
            a.inc("globals", ENEMIES_LEFT, -1);
            a.b(RETURN);
        }

        // Menu rows.
        a.label("menuSave");
        a.pushRef("slot");
        a.op(SAVE);
        a.op(POP_SCREEN);
        a.b(RETURN);
        a.label("menuLoad");
        a.pushRef("slot");
        a.op(LOAD);
        a.push(1);
        a.store("globals", RELOAD);
        a.op(POP_SCREEN);
        a.b(RETURN);
        a.label("menuGuide");
        a.op(POP_SCREEN);
        a.push(5);
        a.op(DOCUMENT);
        a.b(RETURN);
        a.label("menuSecret");
        a.op(POP_SCREEN);
        a.push(6);
        a.op(DOCUMENT);
        a.b(RETURN);
        a.label("menuScores");
        a.op(POP_SCREEN);
        a.pushRef("scores");
        a.pushRef("scoreRows");
        a.op(SCORES);
        a.b(RETURN);
        a.label("menuBack");
        a.op(POP_SCREEN);
        a.b(RETURN);
        a.label("menuQuit");
        a.op(QUIT);
        a.b(RETURN);

        // ---- data ----
        a.dataLabel("globals");
        a.word(0, 0);
        a.wordRef("bits");
        a.wordRef("menu1");
        a.wordRef("menu2");
        a.word(0, 0, 3);
        a.dataLabel("bits");
        a.word(0);
        // Actors: x, y, state, type, sprite slot, facing, kind << 8 | hit points, two runtime
        // values, handler.
        a.dataLabel("people");
        a.word(2);
        a.word(408, 264, 1, 1, 0, 180, 0, 0, 0);
        a.wordRef("talk");
        a.word(120, 72, 1, 0, 1, 0, -1, 0, 0);
        a.wordRef("elevator");
        a.dataLabel("peopleSprites");
        a.word(2, 40, 41);
        a.dataLabel("enemies");
        a.word(3);
        a.word(360, 264, 1, 2, 1, 180, 1 << 8 | 5, 0, 0);
        a.wordRef("die0");
        a.word(600, 120, 1, 2, 1, 180, 2 << 8 | 10, 0, 0);
        a.wordRef("die1");
        a.word(600, 408, 1, 2, 1, 180, 3 << 8 | 10, 0, 0);
        a.wordRef("die2");
        // Slots 0..11 walk (three frames for each of four facings), 12 and 13 attack, 14..16 dying.
        a.dataLabel("enemySprites");
        a.word(17);
        for (int f = 0; f < 17; f++) {
            a.word(f);
        }
        // Menus: minimum play time, label, two unused, handler.
        a.dataLabel("menu1");
        a.word(7);
        a.row(0, "sSave", "menuSave");
        a.row(0, "sLoad", "menuLoad");
        a.row(0, "sGuide", "menuGuide");
        a.row(0, "sScores", "menuScores");
        a.row(1, "sSecret", "menuSecret");
        a.row(0, "sBack", "menuBack");
        a.row(0, "sQuit", "menuQuit");
        a.dataLabel("menu2");
        a.word(4);
        a.row(0, "sSave", "menuSave");
        a.row(0, "sLoad", "menuLoad");
        a.row(0, "sBack", "menuBack");
        a.row(0, "sQuit", "menuQuit");
        a.dataLabel("scoreRows");
        a.word(3);
        a.row(0, "sStage1", "menuBack");
        a.row(0, "sStage2", "menuBack");
        a.row(0, "sStage3", "menuBack");
        // A score a row: bit 0 shows the row, the rest is the score, 0x7FFF none.
        a.dataLabel("scores");
        a.word(1200 << 1 | 1, 800 << 1, 0x7fff << 1 | 1);
        // What a save holds besides the vars: (start, count) ranges.
        a.dataLabel("slot");
        a.word(3);
        a.wordRef("globals");
        a.word(8);
        a.wordRef("bits");
        a.word(1);
        a.wordRef("enemies");
        a.word(31);
        String[][] strings = {
                {"sSave", "存档"}, {"sLoad", "读档"}, {"sGuide", "资料"}, {"sScores", "成绩"},
                {"sSecret", "秘密"}, {"sBack", "返回"}, {"sQuit", "退出"},
                {"sStage1", "第一关"}, {"sStage2", "第二关"}, {"sStage3", "第三关"},
                // Dialog texts end on a '$' that the boxes do not read.
                {"dialog", "%a你好，*1陌生人*0。$我等了你^天。$\\$是我们的暗号。$#b跟我走吗？左是右否$"},
                {"thanks", "*2好感上升！$"},
                {"talkFirst", "先和她谈谈吧。$"},
        };
        for (String[] string : strings) {
            a.dataLabel(string[0]);
            a.str(string[1]);
        }
        return a;
    }

    // Opcodes the script uses besides the native ops.
    static final int END_FRAME = 0, ADD = 2, SUB = 3, MUL = 4, DUP = 22, RETURN = 25, JMP = 26, JNZ = 27,
            JZ = 28, JLT = 31, JLE = 32;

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

        void label(String name) {
            labels.put(name, code.size());
        }

        void dataLabel(String name) {
            labels.put(name, data.length());
        }

        /** A 16-bit reference at code or data position at, patched to label + offset - base. */
        void fix(boolean inCode, int at, String label, int offset, int base) {
            fixes.add(new Object[] {inCode, at, label, offset, base});
        }

        /** Pushes a constant in its shortest form. */
        void push(int v) {
            if (v >= -16 && v <= 15) {
                b(v - 112);
            } else if (v >= 16 && v - 16 < 96 << 8) {
                b(-1 - ((v - 16) >> 8), v - 16);
            } else {
                b(15, v, v >> 8);
            }
        }

        void pushRef(String label) {
            fix(true, code.size() + 1, label, 0, 0);
            b(15, 0, 0);
        }

        void op(int n) {
            b(127 - n);
        }

        void setVar(int index, int value) {
            push(value);
            push(index);
            op(SET_VAR);
        }

        void getVar(int index) {
            push(index);
            op(GET_VAR);
        }

        /** A jump or conditional jump; offsets are relative to the opcode. */
        void jump(int opcode, String label) {
            fix(true, code.size() + 1, label, 0, code.size());
            b(opcode, 0, 0);
        }

        void call(String label) {
            fix(true, code.size() + 1, label, 0, 0);
            b(42, 0, 0);
        }

        /** Pushes data[label + offset]. */
        void load(String label, int offset) {
            fix(true, code.size() + 1, label, offset, 0);
            b(35, 0, 0);
        }

        /** Pops into data[label + offset]. */
        void store(String label, int offset) {
            fix(true, code.size() + 1, label, offset, 0);
            b(36, 0, 0);
        }

        /** Adds amount (not 0) to data[label + offset]; the byte n >= 0 adds n + 1. */
        void inc(String label, int offset, int amount) {
            fix(true, code.size() + 1, label, offset, 0);
            b(38, 0, 0, amount > 0 ? amount - 1 : amount);
        }

        void word(int... values) {
            for (int v : values) {
                data.append((char) v);
            }
        }

        void wordRef(String label) {
            fix(false, data.length(), label, 0, 0);
            data.append('\0');
        }

        /** A menu row: minimum play time, label, two unused, handler. */
        void row(int minimum, String label, String handler) {
            word(minimum);
            wordRef(label);
            word(0, 0);
            wordRef(handler);
        }

        /** A length, then the chars. */
        void str(String s) {
            data.append((char) s.length());
            data.append(s);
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
