/*
 * Runs a whole game on one full-screen canvas: a stack-based bytecode interpreter (runScript)
 * executes a script loaded from resources, and its native ops set shared variables, load maps and
 * actors, and push numbered screens onto a small stack before yielding. A thread in run calls
 * update about every 100 ms, which runs the script on screens 100 and 195, and then repaints.
 * paintScreen draws the current screen and advances its animation: the ray-cast view from castRay
 * and drawSpan with scaled actor sprites, dialogs, menus, the elevator, results or the title
 * sequence. keyPressed and handleMove turn keys into movement, screen changes and callScript
 * entries into script handlers, while most state is shared through vars and the script's data
 * memory, which saveGame and loadGame store. The constructor loads lookup tables, and the first
 * update loads images, map, sprites and script, which must happen before play.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import rose.CMidlet;

public final class GameView extends FullCanvas implements Runnable {
    /**
     * Script bytecode read by loadScript. pc indexes it, and multi-byte operands are little-endian
     * with a signed high byte.
     */
    private byte[] code;

    /**
     * Script memory of unsigned 16-bit cells, loaded after the bytecode. Besides script globals
     * and flag words it holds the actor lists, menu tables, dialog text and save range lists that
     * Java code reads, so those layouts are shared with the script.
     */
    private char[] data;

    /**
     * Operand stack that also holds call-frame locals. sp points at the top value and push
     * pre-increments, so slot 0 stays below the first value pushed. Most loads narrow values to
     * short, so only 16 bits of a stored int survive a reload.
     */
    private int[] stack = new int[128];

    /**
     * Call records of four ints each: return pc, the caller's frameBase, a descriptor (low byte =
     * slots to drop, bit 0x100 = return a value) and the flags handed back on return. frameTop
     * starts at 0 and moves by 4, so the first record sits at 4 and the array has room for 19
     * nested records.
     */
    private int[] frames = new int[80];

    /**
     * Index in code of the next opcode. It persists between calls, so each runScript pass resumes
     * where the last one yielded.
     */
    private int pc;

    private int sp;

    /**
     * Value runScript returns when a native op yields.
     */
    private int retVal;

    /**
     * Stack index of the current frame; ops 16, 17, 34, 39, 40 and 41 address stack[frameBase +
     * offset]. It equals sp at the moment of the call, so stack[frameBase] is the last value
     * pushed before the call.
     */
    private int frameBase;

    /**
     * Index in frames of the current record.
     */
    private int frameTop;

    /**
     * Level passed to showResults; rankRivals adds it to every rival's score gain.
     */
    public int level;

    /**
     * Set by loadTable when a score table is given, so screen 195 draws menuScores beside the
     * labels.
     */
    public boolean scoreMode = false;

    public Random rng = new Random(System.currentTimeMillis());

    private final int screenWidth = getWidth();

    private final int halfWidth = screenWidth >> 1;

    /**
     * Half of the 80-pixel-tall view band; drawSpan centres each column on midY + halfViewHeight.
     */
    private int halfViewHeight = 40;

    /**
     * Top of the 80-pixel view band, centred vertically: on a 208-pixel screen (208 - 80) >> 1 =
     * 64.
     */
    private final int midY = (getHeight() - 80) >> 1;

    /**
     * Angle between neighbouring screen columns in degrees shifted left by 10. 61440 is 60 << 10,
     * so the columns span 60 degrees; at 176 columns each step is 349, about a third of a degree.
     */
    private final int scaleStep = 61440 / screenWidth;

    /**
     * Tables for whole degrees 0..359, filled from the data resource, with values scaled so that a
     * product shifted right by 10 comes back in plain units. The three tables below are filled and
     * used the same way.
     */
    public static int[] cosTable = new int[360];

    public static int[] sinTable = new int[360];

    public static int[] tanTable = new int[360];

    public static int[] ratioTable = new int[360];

    public static Font font;

    static {
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * Used both as the line height and as the fixed character advance in drawTextBox.
     */
    private final int fontHeight = font.getHeight();

    /**
     * Horizontal offset added to every column drawn by drawWorld and drawEnemies; screen 190 flips
     * it between -2 and 2 and then sets it back to 0.
     */
    private int shakeX = 0;

    /**
     * Arc cosine in whole degrees, read by acos at index x >> 3 for a cosine x scaled by 1024, so
     * indices 0..128 run from 90 down to 0 degrees.
     */
    public static byte[] angleTable = {
            90, 90, 89, 89, 88, 88, 87, 87, 86, 86, 86, 85, 85, 84, 84, 83, 83, 82, 82, 81, 81, 81, 80, 80, 79, 79, 78,
            78, 77, 77, 76, 76, 76, 75, 75, 74, 74, 73, 73, 72, 72, 71, 71, 70, 70, 69, 69, 68, 68, 67, 67, 67, 66, 66,
            65, 65, 64, 64, 63, 63, 62, 62, 61, 61, 60, 59, 59, 58, 58, 57, 57, 56, 56, 55, 55, 54, 54, 53, 52, 52, 51,
            51, 50, 50, 49, 48, 48, 47, 47, 46, 45, 45, 44, 43, 43, 42, 41, 41, 40, 39, 39, 38, 37, 36, 36, 35, 34, 33,
            32, 32, 31, 30, 29, 28, 27, 26, 25, 24, 23, 22, 20, 19, 18, 16, 14, 12, 10, 7, 0
    };

    /**
     * Two 256-entry colour tables in 16-bit 4444 ARGB, each made of 16 groups of 16. The decoders
     * pick one group by number: 0..15 in table 0 and 16..31 in table 1.
     */
    public static short[][] palette = new short[2][256];

    /**
     * Only entry 0 is read, by decodeSpriteMasked. As 16 bits -2185 is 0xF777; after a pixel is
     * shifted right once, the mask clears the bit each lower 4-bit channel receives from the
     * channel above, so each of those channels is halved.
     */
    public short[] channelMask = {
            -2185, -3277, -3823
    };

    /**
     * Map cells [row][col] filled by setStage. 0 is open floor; any other value blocks movement
     * and stops rays.
     */
    public int[][] tileMap;

    /**
     * Tile id where the last castRay stopped; 255 when the ray left the map.
     */
    public int hitType;

    /**
     * Position 0..47 along the face of the wall cell hit by the last castRay; drawWorld turns it
     * into the texture offset.
     */
    public int hitOffset;

    /**
     * Screen column being cast; castRay reads it to correct the fisheye distortion.
     */
    public int column;

    /**
     * Loading-bar value 0..100, shown only while loading is set.
     */
    public int progress;

    /**
     * Index into pagePaths and pageSizes, advanced only by drawIntro.
     */
    public int stage;

    /**
     * Intro page images, one per stage; pageSizes below gives each page's width and height so it
     * can be centred.
     */
    public String[] pagePaths = {
            "/mt", "/co"
    };

    public int[][] pageSizes = {
            {
                    176, 208
            }, {
            176, 208
    }
    };

    /**
     * Boundary row of the intro's block wipe: each two ticks one more 16-pixel row is revealed or
     * covered.
     */
    public int pageRow = 0;

    /**
     * Per-row side length 0..16 of the black squares in the intro wipe; 13 rows of 16 pixels cover
     * 208.
     */
    public int[] pageFade = new int[13];

    public Image pageImage;

    /**
     * Palette group plus one for each wall tile id. Its length also sets how many 1152-byte tiles
     * loadImages reads.
     */
    public int[] tileGroups = {
            10, 10, 10, 10, 23, 23, 23, 23, 24, 24, 24, 24, 8, 8, 8, 13, 7, 7, 7, 7, 13, 23, 23,
            16, 16, 10, 17, 16, 16, 19, 19, 19, 19, 19, 19, 19, 20, 10, 10, 19
    };

    private final int tileCount = tileGroups.length;

    /**
     * Packed stage maps: a 60-byte header of 16-bit offsets, then one record per stage; setStage
     * parses it.
     */
    public byte[] mapData;

    /**
     * 48x48 tiles at four bits per pixel, 1152 bytes each, indexed by tile id.
     */
    public byte[] tileSheet;

    /**
     * Sprite frames in the same 1152-byte layout, indexed by frame number.
     */
    public byte[] spriteSheet;

    /**
     * The Image fields are filled by loadImages in the order they are read from one packed
     * resource, so that order, not the field name, decides which picture each holds.
     */
    public Image menuItemsImage;

    public Image titleSceneImage;

    public Image titleFlashImage;

    public Image titleFigureImage;

    public Image titleFigureBlinkImage;

    public Image horizonImage;

    public Image titleTextImage;

    public Image leftArrowImage;

    public Image rightArrowImage;

    public Image titleNameImage;

    public Image titleGlowImage;

    public Image statusPanelImage;

    public Image bottomPanelImage;

    public Image dialogBoxImage;

    public Image menuBoxImage;

    public Image sidePanelLeftImage;

    public Image sidePanelRightImage;

    public Image bottomFrameImage;

    public Image titleEyeImage;

    /**
     * Indexed by the dialog's portrait code in vars[5] and by rivalPortraits.
     */
    public Image[] portraitImages = new Image[20];

    public Image pointerImage;

    public Image moreArrowImage;

    public Image choiceImage;

    public Image emoteStripImage;

    public Image floorMarkerImage;

    public Image elevatorLeftImage;

    public Image elevatorPanelImage;

    public Image doorRightImage;

    public Image doorLeftImage;

    public Image floorStripImage;

    /**
     * Drawn at the x,y pairs in hudPos.
     */
    public Image[] hudIconImages = new Image[5];

    public Image gunImage;

    public Image gunFireImage;

    public Image hudTopImage;

    public Image hudBottomImage;

    public Image timerImage;

    public Image dropImage;

    /**
     * Indexed by vars[14] - 200, so scene numbers from 200 up select them.
     */
    public Image[] sceneImages = new Image[5];

    /**
     * Indexed by vars[57]; -1 there means no figure.
     */
    public Image[] sceneFigureImages = new Image[4];

    /**
     * drawMuzzle shows entry 2 - flashFrames, so a countdown of 2, 1, 0 plays entries 0, 1, 2.
     */
    public Image[] shotImages = new Image[3];

    public Image borderImage;

    public Image crosshairImage;

    public Image resultsImage;

    public Image endImage;

    /**
     * Position in selectorValues; drawSelector shifts the item strip by the value there times 13.
     */
    public int selectorCursor;

    /**
     * Set by drawSelector to the length of the list it draws, so moveSelector wraps within it.
     */
    public int selectorCount = 1;

    public int[] selectorValues = {
            0, 1, 2, 3, 4, 5
    };

    /**
     * Loop condition of run; startThread sets it before the thread starts and quit clears it.
     */
    public boolean running;

    /**
     * keyDown, keyHeld and lastKey drive key repeat on screen 100: run calls handleMove(lastKey)
     * each frame once keyHeld is past 0, and keyReleased clears all three.
     */
    public boolean keyDown;

    public boolean loading;

    /**
     * A two-way choice is shown. vars[18] holds -1 or -2 for the highlighted side until a select
     * key turns it into 1 or 2.
     */
    public boolean choosing;

    /**
     * Set for stage numbers 200 and up: drawWorld returns at once and drawHud shows a still scene
     * image instead.
     */
    public boolean sceneMode;

    /**
     * True once the scene figure has finished sliding in.
     */
    public boolean sceneShown;

    /**
     * Gun shows its firing frame; drawWorld also forces the bright wall shade while it is set.
     */
    public boolean firing;

    /**
     * Muzzle-flash countdown; drawMuzzle draws while it is 0 or more.
     */
    public int flashFrames;

    /**
     * While set, charge drains once a second and the move step rises to 15 instead of charge
     * filling.
     */
    public boolean reverse;

    /**
     * Frame counter raised once per loop pass in run; many screens reset it to time their
     * animations.
     */
    public int tick;

    /**
     * Current screen number. keyPressed, update and paintScreen all switch on it, and pushScreen
     * and popScreen save and restore it.
     */
    public int screen;

    /**
     * paintScreen sets it to the current screen unless it is -1, and keyPressed drops keys while
     * it is neither -1 nor the current screen, so a new screen ignores keys until it has been
     * painted once. -1 marks the path from the new-game text into play.
     */
    public int menuReturn;

    public int keyHeld;

    public int lastKey;

    /**
     * Animation step of the current screen or overlay; each user sets it to 0 before starting.
     */
    public int phase = 0;

    /**
     * Graphics from the first paint call, kept and used by all drawing; directGfx wraps the same
     * object.
     */
    public Graphics canvasGraphics;

    public DirectGraphics directGfx;

    /**
     * Duration of the last loop pass in ms, never below 100.
     */
    public long frameTime;

    /**
     * Wall shade for the current column: 0 normal, 1 darkened.
     */
    public int shadeIndex;

    /**
     * [slot][shade][pixel]: decoded wall tiles of the current stage, 48x48 = 2304 pixels each;
     * setStage writes shades 0 and 1.
     */
    public short[][][] tileShades = new short[15][3][2304];

    /**
     * Tile id minus one to its slot in tileShades, written by setStage.
     */
    public byte[] tileIndexMap = new byte[70];

    /**
     * Ten 4x6 digits, and below ten 8x8 digits, decoded from the data resource.
     */
    public short[][] digitsSmall = new short[10][24];

    public short[][] digitsLarge = new short[10][64];

    /**
     * Five 48x48 frames of the pulse effect in drawFlash, picked by tick % 5.
     */
    public short[][] pulseFrames = new short[5][2304];

    /**
     * Projected wall height per ray index from the last drawWorld; drawEnemies skips sprite
     * columns where the wall is taller, that is nearer.
     */
    public short[] depthRow = new short[176];

    /**
     * One row of 16 shorts per actor; the first 10 come from script data. Slots used here: 0,1
     * position; 2 state (0 gone, 1 active, 2 dying); 3 behaviour (0 touch trigger, 1 chosen by the
     * up key, 2 moves and can be shot); 4 sprite frame; 5 heading in degrees; 6 hit points in the
     * low byte and kind above; 7 distance; 8 near the crosshair; 9 script handler; 10 shade; 11
     * fully visible; 12 AI state; 13 just hit; 14,15 screen position.
     */
    public short[][] actors;

    /**
     * Rows of five shorts from loadTable: cell 0 is the lowest vars[19] at which the row appears,
     * cell 1 the data index of its label, cell 4 the handler run on select.
     */
    public short[][] menuRows;

    /**
     * Score per kept row while scoreMode is on; Short.MAX_VALUE hides it.
     */
    public short[] menuScores;

    /**
     * Selected row in menuRows, kept within 0..vars[29]-1.
     */
    public int menuCursor;

    /**
     * Highlight colours cycled by tick behind the selected menu row.
     */
    public int[] flashColors = {
            3014875, 2300644, 1520621, 806390, 26367, 806390, 1520621, 2300644, 3014875
    };

    /**
     * Per sprite frame, the inclusive range of source columns drawEnemies draws; every frame uses
     * 0..47 except frame 60, which draws column 47 only.
     */
    public byte[][] spriteRanges = {
            {0, 47}, {0, 47}, {0, 47}, {0, 47}, {0, 47}, {0, 47},
            {0, 47}, {0, 47}, {0, 47}, {0, 47}, {0, 47}, {0, 47},
            {0, 47}, {0, 47}, {0, 47}, {0, 47}, {0, 47}, {0, 47},
            {0, 47}, {0, 47}, {0, 47}, {0, 47}, {0, 47}, {0, 47},
            {0, 47}, {0, 47}, {0, 47}, {0, 47}, {0, 47}, {0, 47},
            {0, 47}, {0, 47}, {0, 47}, {0, 47}, {0, 47}, {0, 47},
            {0, 47}, {0, 47}, {0, 47}, {0, 47}, {0, 47}, {0, 47},
            {0, 47}, {0, 47}, {0, 47}, {0, 47}, {0, 47}, {0, 47},
            {0, 47}, {0, 47}, {0, 47}, {0, 47}, {0, 47}, {0, 47},
            {0, 47}, {0, 47}, {0, 47}, {0, 47}, {0, 47}, {0, 47},
            {47, 47}, {0, 47}
    };

    /**
     * Frame number to the shadeSprites slot op 12 decoded it into.
     */
    public byte[] spriteSlots = new byte[70];

    /**
     * Palette group plus one per sprite frame; its length sets how many frames loadImages reads.
     */
    public int[] spriteGroups = {
            2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 1, 1, 1, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6,
            6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 11, 12, 21, 22, 14, 14, 15, 12, 15, 13, 16, 13, 16, 16
    };

    /**
     * [slot][0 normal, 1 hit colours][pixel], filled by op 12 through decodeSpriteDual.
     */
    public short[][][] shadeSprites = new short[20][2][2304];

    private final int spriteCount = spriteGroups.length;

    /**
     * Game variables shared with the script through ops 13 and 14 and written whole by saveGame.
     * Meanings fixed by this class include: 2 base in data of the cells setVar and getVar use; 7
     * view angle (degrees << 10); 8 and 9 player position at 48 units per cell; 10 turn step; 11
     * move step; 12 column stride; 13 frames left in a scripted turn, walk or shake; 19 a counter
     * raised every 120 s; 20..25 stat levels 0..5; 27 health; 38 energy; 40 overlay effect; 44
     * play mode 0 or 1; 58 charge.
     */
    private int[] vars = new int[68];

    /**
     * x,y pairs, one per hudIconImages entry.
     */
    private final int[] hudPos = {
            0, 66, 147, 66, 0, 133, 141, 133, 65, 139
    };

    /**
     * Colours of the three one-pixel lines of the health bar; the two arrays below do the same for
     * energy and charge.
     */
    private final int[] healthBarColors = {
            14907904, 14132069, 14907904
    };

    private final int[] energyBarColors = {
            30371, 49139, 30371
    };

    private final int[] chargeBarColors = {
            29238, 8571548, 29238
    };

    /**
     * Emote strip row shown above each finishing place on the results screen.
     */
    private final int[] placeEmotes = {
            12, 5, 4, 13, 9
    };

    /**
     * Portrait for rival index 0..4; rivalScoreVars gives the matching score variable. rankRivals
     * raises entries 1..4 only.
     */
    private final int[] rivalPortraits = {
            0, 1, 3, 8, 10
    };

    private final int[] rivalScoreVars = {
            43, 59, 60, 61, 62
    };

    /**
     * Stat tables indexed by level 0..5: shotDamages by vars[20], armorPercents by vars[22],
     * chargeCaps by vars[21], healthCaps by vars[23], energyCaps by vars[25] and hitChances by
     * vars[24].
     */
    private final int[] shotDamages = {
            5, 7, 10, 14, 20, 25
    };

    private final int[] armorPercents = {
            5, 10, 20, 30, 40, 60
    };

    private final int[] chargeCaps = {
            4, 8, 12, 16, 20, 28
    };

    private final int[] healthCaps = {
            50, 100, 150, 200, 250, 300
    };

    private final int[] energyCaps = {
            60, 100, 150, 200, 250, 300
    };

    private final int[] hitChances = {
            70, 75, 80, 85, 90, 95
    };

    /**
     * rowLists[n] has n+1 entries taken from a line from (0,0) to (48, n+1): entry k is the x
     * reached at y k, about k * 48 / (n+1), so 48 texels stretch or shrink onto about n pixels.
     * Sizes 0..screenWidth are covered.
     */
    public byte[][] rowLists = new byte[screenWidth + 1][];

    /**
     * colLists[s] has 80 entries from a line from (0,0) to (s+1, 80): for each of 80 rows, an
     * offset growing by about (s+1)/80 per row. drawSpan uses it when a column is taller than the
     * view.
     */
    public byte[][] colLists = new byte[48][80];

    /**
     * Sprite frames for the four sides reported by facing(): [side][1] is the standing frame, and
     * (tick >> 1) % 3 walks through all three.
     */
    public int[][] facingFrames = {
            {
                    0, 1, 2
            }, {
            3, 4, 5
    }, {
            6, 7, 8
    }, {
            9, 10, 11
    }
    };

    /**
     * hasTarget and targetIndex remember a repeatable trigger actor that has fired, so it fires
     * again only after the player has been more than about 63 units away. Both are saved.
     */
    public boolean hasTarget = false;

    public int targetIndex;

    /**
     * Intro page image still has to be loaded for the current stage.
     */
    public boolean imageLoadPending = true;

    public int mapWidth;

    public int mapHeight;

    /**
     * Rival indices sorted by score, highest first, written by rankRivals.
     */
    public int[] rankOrder = new int[5];

    /**
     * Page shown in the text box; scrollMax below is the page count drawTextBox computes.
     */
    public int scrollRow = 0;

    public int scrollMax;

    /**
     * Character count of the last readText result.
     */
    public short textLength = 0;

    public char[] messageChars;

    /**
     * Set when the next paint of screen 150 must parse a new dialog page; needsSmallTextLoad does
     * the same for screen 155.
     */
    public boolean needsTextLoad = true;

    public boolean needsSmallTextLoad = true;

    /**
     * Page buffers: three rows of nine cells for screen 150, and below two rows for 155.
     */
    public char[][] textLines = new char[3][9];

    public char[][] smallTextLines = new char[2][9];

    /**
     * Up to eight colour changes on a page as row, column and RGB colour; row -1 marks an unused
     * entry.
     */
    public int[][] colorMarks = new int[8][3];

    /**
     * Saved screen numbers. stackTop starts at 0 and pushScreen pre-increments, so slot 0 is never
     * written and 15 nested pushes fit.
     */
    private int[] screenStack = new int[16];

    private int stackTop;

    /**
     * Smallest projected wall height drawn in the last drawWorld.
     */
    public int closestBound;

    /**
     * Pixels of the last column drawSpan built; spanInfo holds its x, top y and height so a
     * neighbouring column can be redrawn without resampling.
     */
    public short[] spanPixels;

    public int[] spanInfo = new int[3];

    /**
     * Colour of each of the five rows of one stat pip.
     */
    public int[] levelBarColors = {
            2660041, 7383770, 7383770, 12124159, 2660041
    };

    /**
     * Frames of fade-in left for drawWaves, counting down from 7; the line pattern starts once it
     * is below 4.
     */
    private int fadeTicks = 7;

    /**
     * Moves down by 2 on each drawWaves call; its low bits animate the lines.
     */
    private int waveTick;

    /**
     * Offsets of the horizontal wave lines from the band's middle, the gaps widening up to 51.
     */
    private final byte[] waveHeights = {
            0, 1, 3, 7, 13, 21, 33, 51
    };

    private short[] waveX;

    /**
     * The first eight colours cycle the line colour; entries 9..15 fill the background while
     * fading in, read as fadeTicks + 8.
     */
    private final int[] waveColors = {
            -16729312, -16733664, -16738016, -16742368, -16746720, -16742368, -16738016, -16733664,
            -16777216, -14540254, -12303292, -10066330, -7829368, -5592406, -3355444, -1
    };

    // Bytecode interpreter for the game script
    private synchronized int runScript() {
        // Runs instructions until one hands control back: opcode 0 returns 0, a yielding native op
        // returns retVal, and a return whose record carries nonzero flags returns those flags.
        // Instructions with inline operands move pc themselves and continue; the rest break to the
        // shared pc++ at the bottom.
        while (true) {
            // Opcodes are signed bytes: 0..46 are listed here, negative bytes push constants and
            // 47..127 are one-byte native calls.
            switch (code[pc]) {
            case 0:
                pc++;
                return 0;
            case 1:
                // Two-byte native call with its op number in the operand byte. pc moves past both
                // bytes before returning, so the next runScript continues after it.
                if (runOp(code[pc + 1] & 0xff)) {
                    pc += 2;
                    return retVal;
                }
                pc += 2;
                continue;
            // Binary operators pop the right operand and fold it into the new top, so for a - b
            // the a must be pushed first.
            case 2: {
                int v = stack[sp--];
                stack[sp] += v;
                break;
            }
            case 3: {
                int v = stack[sp--];
                stack[sp] -= v;
                break;
            }
            case 4: {
                int v = stack[sp--];
                stack[sp] *= v;
                break;
            }
            case 5: {
                int v = stack[sp--];
                stack[sp] /= v;
                break;
            }
            case 6: {
                int v = stack[sp--];
                stack[sp] %= v;
                break;
            }
            case 7: {
                int v = stack[sp--];
                stack[sp] &= v;
                break;
            }
            case 8: {
                int v = stack[sp--];
                stack[sp] |= v;
                break;
            }
            case 9: {
                int v = stack[sp--];
                stack[sp] ^= v;
                break;
            }
            case 10:
                stack[sp] = ~stack[sp];
                break;
            case 11:
                stack[sp] = -stack[sp];
                break;
            case 12: {
                int v = stack[sp--];
                stack[sp] <<= v;
                break;
            }
            // Logical shift on the low 16 bits: -2 is masked to 0xfffe, so shifting by 1 gives
            // 0x7fff rather than -1.
            case 13: {
                int v = stack[sp--];
                stack[sp] = (stack[sp] & 0xffff) >> v;
                break;
            }
            case 14: {
                int v = stack[sp--];
                stack[sp] >>= v;
                break;
            }
            // Pushes a signed 16-bit immediate: the low byte is taken unsigned and the high byte
            // keeps its sign, so bytes 0x34, 0xFF give -204.
            case 15:
                stack[++sp] = (short) ((code[pc + 1] & 0xff) | (code[pc + 2] << 8));
                pc += 3;
                continue;
            case 16:
                // Load local: the top holds an offset from frameBase and is replaced by that slot,
                // sign-extended from 16 bits.
                stack[sp] = (short) stack[frameBase + stack[sp]];
                break;
            case 17: {
                // Store local: pops the offset, then the value, which is kept as 0..65535; loading
                // it back through op 16 sign-extends it again.
                int index = frameBase + stack[sp--];
                stack[index] = (char) stack[sp--];
                break;
            }
            case 18:
                // Load from data at a popped address; op 19 stores there, keeping the low 16 bits.
                stack[sp] = (short) data[stack[sp]];
                break;
            case 19: {
                int index = stack[sp--];
                data[index] = (char) stack[sp--];
                break;
            }
            case 20: {
                // Swaps the top two values, narrowing both to 16 bits.
                short j = (short) stack[sp - 1];
                stack[sp - 1] = (short) stack[sp];
                stack[sp] = j;
                break;
            }
            case 21:
                sp--;
                break;
            case 22:
                // Duplicates the top value.
                sp++;
                stack[sp] = stack[sp - 1];
                break;
            case 23: {
                // Call through a function record at an inline address: data[handler] is the code
                // address, and the record goes to callScript as the table, which reserves locals
                // and stores the return descriptor.
                int handler = ((code[pc + 1] & 0xff) | (code[pc + 2] << 8)) & 0xffff;
                callScript(data[handler], handler, pc + 3, 0);
                continue;
            }
            case 24: {
                // Same call with the record address popped from the stack.
                int handler = stack[sp--];
                callScript(data[handler], handler, pc + 1, 0);
                continue;
            }
            case 25: {
                // Return. Nonzero flags come only from calls made with flags set, which here are
                // the calls from Java, so returning from those ends this runScript pass.
                int flags;
                if ((flags = returnFromScript()) != 0) {
                    return flags;
                }
                continue;
            }
            case 26:
                // Relative jump: the offset counts from this opcode's own address, so an offset of
                // 3 lands on the next instruction.
                pc += (short) ((code[pc + 1] & 0xff) | (code[pc + 2] << 8));
                continue;
            case 27:
                // Conditional jumps pop the tested value and use the same relative offset; when
                // not taken they skip the three bytes. The following jumps differ only in their
                // test.
                if (stack[sp--] != 0) {
                    pc += (short) ((code[pc + 1] & 0xff) | (code[pc + 2] << 8));
                } else {
                    pc += 3;
                }
                continue;
            case 28:
                if (stack[sp--] == 0) {
                    pc += (short) ((code[pc + 1] & 0xff) | (code[pc + 2] << 8));
                } else {
                    pc += 3;
                }
                continue;
            case 29:
                if (stack[sp--] > 0) {
                    pc += (short) ((code[pc + 1] & 0xff) | (code[pc + 2] << 8));
                } else {
                    pc += 3;
                }
                continue;
            case 30:
                if (stack[sp--] >= 0) {
                    pc += (short) ((code[pc + 1] & 0xff) | (code[pc + 2] << 8));
                } else {
                    pc += 3;
                }
                continue;
            case 31:
                if (stack[sp--] < 0) {
                    pc += (short) ((code[pc + 1] & 0xff) | (code[pc + 2] << 8));
                } else {
                    pc += 3;
                }
                continue;
            case 32:
                if (stack[sp--] <= 0) {
                    pc += (short) ((code[pc + 1] & 0xff) | (code[pc + 2] << 8));
                } else {
                    pc += 3;
                }
                continue;
            case 33: {
                // Jump table: a count byte, then count 16-bit offsets relative to this opcode.
                // Index 1 reads the offset at pc + 4; an index outside 0..count-1 skips the whole
                // table, 2 + 2 * count bytes.
                int count = code[pc + 1] & 0xff, index;
                if ((index = stack[sp--]) >= 0 && index < count) {
                    int at = pc + ((1 + index) << 1);
                    pc += (short) ((code[at] & 0xff) | (code[at + 1] << 8));
                    continue;
                }
                pc += 2 + (count << 1);
                continue;
            }
            case 34:
                // Pushes the first frame slot, stack[frameBase].
                stack[++sp] = (short) stack[frameBase];
                break;
            case 35:
                // Load from, and in op 36 store to, a data address given inline. The high byte is
                // sign-extended, so such addresses must stay below 0x8000.
                stack[++sp] = (short) data[(code[pc + 1] & 0xff) | (code[pc + 2] << 8)];
                pc += 3;
                continue;
            case 36:
                data[(code[pc + 1] & 0xff) | (code[pc + 2] << 8)] = (char) stack[sp--];
                pc += 3;
                continue;
            case 37: {
                // Adds a small constant to the top: a byte b of 0..127 adds b + 1 and a negative
                // byte adds b itself, so 0x00 adds 1, 0xFF subtracts 1 and 0 cannot be encoded.
                byte v;
                if ((v = code[pc + 1]) >= 0) {
                    stack[sp] += v + 1;
                } else {
                    stack[sp] += v;
                }
                pc += 2;
                continue;
            }
            case 38: {
                // Same increment applied to a data cell at an inline address; four bytes long.
                byte v;
                if ((v = code[pc + 3]) >= 0) {
                    data[(code[pc + 1] & 0xff) | (code[pc + 2] << 8)] += v + 1;
                } else {
                    data[(code[pc + 1] & 0xff) | (code[pc + 2] << 8)] += v;
                }
                pc += 4;
                continue;
            }
            case 39: {
                // Same increment applied to a local whose offset is a signed byte.
                byte v;
                if ((v = code[pc + 2]) >= 0) {
                    stack[frameBase + code[pc + 1]] += v + 1;
                } else {
                    stack[frameBase + code[pc + 1]] += v;
                }
                pc += 3;
                continue;
            }
            case 40:
                // Indexed load: local 0 holds a base address and the top an index, so base 500
                // with index 3 loads data[503].
                stack[sp] = (short) data[stack[frameBase] + stack[sp]];
                break;
            case 41: {
                // Indexed store through the same base: pops the index, then the value.
                int index = stack[sp--];
                data[stack[frameBase] + (char) index] = (char) stack[sp--];
                break;
            }
            case 42:
                // Direct call to an inline code address with no record, so no locals are reserved
                // and the return neither drops slots nor passes a value.
                callScript(((code[pc + 1] & 0xff) | (code[pc + 2] << 8)) & 0xffff, 0, pc + 3, 0);
                continue;
            case 43:
                // Same direct call to a popped code address.
                callScript(stack[sp--], 0, pc + 1, 0);
                continue;
            case 44:
                // Moves sp up by the signed operand to reserve slots; op 45 moves it down, and op
                // 46 drops that many slots under the top while keeping the top value.
                sp += code[pc + 1];
                pc += 2;
                continue;
            case 45:
                sp -= code[pc + 1];
                pc += 2;
                continue;
            case 46: {
                int v = stack[sp];
                sp -= code[pc + 1];
                stack[sp] = v;
                pc += 2;
                continue;
            }
            default: {
                // Bytes -128..-97 push the one-byte constants -16..15. Bytes -96..-1 read one more
                // byte and push ((-1 - b) << 8 | next) + 16, covering 16..24591, so bytes -2, 0x05
                // push 277. Bytes 47..127 call native op 127 - b.
                byte v;
                if ((v = code[pc]) < -96) {
                    stack[++sp] = (short) (112 + v);
                    break;
                }
                if (v < 0) {
                    stack[++sp] = (short) ((((-1 - v) << 8) | (code[pc + 1] & 0xff)) + 16);
                    pc += 2;
                    continue;
                }
                if (runOp(127 - v)) {
                    pc++;
                    return retVal;
                }
                break;
            }
            }
            // Shared advance for one-byte instructions that broke out of the switch.
            pc++;
        }
    }

    private void push(int value) {
        // Pre-increment: sp always points at the top value.
        stack[++sp] = value;
    }

    private int pop() {
        return stack[sp--];
    }

    /**
     * Enters a script routine. It locks this object as runScript does, so a call made from key
     * handling waits until an interpretation pass has finished; Java callers pass flags 1 so the
     * routine's return ends the next pass.
     */
    private synchronized void callScript(int handler, int table, int returnPc, int flags) {
        // The record is written at the new frameTop: return pc, the caller's frameBase and the
        // flags; the descriptor is set below. The new frameBase is the current sp, so arguments
        // pushed before the call sit at frameBase and below it.
        frameTop += 4;
        frames[frameTop] = returnPc;
        frames[frameTop + 1] = frameBase;
        frames[frameTop + 3] = flags;
        pc = handler;
        frameBase = sp;
        // With a function record, data[table + 2] locals are reserved above the arguments and
        // data[table + 1] becomes the descriptor returnFromScript reads. Without one the
        // descriptor is 0, so nothing is dropped and no value comes back.
        if (table != 0) {
            sp += data[table + 2];
            frames[frameTop + 2] = data[table + 1];
            return;
        }
        frames[frameTop + 2] = 0;
    }

    /**
     * Leaves the current routine and gives back the flags of the record it closes.
     */
    private int returnFromScript() {
        boolean hasValue;
        int value;
        // Bit 0x100 of the descriptor means the top value is the result; it is saved before the
        // stack is cut back.
        if ((frames[frameTop + 2] & 0x100) != 0) {
            hasValue = true;
            value = stack[sp];
        } else {
            hasValue = false;
            value = 0;
        }
        // Drops the frame's locals and as many argument slots as the low byte says: descriptor
        // 0x102 keeps the top value, drops two arguments and pushes that value again.
        sp = frameBase - (frames[frameTop + 2] & 0xff);
        frameBase = frames[frameTop + 1];
        pc = frames[frameTop];
        frameTop -= 4;
        if (hasValue) {
            stack[++sp] = value;
        }
        // frameTop has already moved down by 4, so +7 is the flags slot of the record just closed.
        return frames[frameTop + 7];
    }

    /**
     * Script globals live in data from vars[2] on, which op 10 sets; index 1 is data[vars[2] + 1],
     * and getVar below reads the same cells.
     */
    private final void setVar(int index, int value) {
        data[vars[2] + index] = (char) value;
    }

    private final int getVar(int index) {
        return data[vars[2] + index];
    }

    // Native operations called from the script; true hands control back to the game loop
    private final boolean runOp(int opcode) {
        // Arguments are popped in reverse order of pushing. Returning true makes runScript return
        // so the game loop can run a screen pushed here; pc already points past the op when the
        // script resumes.
        switch (opcode) {
        case 0:
            // Sets the play mode read across the class: 0 gives the shooting HUD and firing, 1 the
            // status panels and actor selection.
            vars[44] = pop();
            break;
        case 1: {
            // Wait op: given a count it yields once per frame, pushing count - 1 and stepping pc
            // back so that the one-byte form runs again on the next pass. While it waits global 0
            // is held at 1; vars[0] remembers 10 if it was nonzero before and 20 if not, and that
            // is written back when the count reaches 0.
            int v = pop();
            if (vars[0] == 0) {
                vars[0] = getVar(0) != 0 ? 10 : 20;
                setVar(0, 1);
            }
            if (v <= 0) {
                setVar(0, vars[0] == 10 ? 1 : 0);
                vars[0] = 0;
                break;
            }
            push((short) (v - 1));
            pc--;
            return true;
        }
        case 2: {
            // Actor list: data[v] is the count, followed by 10 cells per actor; the remaining 6 of
            // each 16-slot row start at 0. Actor 1's first cell is data[v + 11].
            int v = pop();
            vars[15] = (short) data[v];
            actors = new short[vars[15]][16];
            for (int i = 0; i < vars[15]; i++) {
                for (int j = 0; j < actors[i].length; j++) {
                    if (j >= actors[i].length - 6) {
                        actors[i][j] = 0;
                    } else {
                        actors[i][j] = (short) data[v + 1 + (i * (actors[i].length - 6)) + j];
                    }
                }
            }
            break;
        }
        case 3:
            // Scripted turn: pops the frame count into vars[13], then the step into vars[10];
            // screen 160 turns by the step each frame.
            vars[13] = pop();
            vars[10] = pop();
            pushScreen(160);
            return true;
        case 4:
            // Dialog: vars[3] is the text base, data[vars[3]] its length (into vars[6]) and
            // vars[4] the read position just past the length; emote and portrait start hidden.
            needsTextLoad = true;
            vars[3] = pop();
            vars[6] = (short) data[vars[3]];
            vars[4] = 1;
            phase = 0;
            vars[34] = -1;
            vars[5] = -1;
            pushScreen(150);
            return true;
        case 5:
            // Scripted walk of vars[13] frames at step vars[11], run by screen 170.
            vars[13] = pop();
            vars[11] = pop();
            pushScreen(170);
            return true;
        case 6:
            // Fade-out on screen 202 from vars[1] = 4; the next op fades in on screen 201 from 5.
            vars[1] = 4;
            setVar(1, 0);
            pushScreen(202);
            return true;
        case 7:
            vars[1] = 5;
            pushScreen(201);
            return true;
        case 8: {
            // Sets or clears one flag bit in the words at getVar(2): bit 35 is bit 3 of the word
            // at offset 2.
            int bit = pop();
            int v = pop();
            int index = getVar(2) + (bit >> 4);
            int shift = bit & 0x0f;
            if (v != 0) {
                data[index] |= (1 << shift);
                break;
            }
            data[index] &= ~(1 << shift);
            break;
        }
        case 9: {
            int v = pop();
            push(testFlag(getVar(2), v) ? 1 : 0);
            break;
        }
        case 10:
            // Moves the globals base used by setVar and getVar.
            vars[2] = pop();
            break;
        case 11:
            System.out.println(pop());
            break;
        case 12:
            try {
                int v = pop();
                // data[v] is the frame count, followed by frame numbers; a frame number picks the
                // sheet bytes and palette group, and the loop index picks the slot.
                short count = (short) data[v];
                for (int i = 0; i < count; i++) {
                    char f = data[v + 1 + i];
                    // Each sheet frame is 1152 bytes, which is 48*48 four-bit pixels. spriteSlots
                    // records which shadeSprites slot frame f was decoded into.
                    decodeSpriteDual(spriteSheet, f * 1152, shadeSprites[i], spriteGroups[f] - 1, 48, 48, true);
                    spriteSlots[f] = (byte) i;
                }
                break;
            } catch (Exception e) {
                System.out.println(e.getMessage());
                break;
            }
        case 13: {
            // Sets a variable: pops the index, then the value. Var 7 takes whole degrees and
            // stores them << 10. Even vars 50..56 take the previous var as the high half, so var
            // 49 = 0x00FF then var 50 = 0x8000 gives 0x00FF8000, which drawRoof uses as a colour.
            short i = (short) pop();
            short v = (short) pop();
            if (i == 7) {
                vars[i] = v << 10;
                break;
            }
            if (i >= 50 && i <= 56 && i % 2 == 0) {
                vars[i] = (vars[i - 1] << 16) | (v & 0xffff);
                break;
            }
            vars[i] = v;
            break;
        }
        case 14:
            // Pushes the variable at a popped index.
            push(vars[pop()]);
            break;
        case 15:
            // Stage numbers of 200 and up show a still scene; lower ones load that map through
            // setStage.
            vars[14] = pop();
            if (vars[14] >= 200) {
                phase = 0;
                sceneMode = true;
                sceneShown = false;
                break;
            }
            sceneMode = false;
            setStage(vars[14]);
            break;
        case 16:
            // Text page on screen 180 for text vars[17]; clearing messageChars makes drawTextBox
            // load it.
            vars[17] = pop();
            messageChars = null;
            pushScreen(180);
            return true;
        case 17:
            // Screen shake for 16 frames on screen 190.
            vars[13] = 16;
            pushScreen(190);
            return true;
        case 18:
            // Starts a two-way choice; the chosen side ends up in vars[18].
            choosing = true;
            phase = 0;
            vars[18] = -1;
            break;
        case 19: {
            // Proximity test: pops a point's x, then its y, then the x and y ranges, and pushes 1
            // when the player is strictly closer than the range on both axes.
            int dx = Math.abs(vars[8] - pop());
            int dy = Math.abs(vars[9] - pop());
            int rangeX = pop();
            int rangeY = pop();
            System.out.println(" " + dx + " " + dy + " " + rangeX + " " + rangeY + " ");
            if (dx < rangeX && dy < rangeY) {
                push(1);
                break;
            }
            push(0);
            break;
        }
        case 20:
            // Pushes the data cell at a popped address.
            push(data[pop()]);
            break;
        case 21:
            // Java evaluates arguments left to right, so the first pop is the table and the second
            // the score table.
            loadTable(pop(), pop());
            break;
        case 22:
            // Returns to the saved screen without yielding.
            popScreen();
            break;
        case 23:
            // Short message on screen 155, set up like op 4 but with vars 30..33.
            needsSmallTextLoad = true;
            vars[30] = pop();
            vars[33] = (short) data[vars[30]];
            vars[31] = 1;
            vars[32] = -1;
            pushScreen(155);
            return true;
        case 24:
            // Elevator on screen 175: vars[35] is the current floor and vars[36], the selection,
            // starts at 0. When the ride ends the chosen floor is pushed for the script.
            vars[35] = pop();
            vars[36] = 0;
            phase = 0;
            pushScreen(175);
            return true;
        case 25: {
            int y = pop(), z = pop();
            // Adds and clamps the result: var 27 to healthCaps[vars[23]], var 47 to 100, var 38 to
            // energyCaps[vars[25]], and every var to at least 0.
            vars[y] += (short) z;
            if (y == 27 && vars[y] > healthCaps[vars[23]]) {
                vars[y] = healthCaps[vars[23]];
            }
            if (y == 47 && vars[y] > 100) {
                vars[y] = 100;
            }
            if (y == 38 && vars[y] > energyCaps[vars[25]]) {
                vars[y] = energyCaps[vars[25]];
            }
            if (vars[y] < 0) {
                vars[y] = 0;
            }
            break;
        }
        case 26:
            // nextInt() % 256 lies in -255..255, so the absolute value gives 0..255.
            push(Math.abs(rng.nextInt() % 256));
            break;
        case 27: {
            // Adds to an actor slot: pops the actor, the slot, then the amount.
            int x = pop(), y = pop();
            actors[x][y] += (short) pop();
            break;
        }
        case 28: {
            // Pushes actors[x][y], popping x and then y.
            int x = pop(), y = pop();
            push(actors[x][y]);
            break;
        }
        case 29: {
            // Writes an actor slot: pops the actor, the slot, then the value.
            int y = pop(), z = pop();
            actors[y][z] = (short) pop();
            break;
        }
        case 30:
            quit();
            return true;
        case 31:
            // The argument is the data address of the range list to save, and in op 32 to load.
            saveGame(pop());
            break;
        case 32:
            loadGame(pop());
            break;
        case 33:
            // Scrolling text with a popped index, on screen 90.
            showText(pop());
            return true;
        case 34:
            showResults(pop());
            return true;
        case 35:
            // End screen 300; the next op shows screen 350.
            pushScreen(300);
            return true;
        case 36:
            pushScreen(350);
            return true;
        default:
            break;
        }
        return false;
    }

    /**
     * Results screen 250 for the given level; phase 0 restarts its slide-in.
     */
    public final void showResults(int level) {
        this.level = level;
        phase = 0;
        pushScreen(250);
    }

    /**
     * Loads text number index from the resources and shows it scrolling on screen 90.
     */
    public final void showText(int index) {
        phase = 0;
        messageChars = readText(index, "/sti", "/st");
        pushScreen(90);
    }

    /**
     * Writes one record to store s: targetIndex, hasTarget, all 68 vars as ints, then data cells
     * named by a range list at data[slot] (a range count, then start and length pairs). A list
     * holding one range 200, 3 saves data[200..202]; loadGame must be given the same list to read
     * it back.
     */
    private final void saveGame(int slot) {
        boolean firstSave = false;
        RecordStore store = null;
        try {
            try {
                // Opening without create throws when the store is missing; the second open creates
                // it, and the record is then added rather than replaced.
                store = RecordStore.openRecordStore("s", false);
            } catch (RecordStoreNotFoundException e) {
                store = RecordStore.openRecordStore("s", true);
                firstSave = true;
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(targetIndex);
            dos.writeBoolean(hasTarget);
            for (int i = 0; i < vars.length; i++) {
                dos.writeInt(vars[i]);
            }
            char ranges = data[slot];
            slot++;
            for (int i = 0; i < ranges; i++) {
                char index = data[slot];
                char count = data[slot + 1];
                for (int j = 0; j < count; j++) {
                    dos.writeShort(data[index + j]);
                }
                slot += 2;
            }
            if (firstSave) {
                // In a new store the first added record gets id 1, which setRecord overwrites on
                // later saves.
                store.addRecord(baos.toByteArray(), 0, baos.size());
            } else {
                store.setRecord(1, baos.toByteArray(), 0, baos.size());
            }
            dos.close();
            baos.close();
            store.closeRecordStore();
        } catch (Exception e) {
            // Any failure prints the trace and closes the store if it was opened.
            e.printStackTrace();
            closeStore(store);
        }
    }

    /** Closes the store, if one is open, after a record store call has failed. */
    private static void closeStore(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads back the layout saveGame wrote, using the same range list. It returns false on any
     * failure; fields read before the failure keep their new values.
     */
    private final boolean loadGame(int slot) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("s", false);
            byte[] dat = store.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(dat);
            DataInputStream dis = new DataInputStream(bais);
            targetIndex = dis.readInt();
            hasTarget = dis.readBoolean();
            for (int i = 0; i < vars.length; i++) {
                vars[i] = dis.readInt();
            }
            char ranges = data[slot];
            slot++;
            for (int i = 0; i < ranges; i++) {
                int index = data[slot];
                char count = data[slot + 1];
                for (int j = 0; j < count; j++) {
                    data[index + j] = (char) dis.readShort();
                }
                slot += 2;
            }
            dis.close();
            bais.close();
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            closeStore(store);
            return false;
        }
    }

    /**
     * Stops the loop and ends the application through the MIDlet's shared instance.
     */
    public final void quit() {
        try {
            running = false;
            CMidlet.instance.destroyApp(true);
            CMidlet.instance.notifyDestroyed();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Builds the menu for screen 195 from a table at data[table]: a row count, then five cells per
     * row. Only rows whose first cell is at most vars[19] are kept, packed to the front; with a
     * score table a row also needs bit 0 of its score cell, and the rest of that cell shifted
     * right once is its score.
     */
    public final void loadTable(int table, int scoreTable) {
        int count = 0;
        boolean skipped = true;
        if (scoreTable == 0) {
            scoreMode = false;
            vars[29] = (short) data[table];
            menuRows = new short[vars[29]][5];
            for (int i = 0; i < vars[29]; i++) {
                for (int j = 0; j < menuRows[i].length; j++) {
                    // Rows whose minimum is above vars[19] are skipped, and rows that pass are
                    // packed to the front at index count. The remaining columns copy only while
                    // skipped is false.
                    if (j == 0 && ((short) data[table + 1 + (i * menuRows[i].length) + j]) <= vars[19]) {
                        menuRows[count][j] = (short) data[table + 1 + (i * menuRows[i].length) + j];
                        skipped = false;
                        count++;
                    } else if (j != 0 && !skipped) {
                        menuRows[count - 1][j] = (short) data[table + 1 + (i * menuRows[i].length) + j];
                    } else {
                        j = menuRows[i].length;
                    }
                }
                skipped = true;
            }
        } else {
            scoreMode = true;
            vars[29] = (short) data[table];
            menuRows = new short[vars[29]][5];
            menuScores = new short[vars[29]];
            for (int i = 0; i < vars[29]; i++) {
                for (int j = 0; j < menuRows[i].length; j++) {
                    if (j == 0 && ((short) data[table + 1 + (i * menuRows[i].length) + j]) <= vars[19] &&
                            (data[scoreTable + i] & 1) == 1) {
                        menuRows[count][j] = (short) data[table + 1 + (i * menuRows[i].length) + j];
                        menuScores[count] = (short) (data[scoreTable + i] >> 1);
                        skipped = false;
                        count++;
                    } else if (j != 0 && !skipped) {
                        menuRows[count - 1][j] = (short) data[table + 1 + (i * menuRows[i].length) + j];
                    } else {
                        j = menuRows[i].length;
                    }
                }
                skipped = true;
            }
        }
        // vars[29] ends as the kept count: first cells 0, 5, 2 with vars[19] = 3 keep rows 0 and 2
        // at positions 0 and 1, giving 2.
        vars[29] = count;
        menuCursor = 0;
        pushScreen(195);
    }

    /**
     * Tests bit (bit & 15) of the word at base + bit / 16.
     */
    private boolean testFlag(int base, int bit) {
        return (data[base + (bit >> 4)] & (1 << (bit & 0x0f))) != 0;
    }

    /**
     * Covers the screen with black squares centred in each 8-pixel cell. index 0..4 gives a side
     * of twice the index, so 2 draws 4x4 squares offset by 2 and 4 fills the screen.
     */
    private void drawFade(int index) {
        canvasGraphics.setClip(0, 0, 176, 208);
        index = index * 8 / 4;
        int s = (8 - index) >> 1;
        for (int i = 0; i < 208; i += 8) {
            for (int j = 0; j < 176; j += 8) {
                canvasGraphics.setColor(0x000000);
                canvasGraphics.fillRect(j + s, i + s, index, index);
            }
        }
    }

    /**
     * Shows the canvas and starts the loop. running is set before the thread starts so the loop
     * does not exit at once; screen 10 makes the first update load the images, while the line
     * tables and data resource are loaded here.
     */
    public GameView() {
        Display.getDisplay(CMidlet.instance).setCurrent(this);
        startThread();
        new Thread(this).start();
        screen = 10;
        buildTables();
        tick = 0;
        loadDataTables();
    }

    /**
     * Fills rowLists and colLists by stepping lines; the fields describe the results.
     */
    public final void buildTables() {
        for (int i = 1; i <= rowLists.length; i++) {
            rowLists[i - 1] = new byte[i];
            stepLine(0, 0, 48, i, rowLists[i - 1]);
        }
        for (int j = 1; j <= colLists.length; j++) {
            stepLine(0, 0, j, 80, colLists[j - 1]);
        }
    }

    // Steps a line and stores the x reached at each y into map
    public final void stepLine(int x1, int y1, int x2, int y2, byte[] map) {
        // Steps along the longer axis numpixels + 1 times, moving the other coordinate when its
        // accumulator passes numpixels. map is indexed by y, so when x changes faster several
        // steps share one y and the last x written wins.
        int numX = 0, numY = 0, xinc, yinc, numpixels;
        int deltax = x2 - x1, deltay = y2 - y1;
        if (deltax > 0) {
            xinc = 1;
        } else if (deltax == 0) {
            xinc = 0;
        } else {
            xinc = -1;
        }
        if (deltay > 0) {
            yinc = 1;
        } else if (deltay == 0) {
            yinc = 0;
        } else {
            yinc = -1;
        }
        if (deltax < 0) {
            deltax = -deltax;
        }
        if (deltay < 0) {
            deltay = -deltay;
        }
        if (deltax > deltay) {
            numpixels = deltax;
        } else {
            numpixels = deltay;
        }
        for (int curpixel = 0; curpixel <= numpixels; curpixel++) {
            map[y1] = (byte) x1;
            numX += deltax;
            numY += deltay;
            if (numX > numpixels) {
                numX -= numpixels;
                x1 += xinc;
            }
            if (numY > numpixels) {
                numY -= numpixels;
                y1 += yinc;
            }
        }
    }

    /**
     * Converts an angle in degrees << 10 into whole degrees after one wrap: 370 << 10 gives 10 and
     * -1024 gives 359.
     */
    public final int angleIndex(int angle) {
        if (angle < 0) {
            angle += 360 << 10;
        } else if (angle > 360 << 10) {
            angle -= 360 << 10;
        }
        return angle >> 10;
    }

    /**
     * True for an open cell among tileAt results.
     */
    public final boolean isZero(int value) {
        return value == 0;
    }

    /**
     * Returns a on a tie; castRay relies on this to prefer the horizontal hit.
     */
    public final int min(int a, int b) {
        return a <= b ? a : b;
    }

    // Casts one ray against the tile grid; returns the corrected distance
    public final int castRay(int angle) {
        // Angles are degrees << 10; one wrap brings them into range.
        if (angle < 0) {
            angle += 360 << 10;
        } else if (angle > 360 << 10) {
            angle -= 360 << 10;
        }
        int degrees = angleIndex(angle);
        int ratio = ratioTable[degrees];
        // Reciprocal of the ratio in the same 1024 scale: 2^20 / ratio.
        int inverseRatio = (1 << 20) / ratio;
        int columnAngle = 0;
        // Angle between this column's ray and the view centre, used for the fisheye correction at
        // the end: column 0 gives 30 degrees, the middle column nearly 0, and the right half
        // negative angles.
        if (column * scaleStep >= 0 && column * scaleStep < 30 << 10) {
            columnAngle = (30 << 10) - column * scaleStep;
        } else if (column * scaleStep > 30 << 10 && column * scaleStep < 60 << 10) {
            columnAngle = -(column - halfWidth) * scaleStep;
        }
        int horizXStep = 0, horizY = 0, horizYStep = 0, horizX = 0;
        // Rays facing 0..180 degrees walk the horizontal grid lines upwards, starting just above
        // the player's cell: y 100 starts at 95, so each sample lies inside the next cell. Other
        // rays walk downwards from the next line.
        if (angle > 0 && angle <= 180 << 10) {
            horizXStep = (48 * inverseRatio) >> 10;
            horizY = (vars[9] / 48) * 48 - 1;
            horizYStep = -48;
            horizX = vars[8] + (((vars[9] - horizY) * inverseRatio) >> 10);
        } else if (angle > 180 << 10 && angle <= 360 << 10) {
            horizXStep = -(48 * inverseRatio) >> 10;
            horizY = (vars[9] / 48) * 48 + 48;
            horizYStep = 48;
            horizX = vars[8] - (((horizY - vars[9]) * inverseRatio) >> 10);
        }
        int horizCell;
        // Steps from line to line until a cell is non-zero; tileAt gives 255 off the map, which
        // also ends the walk.
        for (; isZero(horizCell = tileAt(horizX, horizY, 0)); horizX += horizXStep, horizY += horizYStep) {
        }
        int horizDist;
        // Between 45 and 135 or 225 and 315 degrees the distance comes from the y difference
        // scaled by tanTable, where dividing the x difference by a cosine near 0 would blow up;
        // other rays divide by cosTable.
        if (angle > 46080 && angle < 138240 || angle > 230400 && angle < 322560) {
            horizDist = Math.abs(((vars[9] - horizY) * tanTable[degrees]) >> 10);
        } else {
            horizDist = Math.abs(((vars[8] - horizX) << 10) / cosTable[degrees]);
        }
        int horizHitX = horizX;
        int vertYStep, vertXStep, vertX, vertY;
        // Rays between 90 and 270 degrees walk the vertical grid lines to the left, starting just
        // left of the player's cell; others walk right from the next line.
        if (angle > 92160 && angle <= 276480) {
            vertYStep = (48 * ratio) >> 10;
            vertXStep = -48;
            vertX = (vars[8] / 48) * 48 - 1;
            vertY = vars[9] + (((vars[8] - vertX) * ratio) >> 10);
        } else {
            vertYStep = -((48 * ratio) >> 10);
            vertXStep = 48;
            vertX = (vars[8] / 48) * 48 + 48;
            vertY = vars[9] + (((vars[8] - vertX) * ratio) >> 10);
        }
        int vertCell;
        for (; isZero(vertCell = tileAt(vertX, vertY, 0)); vertX += vertXStep, vertY += vertYStep) {
        }
        int vertDist;
        if (angle > 46080 && angle < 138240 || angle > 230400 && angle < 322560) {
            vertDist = Math.abs(((vars[9] - vertY) * tanTable[degrees]) >> 10);
        } else {
            vertDist = Math.abs(((vars[8] - vertX) << 10) / cosTable[degrees]);
        }
        int hypotenuse;
        // The nearer hit wins; on a tie min returns the horizontal distance.
        if (min(horizDist, vertDist) == horizDist) {
            hitType = horizCell;
            hypotenuse = horizDist;
            // Texture position along the wall: x within the cell for horizontal lines, y for
            // vertical ones.
            hitOffset = horizHitX % 48;
        } else {
            hitType = vertCell;
            hypotenuse = vertDist;
            hitOffset = vertY % 48;
        }
        // Multiplies by the cosine of the column angle so that walls toward the screen edges are
        // not bent outwards.
        return Math.abs((hypotenuse * cosTable[angleIndex(columnAngle)]) >> 10);
    }

    /**
     * Cell under a world point at 48 units per cell; any point outside the map gives 255, so rays
     * stop there and walkers treat it as solid.
     */
    public final int tileAt(int x, int y, int angle) {
        int col = x / 48;
        int row = y / 48;
        if (col >= 0 && col <= mapWidth - 1 && row >= 0 && row <= mapHeight - 1) {
            return tileMap[row][col];
        }
        return 255;
    }

    // Fixed-point square root by Newton iteration
    public final long isqrt(long value) {
        // Returns about 32 times the square root, because it solves place * place = value << 10:
        // isqrt(4) settles at 64. It starts from 1024 for large values and 1 for small ones and
        // stops once two estimates differ by at most 1.
        if (value == 0L) {
            return 0L;
        }
        long root;
        long place;
        if (value >= 1024L) {
            place = 1024L;
        } else {
            place = 1L;
        }
        do {
            root = (value << 10) / place;
            place = (place + root) >> 1;
        } while (Math.abs(root - place) > 1L);
        return place;
    }

    /**
     * Arc cosine for x scaled by 1024, in whole degrees 0..180. Negative x mirrors as 180 minus
     * the table value, and anything outside -1024..1024 gives 0.
     */
    public static final int acos(int x) {
        if (x < -1024 || x > 1024) {
            return 0;
        }
        if (x >= 0 && x <= 1024) {
            return angleTable[x >> 3];
        }
        if (x < 0 && x >= -1024) {
            return 180 - angleTable[-x >> 3];
        }
        return 0;
    }

    /**
     * Advances active actors with behaviour 2 once per frame; kinds 2 and 3 run the state machine
     * in slot 12 and other kinds stay put. States: 0 idle, 1 turn towards the player, 2 kind-2
     * approach, 3 kind-3 approach or attack, 4 sidestep.
     */
    public final void moveEnemies() {
        if (actors == null) {
            return;
        }
        for (int i = 0; i < actors.length; i++) {
            if (actors[i][2] != 1 || actors[i][3] != 2) {
                continue;
            }
            // Headings set below can leave 0..359, such as view 300 + 180 = 480; this wrap brings
            // them back before any table lookup in the next pass.
            if (actors[i][5] < 0) {
                actors[i][5] += 360;
            } else if (actors[i][5] >= 360) {
                actors[i][5] -= 360;
            }
            int kind = (actors[i][6] >> 8) & 0xffff;
            switch (kind) {
            case 2:
            case 3:
                switch (actors[i][12]) {
                // Idle: stand facing; start turning when fully visible, not seen from behind,
                // nearer than 500 and a random roll hits, or whenever just hit.
                case 0:
                    actors[i][4] = (short) facingFrames[facing(actors[i][5])][1];
                    if (actors[i][11] == 1 && facing(actors[i][5]) != 3 && actors[i][7] < 500
                            && rng.nextInt() % 5 == 1 || actors[i][13] == 1) {
                        actors[i][12] = 1;
                    }
                    continue;
                case 1:
                    // Turns 30 degrees a frame until facing() reports 0, then heads straight at
                    // the player (view angle + 180) and moves to state 2 or 3 by kind.
                    if (facing(actors[i][5]) != 0) {
                        actors[i][5] += 30;
                    } else {
                        if (kind == 2) {
                            actors[i][12] = 2;
                        } else {
                            actors[i][12] = 3;
                        }
                        actors[i][5] = (short) (angleIndex(vars[7]) + 180);
                    }
                    actors[i][4] = (short) facingFrames[facing(actors[i][5])][(tick >> 1) % 3];
                    continue;
                case 2:
                    // Kind 2 when fully visible: farther than 100 it walks 10 units a frame,
                    // checking the cell 20 units ahead so it stops short of walls. Close up it
                    // goes from standing to frame 12 on ticks divisible by 5, then 13, then back
                    // to standing, and may flash the screen red.
                    if (actors[i][11] == 1) {
                        if (actors[i][7] > 100) {
                            if (tick % 2 == 0) {
                                actors[i][4] = (short) facingFrames[facing(actors[i][5])][(tick >> 1) % 3];
                            }
                            int x = actors[i][0] + ((10 * cosTable[actors[i][5]]) >> 10);
                            int y = actors[i][1] - ((10 * sinTable[actors[i][5]]) >> 10);
                            if (isZero(tileAt(actors[i][0] + ((20 * cosTable[actors[i][5]]) >> 10),
                                    actors[i][1] - ((20 * sinTable[actors[i][5]]) >> 10), actors[i][5]))) {
                                actors[i][0] = (short) x;
                                actors[i][1] = (short) y;
                            }
                            continue;
                        }
                        if (tick % 5 != 0 && actors[i][4] != 12 || actors[i][4] == 13) {
                            actors[i][4] = (short) facingFrames[facing(actors[i][5])][1];
                            continue;
                        }
                        if (tick % 4 == 0) {
                            canvasGraphics.setColor(0xff0000);
                            canvasGraphics.fillRect(0, 0, 176, 208);
                        }
                        if (actors[i][4] == 12) {
                            actors[i][4] = 13;
                            continue;
                        }
                        actors[i][4] = 12;
                        continue;
                    }
                    // Not fully visible: go idle unless facing the player, in which case only the
                    // red flash runs.
                    if (facing(actors[i][5]) != 0) {
                        actors[i][12] = 0;
                        continue;
                    }
                    if (tick % 8 == 0) {
                        canvasGraphics.setColor(0xff0000);
                        canvasGraphics.fillRect(0, 0, 176, 208);
                    }
                    continue;
                case 3:
                    // Kind 3 when fully visible: farther than 300 it walks on even ticks and, when
                    // blocked, switches to sidestepping 90 degrees off the view angle.
                    if (actors[i][11] == 1) {
                        if (actors[i][7] > 300) {
                            if (tick % 2 == 0) {
                                actors[i][4] = (short) facingFrames[facing(actors[i][5])][(tick >> 1) % 3];
                                int x = actors[i][0] + ((10 * cosTable[actors[i][5]]) >> 10);
                                int y = actors[i][1] - ((10 * sinTable[actors[i][5]]) >> 10);
                                if (isZero(tileAt(actors[i][0] + ((20 * cosTable[actors[i][5]]) >> 10),
                                        actors[i][1] - ((20 * sinTable[actors[i][5]]) >> 10), actors[i][5]))) {
                                    actors[i][0] = (short) x;
                                    actors[i][1] = (short) y;
                                    continue;
                                }
                                actors[i][12] = 4;
                                if (tick % 2 == 0) {
                                    actors[i][5] = (short) (angleIndex(vars[7]) + 90);
                                    continue;
                                }
                                actors[i][5] = (short) (angleIndex(vars[7]) - 90);
                            }
                            continue;
                        }
                        // Close up, on even ticks it draws a yellow line from its screen position
                        // to a random point on the top or bottom edge of the view band, and
                        // sometimes flashes red and hurts the player by 20; a random roll or a
                        // recent hit then starts a sidestep.
                        if (tick % 2 == 0) {
                            canvasGraphics.setColor(0xffff00);
                            if (rng.nextInt() > 0) {
                                canvasGraphics.drawLine(actors[i][14] + 16, actors[i][15] + 16,
                                        Math.abs(rng.nextInt()) % 176, midY + 80);
                            } else {
                                canvasGraphics.drawLine(actors[i][14] + 16, actors[i][15] + 16,
                                        Math.abs(rng.nextInt()) % 176, midY);
                            }
                            if (rng.nextInt() % 3 == 0) {
                                canvasGraphics.setColor(0xff0000);
                                canvasGraphics.fillRect(0, 0, 176, 208);
                                hurtPlayer(20);
                            }
                        }
                        if (rng.nextInt() % 10 != 0 && actors[i][13] != 1) {
                            continue;
                        }
                        actors[i][12] = 4;
                        if (tick % 2 == 0) {
                            actors[i][5] = (short) (angleIndex(vars[7]) + 90);
                            continue;
                        }
                        actors[i][5] = (short) (angleIndex(vars[7]) - 90);
                        continue;
                    }
                    // Not fully visible: keep walking on even ticks.
                    if (tick % 2 == 0) {
                        actors[i][4] = (short) facingFrames[facing(actors[i][5])][(tick >> 1) % 3];
                        int x = actors[i][0] + ((10 * cosTable[actors[i][5]]) >> 10);
                        int y = actors[i][1] - ((10 * sinTable[actors[i][5]]) >> 10);
                        if (isZero(tileAt(actors[i][0] + ((20 * cosTable[actors[i][5]]) >> 10),
                                actors[i][1] - ((20 * sinTable[actors[i][5]]) >> 10), actors[i][5]))) {
                            actors[i][0] = (short) x;
                            actors[i][1] = (short) y;
                        }
                    }
                    continue;
                case 4:
                    // Sidestep: walk on even ticks; when blocked or on a random roll, go back to
                    // turning.
                    if (tick % 2 == 0) {
                        actors[i][4] = (short) facingFrames[facing(actors[i][5])][(tick >> 1) % 3];
                        int x = actors[i][0] + ((10 * cosTable[actors[i][5]]) >> 10);
                        int y = actors[i][1] - ((10 * sinTable[actors[i][5]]) >> 10);
                        if (isZero(tileAt(actors[i][0] + ((20 * cosTable[actors[i][5]]) >> 10),
                                actors[i][1] - ((20 * sinTable[actors[i][5]]) >> 10), actors[i][5]))) {
                            actors[i][0] = (short) x;
                            actors[i][1] = (short) y;
                        } else {
                            actors[i][12] = 1;
                        }
                    }
                    if (rng.nextInt() % 8 == 0) {
                        actors[i][12] = 1;
                    }
                    continue;
                default:
                    continue;
                }
            default:
                break;
            }
        }
    }

    public final void hurtPlayer(int strength) {
        // armorPercents gives a percentage removed from each hit. For example 20 percent turns a
        // hit of 20 into 16.
        strength = strength * (100 - armorPercents[vars[22]]) / 100;
        // Health is not limited here, so it can go below 0.
        vars[27] -= strength;
    }

    // Which of the four sprite directions the player sees for an actor facing angle a
    public final int facing(int a) {
        // Splits the circle around heading a into four 90-degree arcs and tests where the player's
        // view angle falls, with variants for arcs that cross 360: 0 for a+135..a+225 (view
        // opposite the heading), 1 for a+225..a+315, 2 for a+45..a+135, 3 within 45 of the
        // heading. Heading 0 with view 180 gives 0. The bounds are strict, so a view exactly on a
        // boundary can fall through to the final 1.
        int view = angleIndex(vars[7]);
        int back = a + 135;
        int backEnd = a + 225;
        int sideEnd = a + 315;
        int front = a + 45;
        int frontStart = a - 45;
        if (back < 360 && view > back && view < backEnd) {
            return 0;
        }
        if (back > 360 && view > back - 360 && view < backEnd - 360) {
            return 0;
        }
        if (backEnd > 360 && (view > back && view < 360 || view >= 0 && view < backEnd - 360)) {
            return 0;
        }
        if (backEnd < 360 && view > backEnd && view < sideEnd) {
            return 1;
        }
        if (backEnd > 360 && view > backEnd - 360 && view < sideEnd - 360) {
            return 1;
        }
        if (sideEnd > 360 && (view > backEnd && view < 360 || view > 0 && view < sideEnd - 360)) {
            return 1;
        }
        if (front < 360 && view > front && view < back) {
            return 2;
        }
        if (front > 360 && view > front - 360 && view < back - 360) {
            return 2;
        }
        if (back > 360 && (view > front && view < 360 || view > 0 && view < back - 360)) {
            return 2;
        }
        if (front < 360 && frontStart > 0 && view > frontStart && view < front) {
            return 3;
        }
        if (front > 360 && (view > frontStart && view < 360 || view > 0 && view < front - 360)) {
            return 3;
        }
        if (frontStart < 0 && (view > frontStart + 360 && view < 360 || view > 0 && view < front)) {
            return 3;
        }
        return 1;
    }

    /**
     * Draws every actor whose state is not 0 as scaled sprite columns hidden behind nearer walls,
     * updates slots 7, 8, 11, 13, 14 and 15 for the AI and shooting code, and fires triggers. A
     * death or trigger runs the actor's handler with flags 1 and returns at once, so later actors
     * wait until the next frame.
     */
    public final void drawEnemies() {
        if (actors == null) {
            return;
        }
        for (int i = 0; i < actors.length; i++) {
            if (actors[i][2] == 0) {
                continue;
            }
            if (actors[i][2] == 2) {
                // Dying actors step one frame at a time through 14..16 (kind 2) or 12..14 (kind
                // 3), then vanish and run their handler.
                switch ((actors[i][6] >> 8) & 0xffff) {
                case 2:
                    if (actors[i][4] < 14) {
                        actors[i][4] = 14;
                        break;
                    }
                    if (actors[i][4] >= 14 && actors[i][4] < 16) {
                        actors[i][4]++;
                        break;
                    }
                    actors[i][2] = 0;
                    callScript(actors[i][9], 0, pc, 1);
                    return;
                case 3:
                    if (actors[i][4] < 12) {
                        actors[i][4] = 12;
                        break;
                    }
                    if (actors[i][4] >= 12 && actors[i][4] < 14) {
                        actors[i][4]++;
                        break;
                    }
                    actors[i][2] = 0;
                    callScript(actors[i][9], 0, pc, 1);
                    return;
                default:
                    break;
                }
            }
            int x = actors[i][0] - vars[8];
            int y = actors[i][1] - vars[9];
            int dist;
            // isqrt returns 32 times the distance, so dist >> 5 is the distance itself; 0 becomes
            // 1 so the divisions below stay defined.
            if ((dist = (int) isqrt(x * x + y * y)) == 0) {
                dist = 1;
            }
            actors[i][7] = (short) (dist >> 5);
            int v;
            if (actors[i][1] > vars[9]) {
                // (x << 15) / dist equals x * 1024 / distance, the cosine ratio acos expects. The
                // sign follows which side of the player the actor is on.
                v = -acos((x << 15) / dist);
            } else {
                v = acos((x << 15) / dist);
            }
            // Angle of the actor off the view centre in degrees; 325 becomes -35, and only -40..40
            // is drawn.
            int s = angleIndex(vars[7]) - v;
            actors[i][8] = 0;
            actors[i][13] = 0;
            actors[i][11] = 0;
            if (s > 320) {
                s -= 360;
            }
            if (s <= 40 && s >= -40) {
                // Projected size, the same as drawWorld's 6768 / distance because dist is 32 times
                // the distance: at distance 100 (dist 3200) z is 67 pixels, placed 2 pixels per
                // degree from the centre.
                int z = 216576 / dist;
                int left = halfWidth + s * 2 - z / 2;
                actors[i][14] = (short) left;
                actors[i][15] = (short) ((208 - z) >> 1);
                // Beyond about 63 units the sprite is drawn; nearer, a behaviour-0 actor triggers
                // instead.
                if (dist > 2036) {
                    if (i == targetIndex && hasTarget) {
                        hasTarget = false;
                    }
                    int visibleColumns = 0;
                    int drawn = -1;
                    for (int j = 0; j < z; j++) {
                        // depthRow is indexed by ray, and drawWorld draws ray i at screenWidth - i
                        // - 1, so this mirrors the screen column; a sprite column shows only where
                        // it is at least as tall as the wall there.
                        if (screenWidth - left - j < screenWidth && screenWidth - left - j >= 0
                                && z >= depthRow[screenWidth - left - j]) {
                            if (rowLists[z][j] >= spriteRanges[actors[i][4]][0]
                                    && rowLists[z][j] <= spriteRanges[actors[i][4]][1]) {
                                visibleColumns++;
                                int t = rowLists[z][j] * 48;
                                // A column next to the one just drawn that samples the same source
                                // column reuses the pixels drawSpan cached.
                                if (j != 0 && drawn == j - 1 && rowLists[z][j] == rowLists[z][j - 1]) {
                                    directGfx.drawPixels(spanPixels, true, 0, 1, left + j + shakeX, spanInfo[1], 1,
                                            spanInfo[2], 0, 4444);
                                } else {
                                    drawSpan(directGfx, shadeSprites[actors[i][4]][actors[i][10]], 48, z,
                                            left + j + shakeX, t, (byte) 0);
                                }
                                drawn = j;
                            }
                            // Within 8 degrees of the centre the actor is in the crosshair, which
                            // handleMove needs for shooting and selecting.
                            if (s <= 8 && s >= -8) {
                                actors[i][8] = 1;
                            }
                        }
                    }
                    // Every column drawn means no wall hides any part; moveEnemies uses this to
                    // pick between approaching, attacking and idling.
                    if (visibleColumns == z) {
                        actors[i][11] = 1;
                    }
                } else if (actors[i][3] == 0 && actors[i][2] == 1 && (!hasTarget || targetIndex != i)) {
                    // An actor whose slot 6 is not -1 fires once and is removed; with -1 it stays
                    // and becomes the target, so it fires again only after the player has left its
                    // range.
                    if (actors[i][6] != -1) {
                        actors[i][2] = 0;
                    } else {
                        hasTarget = true;
                        targetIndex = i;
                    }
                    callScript(actors[i][9], 0, pc, 1);
                    return;
                }
            }
            // The hit shade lasts one frame.
            actors[i][10] = 0;
        }
    }

    /**
     * Intro pages, one per stage: load the page, reveal it from the bottom with shrinking black
     * squares over ticks 0..29, hold it until 39, cover it again from the top until 69 and move to
     * the next page. After the last page it moves on to screen 13.
     */
    public final void drawIntro() {
        int stages = pagePaths.length;
        // Loading resets tick, so the reveal timing starts after the load; a failed load leaves
        // pageImage as it was.
        if (tick < 100 && imageLoadPending) {
            try {
                pageImage = Image.createImage(pagePaths[stage]);
                imageLoadPending = false;
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
            tick = 0;
            canvasGraphics.setColor(0x000000);
            canvasGraphics.fillRect(0, 0, 176, 208);
            for (int i = 0; i < pageFade.length; i++) {
                pageFade[i] = 16;
            }
            pageRow = 12;
            return;
        }
        if (tick < 30) {
            canvasGraphics.drawImage(pageImage, (176 - pageSizes[stage][0]) >> 1, (208 - pageSizes[stage][1]) >> 1, 0);
            canvasGraphics.setColor(0x000000);
            // Rows from the bottom up to pageRow shrink by 4 a frame, from 16 to 0 in four frames.
            for (int y = 12; y >= pageRow; y--) {
                if (pageFade[y] > 0) {
                    pageFade[y] -= 4;
                }
                for (int x = 0; x < 11; x++) {
                    canvasGraphics.fillRect(x * 16, y * 16, pageFade[y], pageFade[y]);
                }
            }
            // Rows still at 16 are painted solid because the reveal has not reached them.
            for (int y = 0; y < 13; y++) {
                if (pageFade[y] == 16) {
                    for (int x = 0; x < 11; x++) {
                        canvasGraphics.fillRect(x * 16, y * 16, 16, 16);
                    }
                }
            }
            if (tick % 2 == 0 && pageRow > 0) {
                pageRow--;
            }
            return;
        }
        if (tick < 40) {
            canvasGraphics.drawImage(pageImage, (176 - pageSizes[stage][0]) >> 1, (208 - pageSizes[stage][1]) >> 1, 0);
            return;
        }
        if (tick < 70) {
            if (stage >= stages - 1) {
                screen++;
                tick = 0;
                pageRow = 0;
                return;
            }
            canvasGraphics.setColor(0x000000);
            // Rows above pageRow grow back by 4 a frame until they cover the page.
            for (int y = 0; y < pageRow; y++) {
                if (pageFade[y] < 16) {
                    pageFade[y] += 4;
                }
                for (int x = 0; x < 11; x++) {
                    canvasGraphics.fillRect(x * 16, y * 16, pageFade[y], pageFade[y]);
                }
            }
            if ((tick - 40) % 2 == 0 && pageRow < 13) {
                pageRow++;
            }
            return;
        }
        if (stage < stages - 1) {
            stage++;
            imageLoadPending = true;
            tick = 0;
        }
    }

    /**
     * Key codes follow FullCanvas: -1 up, -2 down, -3 left, -4 right, -5 centre select, -6 and -7
     * soft keys. Keys are dropped while an elevator ride runs (vars[41]) and until the current
     * screen has been painted once; a pending choice takes every key.
     */
    public final void keyPressed(int keyCode) {
        if (vars[41] == 1 || (menuReturn != screen && menuReturn != -1)) {
            return;
        }
        if (choosing) {
            // Left selects -1 and right -2; a select key negates the value so the script sees 1 or
            // 2.
            if (keyCode == -3 && vars[18] == -2) {
                vars[18] = -1;
                return;
            }
            if (keyCode == -4 && vars[18] == -1) {
                vars[18] = -2;
                return;
            }
            if (keyCode == -6 || keyCode == -5) {
                vars[18] = -vars[18];
                choosing = false;
            }
            return;
        }
        switch (screen) {
        case 13:
            // The first press shows the whole text at once by jumping to tick 70; the next one
            // goes to the title.
            if (tick < 70) {
                tick = 70;
                return;
            }
            screen = 14;
            tick = 0;
            return;
        case 14:
            // The first press skips the title animation to its static part.
            if (tick < 60) {
                tick = 60;
                return;
            }
            if (keyCode == -6 || keyCode == -5) {
                switch (selectorCursor) {
                case 0:
                    // New game shows text 0 and sets menuReturn to -1, so the end of that text
                    // enters play on screen 100.
                    if (menuReturn != 100) {
                        showText(0);
                        vars[16] = -1;
                        menuReturn = -1;
                        break;
                    }
                    screen = 90;
                    menuReturn = 0;
                    break;
                case 1: {
                    RecordStore store = null;
                    try {
                        // Continue needs store s to exist: it sets vars[48] so setStage keeps the
                        // saved target and enters play through screen 80; a missing store starts a
                        // new game instead.
                        store = RecordStore.openRecordStore("s", false);
                        store.closeRecordStore();
                        vars[48] = 1;
                        screen = 80;
                    } catch (Exception e) {
                        closeStore(store);
                        showText(0);
                        vars[16] = -1;
                        menuReturn = -1;
                    }
                    break;
                }
                case 2:
                    showText(1);
                    break;
                case 3:
                    showText(2);
                    break;
                case 4:
                    showText(3);
                    break;
                case 5:
                    quit();
                    break;
                default:
                    break;
                }
            }
            // The cursor moves on every key here, including after a selection.
            moveSelector(keyCode);
            return;
        case 90:
            switch (keyCode) {
            // A select or soft key ends the text: the new-game path enters play, and other paths
            // return to the saved screen.
            case -7:
            case -6:
            case -5:
                if (menuReturn == -1) {
                    screen = 100;
                    menuReturn = 90;
                    break;
                }
                popScreen();
                break;
            default:
                break;
            }
            return;
        case 100:
            switch (keyCode) {
            case -6:
                // The left soft key opens a menu from the table address in global 3 or global 4,
                // by play mode.
                if (vars[44] == 1) {
                    loadTable(getVar(3), 0);
                    break;
                }
                if (vars[44] == 0) {
                    loadTable(getVar(4), 0);
                }
                break;
            default:
                break;
            }
            // Starts key repeat for run and applies the key once now.
            keyDown = true;
            keyHeld = 0;
            lastKey = keyCode;
            handleMove(keyCode);
            return;
        case 150:
            // Dialog advance: at the end of the text it closes and hides emote and portrait;
            // otherwise the next paint parses the next page.
            if (keyCode != -6 && keyCode != Canvas.KEY_NUM5 && keyCode != -5 && keyCode != -7) {
                break;
            }
            if (vars[4] >= vars[6]) {
                vars[34] = -1;
                vars[5] = -1;
                popScreen();
                return;
            }
            needsTextLoad = true;
            return;
        case 155:
            if (keyCode != -6 && keyCode != Canvas.KEY_NUM5 && keyCode != -5) {
                break;
            }
            if (vars[31] >= vars[33]) {
                vars[32] = -1;
                popScreen();
                return;
            }
            needsSmallTextLoad = true;
            return;
        case 175:
            // Elevator buttons sit in two columns: floor f at column f % 2 and row f / 2, floors
            // 0..6. Left and right step by 1, up and down by 2; select starts the ride and locks
            // input until it ends.
            switch (keyCode) {
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                if (phase == 0) {
                    phase++;
                }
                vars[41] = 1;
                break;
            case -4:
            case Canvas.KEY_NUM6:
                if (vars[36] < 6) {
                    vars[36]++;
                    return;
                }
                break;
            case -3:
            case Canvas.KEY_NUM4:
                if (vars[36] > 0) {
                    vars[36]--;
                    return;
                }
                break;
            case -2:
            case Canvas.KEY_NUM8:
                if (vars[36] < 5) {
                    vars[36] += 2;
                    return;
                }
                break;
            case -1:
            case Canvas.KEY_NUM2:
                if (vars[36] >= 2) {
                    vars[36] -= 2;
                    return;
                }
                break;
            default:
                break;
            }
            break;
        case 180:
            // Scroll keys page through the text; the right soft key closes it.
            scrollText(keyCode);
            if (keyCode == -7) {
                screen = menuReturn;
                messageChars = null;
                scrollRow = 0;
                popScreen();
                return;
            }
            break;
        case 195:
            switch (keyCode) {
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                // Select runs the row's handler with flags 1. update runs the script on this
                // screen, so the handler starts on the next frame and its return ends that pass.
                callScript(menuRows[menuCursor][4], 0, pc, 1);
                break;
            case -2:
            case Canvas.KEY_NUM8:
                if (menuCursor < vars[29] - 1) {
                    menuCursor++;
                    break;
                }
                menuCursor = vars[29] - 1;
                break;
            case -1:
            case Canvas.KEY_NUM2:
                if (menuCursor > 0) {
                    menuCursor--;
                    break;
                }
                menuCursor = 0;
                break;
            default:
                break;
            }
            return;
        case 250:
            if (keyCode != -6 && keyCode != -5) {
                break;
            }
            // The first press skips the rival reveal to phase 18; once past 18 a press closes the
            // results.
            if (phase < 18 && phase > 8) {
                phase = 18;
                return;
            }
            if (phase > 18) {
                popScreen();
                return;
            }
            break;
        case 300:
            // Any key returns to the title and resets the interpreter registers; code and data
            // keep their contents.
            screen = 14;
            pc = 0;
            sp = 0;
            frameBase = 0;
            frameTop = 0;
            return;
        case 350:
            if (keyCode != -6 && keyCode != -5) {
                break;
            }
            quit();
            return;
        default:
            break;
        }
    }

    /**
     * Releasing any key stops repeat and firing, whichever key was down.
     */
    public final void keyReleased(int keyCode) {
        firing = false;
        keyDown = false;
        keyHeld = 0;
        lastKey = 0;
    }

    /**
     * Left and right move the title cursor, wrapping at both ends.
     */
    public final void moveSelector(int keyCode) {
        switch (keyCode) {
        case -4:
        case Canvas.KEY_NUM6:
            if (selectorCursor < selectorCount - 1) {
                selectorCursor++;
                return;
            }
            selectorCursor = 0;
            break;
        case -3:
        case Canvas.KEY_NUM4:
            if (selectorCursor > 0) {
                selectorCursor--;
                return;
            }
            selectorCursor = selectorCount - 1;
            return;
        default:
            break;
        }
    }

    /**
     * Moves the page within 0..scrollMax-1.
     */
    public final void scrollText(int keyCode) {
        switch (keyCode) {
        case -2:
        case Canvas.KEY_NUM8:
            if (scrollRow < scrollMax - 1) {
                scrollRow++;
                return;
            }
            scrollRow = scrollMax - 1;
            break;
        case -1:
        case Canvas.KEY_NUM2:
            if (scrollRow > 0) {
                scrollRow--;
                return;
            }
            scrollRow = 0;
            return;
        default:
            break;
        }
    }

    /**
     * Applies one key to the player on screen 100, both for a press and for each repeat from run.
     * Moves test the target cell with tileAt and happen only when it is open.
     */
    public final void handleMove(int keyCode) {
        // Any key but 5 clears the firing frame.
        if (keyCode != Canvas.KEY_NUM5) {
            firing = false;
        }
        switch (keyCode) {
        case -5:
        case Canvas.KEY_NUM5:
            // Mode 1: select runs the handler of the actor chosen by the up key, if there is one.
            if (vars[44] == 1) {
                if (vars[16] != -1) {
                    callScript(actors[vars[16]][9], 0, pc, 1);
                    return;
                }
                break;
            }
            if (vars[44] == 0) {
                // Mode 0: a shot costs 5 energy and needs more than 5 left. Each behaviour-2 actor
                // in the crosshair within 400 units is hit when a roll under 100 is below
                // hitChances; vars[42] counts shots and vars[45] hits.
                if (vars[38] - 5 > 0) {
                    vars[38] -= 5;
                    vars[42]++;
                    for (int i = 0; i < actors.length; i++) {
                        if (actors[i][2] == 1 && actors[i][3] == 2 && actors[i][8] == 1 && actors[i][7] <= 400
                                && Math.abs(rng.nextInt() % 100) < hitChances[vars[24]]) {
                            // Hit points are the low byte of slot 6; the subtraction further down
                            // is reached only when they exceed the damage, so it never borrows
                            // from the kind above.
                            int hitPoints = (actors[i][6] & 0xff) - shotDamages[vars[20]];
                            actors[i][10] = 1;
                            actors[i][13] = 1;
                            vars[45]++;
                            // A kill of kind 1 removes the actor and runs its handler; other kinds
                            // start dying. Either way the method returns, so one shot kills at
                            // most one actor.
                            if (hitPoints <= 0) {
                                if (((actors[i][6] >> 8) & 0xffff) == 1) {
                                    actors[i][2] = 0;
                                    callScript(actors[i][9], 0, pc, 1);
                                    return;
                                }
                                actors[i][2] = 2;
                                return;
                            }
                            actors[i][6] -= shotDamages[vars[20]];
                        }
                    }
                    // While the key is held, firing flips on each repeat so the gun flashes every
                    // other frame; a fresh press always fires, with a three-frame muzzle flash.
                    if (keyHeld > 0) {
                        firing = !firing;
                    } else {
                        firing = true;
                    }
                    if (firing) {
                        flashFrames = 2;
                        return;
                    }
                    break;
                }
                return;
            }
            break;
        case -4:
            // The right arrow subtracts vars[10] degrees in the << 10 form and the left arrow adds
            // them, wrapping into 0..360.
            vars[7] -= vars[10] << 10;
            if (vars[7] < 0) {
                vars[7] += 360 << 10;
                return;
            }
            break;
        case -3:
            vars[7] += vars[10] << 10;
            if (vars[7] >= 360 << 10) {
                vars[7] -= 360 << 10;
                return;
            }
            break;
        case -2:
        case Canvas.KEY_NUM8: {
            // Down steps back by vars[11] along the view angle; x follows the cosine and y the
            // negated sine.
            int x = vars[8] - ((vars[11] * cosTable[angleIndex(vars[7])]) >> 10);
            int y = vars[9] + ((vars[11] * sinTable[angleIndex(vars[7])]) >> 10);
            if (isZero(tileAt(x, y, vars[7]))) {
                vars[8] = x;
                vars[9] = y;
                return;
            }
            break;
        }
        case -1:
        case Canvas.KEY_NUM2: {
            if (actors != null) {
                for (int i = 0; i < actors.length; i++) {
                    // Up first looks for a behaviour-1 actor in the crosshair within 88 units and
                    // selects it instead of moving; vars[16] is -1 when there is none. The move
                    // probes 24 units beyond the step, which keeps the player off walls.
                    if (actors[i][2] == 1 && actors[i][3] == 1 && actors[i][8] == 1 && actors[i][7] <= 88) {
                        vars[16] = i;
                        return;
                    }
                }
            }
            vars[16] = -1;
            int x = vars[8] + ((vars[11] * cosTable[angleIndex(vars[7])]) >> 10);
            int y = vars[9] - ((vars[11] * sinTable[angleIndex(vars[7])]) >> 10);
            if (isZero(tileAt(vars[8] + (((vars[11] + 24) * cosTable[angleIndex(vars[7])]) >> 10),
                    vars[9] - (((vars[11] + 24) * sinTable[angleIndex(vars[7])]) >> 10), vars[7]))) {
                vars[8] = x;
                vars[9] = y;
                return;
            }
            break;
        }
        case Canvas.KEY_NUM0:
            return;
        case Canvas.KEY_NUM1:
            return;
        case Canvas.KEY_NUM3:
            return;
        case Canvas.KEY_NUM4: {
            // Keys 4 and 6 strafe along the perpendicular of the view.
            int x = vars[8] - ((vars[11] * sinTable[angleIndex(vars[7])]) >> 10);
            int y = vars[9] - ((vars[11] * cosTable[angleIndex(vars[7])]) >> 10);
            if (isZero(tileAt(x, y, vars[7]))) {
                vars[8] = x;
                vars[9] = y;
                return;
            }
            break;
        }
        case Canvas.KEY_NUM6: {
            int x = vars[8] + ((vars[11] * sinTable[angleIndex(vars[7])]) >> 10);
            int y = vars[9] + ((vars[11] * cosTable[angleIndex(vars[7])]) >> 10);
            if (isZero(tileAt(x, y, vars[7]))) {
                vars[8] = x;
                vars[9] = y;
                return;
            }
            break;
        }
        case Canvas.KEY_NUM7:
            // Keys 7 and 9 toggle reverse in mode 0; in mode 1 they change the column stride
            // vars[12] within 1..10.
            if (vars[44] == 0) {
                reverse = !reverse;
                return;
            }
            if (vars[12] < 10) {
                vars[12]++;
                return;
            }
            break;
        case Canvas.KEY_NUM9:
            if (vars[44] == 0) {
                reverse = !reverse;
                return;
            }
            if (vars[12] > 1) {
                vars[12]--;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Little-endian 16-bit value: two reads in order, low byte first.
     */
    private final short readShort(InputStream stream) throws IOException {
        return (short) ((stream.read() & 255) | ((stream.read() << 8) & 65280));
    }

    /**
     * Reads resource /s: a 16-bit code length and that many bytes, then a 16-bit data length and
     * that many 16-bit little-endian cells. A zero length leaves the array as it was, and any
     * failure is ignored.
     */
    public final void loadScript() {
        try {
            InputStream input = getClass().getResourceAsStream("/s");
            int len;
            if ((len = readShort(input) & 0xffff) > 0) {
                code = new byte[len];
                for (int i = 0; i < len; i++) {
                    code[i] = (byte) input.read();
                }
            }
            if ((len = readShort(input) & 0xffff) > 0) {
                data = new char[len];
                for (int i = 0; i < len; i++) {
                    data[i] = (char) readShort(input);
                }
            }
            input.close();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Paints at once with repaint and serviceRepaints so the bar shows while the loop thread is
     * busy loading; outside loading it does nothing.
     */
    public final void setProgress(int p) {
        if (loading) {
            progress = p;
            repaint();
            serviceRepaints();
        }
    }

    /**
     * One 2x2 dot per 2 percent, gaining a little green and blue every 10 percent.
     */
    public final void drawLoading() {
        canvasGraphics.setColor(0);
        canvasGraphics.fillRect(0, 0, 176, 208);
        canvasGraphics.setColor(0xffffff);
        canvasGraphics.drawRoundRect(38, 102, 104, 4, 5, 5);
        for (int i = 0; i <= progress; i += 2) {
            canvasGraphics.setColor(0xff4040 + 0x1010 * (i / 10));
            canvasGraphics.fillRect(40 + i, 104, 2, 2);
        }
        canvasGraphics.setColor(0xffffff);
        canvasGraphics.drawString("读取中..", (176 - fontHeight * 4) >> 1, 110, 0);
    }

    /**
     * Per-frame logic: screen 10 loads everything once and moves to the intro, and screens 100 and
     * 195 run the script until it yields.
     */
    public final void update() {
        switch (screen) {
        case 10:
            loadImages();
            screen = 12;
            return;
        case 100:
        case 195:
            runScript();
            break;
        default:
            break;
        }
    }

    /**
     * Reads all images in a fixed order from one resource, each through readImage; two results are
     * read and dropped so the rest stay in step. Then it loads the tile, map and sprite data and
     * the script, reporting progress.
     */
    public final void loadImages() {
        try {
            InputStream input = "a".getClass().getResourceAsStream("/p");
            loading = true;
            setProgress(0);
            menuItemsImage = readImage(input);
            setProgress(40);
            titleSceneImage = readImage(input);
            titleFlashImage = readImage(input);
            readImage(input);
            titleFigureImage = readImage(input);
            titleFigureBlinkImage = readImage(input);
            horizonImage = readImage(input);
            titleTextImage = readImage(input);
            setProgress(60);
            leftArrowImage = readImage(input);
            rightArrowImage = readImage(input);
            titleNameImage = readImage(input);
            titleGlowImage = readImage(input);
            statusPanelImage = readImage(input);
            bottomPanelImage = readImage(input);
            dialogBoxImage = readImage(input);
            menuBoxImage = readImage(input);
            titleEyeImage = readImage(input);
            for (int i = 0; i < portraitImages.length; i++) {
                portraitImages[i] = readImage(input);
            }
            setProgress(80);
            pointerImage = readImage(input);
            moreArrowImage = readImage(input);
            choiceImage = readImage(input);
            emoteStripImage = readImage(input);
            floorMarkerImage = readImage(input);
            elevatorLeftImage = readImage(input);
            elevatorPanelImage = readImage(input);
            doorRightImage = readImage(input);
            doorLeftImage = readImage(input);
            floorStripImage = readImage(input);
            sidePanelLeftImage = readImage(input);
            sidePanelRightImage = readImage(input);
            bottomFrameImage = readImage(input);
            for (int i = 0; i < hudIconImages.length; i++) {
                hudIconImages[i] = readImage(input);
            }
            gunImage = readImage(input);
            readImage(input);
            gunFireImage = readImage(input);
            hudTopImage = readImage(input);
            hudBottomImage = readImage(input);
            timerImage = readImage(input);
            dropImage = readImage(input);
            for (int i = 0; i < sceneImages.length; i++) {
                sceneImages[i] = readImage(input);
            }
            for (int i = 0; i < sceneFigureImages.length; i++) {
                sceneFigureImages[i] = readImage(input);
            }
            for (int i = 0; i < shotImages.length; i++) {
                shotImages[i] = readImage(input);
            }
            borderImage = readImage(input);
            crosshairImage = readImage(input);
            resultsImage = readImage(input);
            endImage = readImage(input);
            input.close();
            // Tile and sprite sheets carry no length; their sizes come from tileGroups and
            // spriteGroups.
            tileSheet = new byte[1152 * tileCount];
            input = getClass().getResourceAsStream("/w");
            for (int i = 0; i < tileSheet.length; i++) {
                tileSheet[i] = (byte) input.read();
            }
            input.close();
            input = getClass().getResourceAsStream("/m");
            // The map resource starts with a little-endian 16-bit length.
            mapData = new byte[(input.read() & 0xff) + ((input.read() << 8) & 0xff00)];
            for (int i = 0; i < mapData.length; i++) {
                mapData[i] = (byte) input.read();
            }
            input.close();
            spriteSheet = new byte[1152 * spriteCount];
            input = getClass().getResourceAsStream("/sp");
            for (int i = 0; i < spriteSheet.length; i++) {
                spriteSheet[i] = (byte) input.read();
            }
            input.close();
            loadScript();
            setProgress(100);
            loading = false;
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Loads stage into tileMap and decodes its wall tiles. mapData starts with 16-bit offsets:
     * stage n from 2 up reads its offset at bytes 2(n-2) and 2(n-2)+1 and its record starts at 60
     * + offset, while stage 1 starts at byte 60. A record holds width, height, tile count, the
     * tile ids plus one, then width*height cells row by row.
     */
    public final void setStage(int stage) {
        try {
            // Outside a continued game the trigger memory is cleared.
            if (vars[48] != 1) {
                hasTarget = false;
            }
            short stageOffset = 0;
            int index = -1;
            if (stage > 1) {
                // After the two reads index is 2(n-2)+1, and the next line cancels the stage term,
                // leaving index at 59 + offset.
                index = -1 + ((stage - 2) * 2);
                stageOffset = (short) ((mapData[++index] & 0xff) + ((mapData[++index] << 8) & 0xff00));
            }
            index += stageOffset + (60 - ((stage - 2) * 2 + 2));
            mapWidth = mapData[++index];
            mapHeight = mapData[++index];
            tileMap = new int[mapHeight][mapWidth];
            byte count;
            int[] tileIds = new int[count = mapData[++index]];
            for (int i = 0; i < count; i++) {
                tileIds[i] = (byte) (mapData[++index] - 1);
                // tileIndexMap lets drawWorld find a cell's slot from its id.
                tileIndexMap[tileIds[i]] = (byte) i;
            }
            for (int y = 0; y < mapHeight; y++) {
                for (int x = 0; x < mapWidth; x++) {
                    tileMap[y][x] = mapData[++index];
                }
            }
            setProgress(70);
            // Walls use transparent false, so nibble 0 takes its palette colour; shade 1 is the
            // darkened copy.
            for (int i = 0; i < count; i++) {
                decodeSpriteMasked(tileSheet, tileIds[i] * 1152, tileShades[i], tileGroups[tileIds[i]] - 1, 48, 48,
                        false);
            }
            setProgress(100);
        } catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Reads a 16-bit little-endian length and that many bytes and decodes them. The length is cast
     * to short, so images must be under 32768 bytes; any failure prints and returns null.
     */
    public final Image readImage(InputStream input) {
        try {
            byte[] buf = new byte[(short) ((input.read() & 255) + ((input.read() << 8) & 65280))];
            for (int i = 0; i < buf.length; i++) {
                buf[i] = (byte) input.read();
            }
            return Image.createImage(buf, 0, buf.length);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        return null;
    }

    /**
     * menuItemsImage is a strip of 13-pixel items: the clip shows one and the image is shifted by
     * the selected value. The arrows blink two ticks on, two off.
     */
    public final void drawSelector(int[] values) {
        selectorCount = values.length;
        canvasGraphics.setClip(56, 173, 67, 13);
        canvasGraphics.drawImage(menuItemsImage, 56, 173 - values[selectorCursor] * 13, 0);
        canvasGraphics.setClip(0, 0, 176, 208);
        if (tick % 4 < 2) {
            canvasGraphics.drawImage(leftArrowImage, 40, 176, 0);
            canvasGraphics.drawImage(rightArrowImage, 131, 176, 0);
        }
    }

    /**
     * Draws the current screen and advances its animation; many cases also change screen, phase or
     * vars, so painting drives part of the game state.
     */
    public final void paintScreen() {
        // Records the painted screen for keyPressed; -1 is kept as a marker.
        if (menuReturn != -1) {
            menuReturn = screen;
        }
        switch (screen) {
        case 10:
            canvasGraphics.setFont(font);
            return;
        case 12:
            drawIntro();
            return;
        case 13:
            canvasGraphics.setColor(0x000000);
            canvasGraphics.fillRect(0, 0, 176, 208);
            canvasGraphics.drawImage(horizonImage, 0, 102, 0);
            canvasGraphics.setColor(0xffffff);
            // Typewriter text: each line reveals one character every two ticks, then the next line
            // starts; after tick 100 the title screen follows.
            if (tick < 18) {
                canvasGraphics.drawChars("我站在远方，看你。".toCharArray(), 0, tick >> 1, 18, 30, 0);
                return;
            }
            if (tick < 40) {
                canvasGraphics.drawString("我站在远方，看你。", 18, 30, 0);
                canvasGraphics.drawChars("你就象一朵盛开的玫瑰，".toCharArray(), 0, (tick - 18) >> 1, 18, 48, 0);
                return;
            }
            if (tick < 50) {
                canvasGraphics.drawString("我站在远方，看你。", 18, 30, 0);
                canvasGraphics.drawString("你就象一朵盛开的玫瑰，", 18, 48, 0);
                canvasGraphics.drawChars("不停旋转。".toCharArray(), 0, (tick - 40) >> 1, 18, 66, 0);
                return;
            }
            if (tick < 70) {
                canvasGraphics.drawString("我站在远方，看你。", 18, 30, 0);
                canvasGraphics.drawString("你就象一朵盛开的玫瑰，", 18, 48, 0);
                canvasGraphics.drawString("不停旋转。", 18, 66, 0);
                canvasGraphics.drawChars("2062.11.18".toCharArray(), 0, (tick - 50) >> 1, 18, 84, 0);
                return;
            }
            if (tick < 100) {
                canvasGraphics.drawString("我站在远方，看你。", 18, 30, 0);
                canvasGraphics.drawString("你就象一朵盛开的玫瑰，", 18, 48, 0);
                canvasGraphics.drawString("不停旋转。", 18, 66, 0);
                canvasGraphics.drawString("2062.11.18", 18, 84, 0);
                return;
            }
            tick = 0;
            screen++;
            return;
        case 14:
            canvasGraphics.setColor(0x000000);
            canvasGraphics.fillRect(0, 0, 176, 208);
            canvasGraphics.drawImage(horizonImage, 0, 102, 0);
            // Title timeline by tick: the scene slides up 10 pixels a tick, flashes, the name and
            // text slide in, then the selector and a red line; from tick 58 on it stays static
            // with a pulsing line.
            if (tick <= 17) {
                canvasGraphics.drawImage(titleSceneImage, 0, 208 - tick * 10, 0);
                return;
            }
            if (tick <= 20) {
                canvasGraphics.drawImage(titleSceneImage, 0, 38, 0);
                return;
            }
            if (tick <= 22) {
                canvasGraphics.drawImage(titleSceneImage, 0, 38, 0);
                canvasGraphics.drawImage(titleFlashImage, 12, 16, 0);
                canvasGraphics.drawImage(titleGlowImage, 17, 20, 0);
                return;
            }
            if (tick <= 24) {
                canvasGraphics.drawImage(titleSceneImage, 0, 38, 0);
                return;
            }
            if (tick <= 26) {
                canvasGraphics.drawImage(titleSceneImage, 0, 38, 0);
                canvasGraphics.drawImage(titleFlashImage, 12, 16, 0);
                canvasGraphics.drawImage(titleGlowImage, 17, 20, 0);
                return;
            }
            if (tick <= 28) {
                canvasGraphics.drawImage(titleSceneImage, 0, 38, 0);
                canvasGraphics.drawImage(titleGlowImage, 17, 20, 0);
                canvasGraphics.drawImage(titleFlashImage, 12, 16, 0);
                return;
            }
            if (tick <= 38) {
                canvasGraphics.drawImage(titleSceneImage, 0, 38, 0);
                canvasGraphics.drawImage(titleGlowImage, 17, 20, 0);
                canvasGraphics.drawImage(titleFlashImage, 12, 16, 0);
                if (tick > 30 && tick % 2 == 0) {
                    canvasGraphics.drawImage(titleFigureBlinkImage, 130, 0, 0);
                } else {
                    canvasGraphics.drawImage(titleFigureImage, 130, 0, 0);
                    canvasGraphics.drawImage(titleEyeImage, 133, 25, 0);
                }
                canvasGraphics.drawImage(titleNameImage, 176 - 15 * (tick - 28), 38, 0);
                return;
            }
            if (tick <= 43) {
                canvasGraphics.drawImage(titleSceneImage, 0, 38, 0);
                canvasGraphics.drawImage(titleGlowImage, 17, 20, 0);
                canvasGraphics.drawImage(titleFlashImage, 12, 16, 0);
                canvasGraphics.drawImage(titleFigureImage, 130, 0, 0);
                canvasGraphics.drawImage(titleEyeImage, 133, 25, 0);
                canvasGraphics.drawImage(titleNameImage, 26, 38, 0);
                canvasGraphics.drawImage(titleTextImage, 176 - (tick - 38) * 17, 48, 0);
                return;
            }
            if (tick <= 48) {
                canvasGraphics.drawImage(titleSceneImage, 0, 38, 0);
                canvasGraphics.drawImage(titleGlowImage, 17, 20, 0);
                canvasGraphics.drawImage(titleFlashImage, 12, 16, 0);
                canvasGraphics.drawImage(titleFigureImage, 130, 0, 0);
                canvasGraphics.drawImage(titleEyeImage, 133, 25, 0);
                canvasGraphics.drawImage(titleNameImage, 26, 38, 0);
                canvasGraphics.drawImage(titleTextImage, 90, 48, 0);
                canvasGraphics.setClip(56, 208 - (tick - 43) * 7, 67, 13);
                canvasGraphics.drawImage(menuItemsImage, 56, 208 - (tick - 43) * 7, 0);
                canvasGraphics.setClip(0, 0, 176, 208);
                canvasGraphics.drawImage(leftArrowImage, -5 + (tick - 43) * 9, 176, 0);
                canvasGraphics.drawImage(rightArrowImage, 176 - (tick - 43) * 9, 176, 0);
                return;
            }
            if (tick <= 53) {
                canvasGraphics.drawImage(titleSceneImage, 0, 38, 0);
                canvasGraphics.drawImage(titleGlowImage, 17, 20, 0);
                canvasGraphics.drawImage(titleFlashImage, 12, 16, 0);
                canvasGraphics.drawImage(titleFigureImage, 130, 0, 0);
                canvasGraphics.drawImage(titleEyeImage, 133, 25, 0);
                canvasGraphics.drawImage(titleNameImage, 26, 38, 0);
                canvasGraphics.drawImage(titleTextImage, 90, 48, 0);
                drawSelector(selectorValues);
                canvasGraphics.setColor(0xff0000);
                canvasGraphics.drawLine(176 - (tick - 48) * 16, 125, 256 - (tick - 48) * 16, 125);
                return;
            }
            if (tick <= 57) {
                canvasGraphics.drawImage(titleSceneImage, 0, 38, 0);
                canvasGraphics.drawImage(titleGlowImage, 17, 20, 0);
                canvasGraphics.drawImage(titleFlashImage, 12, 16, 0);
                canvasGraphics.drawImage(titleFigureImage, 130, 0, 0);
                canvasGraphics.drawImage(titleEyeImage, 133, 25, 0);
                canvasGraphics.drawImage(titleNameImage, 26, 38, 0);
                canvasGraphics.drawImage(titleTextImage, 90, 48, 0);
                drawSelector(selectorValues);
                canvasGraphics.setColor(0xff0000);
                canvasGraphics.drawLine(94, 125, 176 - (tick - 53) * 18, 125);
                return;
            }
            canvasGraphics.drawImage(titleSceneImage, 0, 38, 0);
            canvasGraphics.drawImage(titleGlowImage, 17, 20, 0);
            canvasGraphics.drawImage(titleFlashImage, 12, 16, 0);
            canvasGraphics.drawImage(titleFigureImage, 130, 0, 0);
            canvasGraphics.drawImage(titleEyeImage, 133, 25, 0);
            canvasGraphics.drawImage(titleNameImage, 26, 38, 0);
            canvasGraphics.drawImage(titleTextImage, 90, 48, 0);
            drawSelector(selectorValues);
            canvasGraphics.setColor(0xff0000 - 0x100000 * (tick % 10));
            canvasGraphics.drawLine(94, 125, 102, 125);
            return;
        case 80:
            // Entry into play after choosing continue.
            vars[16] = -1;
            screen = 100;
            tick = 0;
            return;
        case 90:
            drawBackground(canvasGraphics);
            canvasGraphics.drawImage(horizonImage, 0, 102, 0);
            canvasGraphics.setColor(0xffffff);
            // Text scrolls up 2 pixels a frame in rows of 12 characters, 13 pixels apart.
            for (int y = 0; y < messageChars.length / 12 + 1; y++) {
                for (int x = 0; x < 12; x++) {
                    if (y * 12 + x < messageChars.length) {
                        canvasGraphics.drawChar(messageChars[y * 12 + x], x * 13 + 10, y * 13 + 208 - phase * 2, 0);
                    }
                }
            }
            phase++;
            // Ends once every row plus 16 more row heights have passed: 30 characters give (2 +
            // 16) * 13 / 2 = 117 frames.
            if (phase > (messageChars.length / 12 + 16) * 13 / 2) {
                if (menuReturn == -1) {
                    screen = 100;
                    menuReturn = 90;
                } else {
                    popScreen();
                }
            }
            // The top border is the bottom image rotated 180 degrees through DirectGraphics.
            directGfx.drawImage(borderImage, 0, 0, 0, 180);
            canvasGraphics.drawImage(borderImage, 0, 179, 0);
            return;
        case 100:
            if (menuReturn == 90) {
                return;
            }
            drawWorld();
            // An overlay effect in vars[40] replaces the HUD.
            if (vars[40] != 0) {
                drawFlash();
                return;
            }
            drawHud();
            return;
        case 150:
            // Dialog opening: the box slides in 32 pixels a frame for five frames, then a white
            // bar grows for three, and phase -1 marks the page as shown. The world behind is drawn
            // at stride 9 and the stride is set back to 1 afterwards.
            if (phase >= 0 && phase < 5) {
                if (vars[40] != 0) {
                    drawFlash();
                } else {
                    vars[12] = 9;
                    drawWorld();
                    vars[12] = 1;
                }
                if (vars[40] == 0) {
                    drawHud();
                }
                canvasGraphics.drawImage(dialogBoxImage, -163 + phase * 32, 71, 0);
                phase++;
                return;
            }
            if (phase >= 5 && phase < 8) {
                if (vars[40] != 0) {
                    drawFlash();
                } else {
                    vars[12] = 9;
                    drawWorld();
                    vars[12] = 1;
                }
                if (vars[40] == 0) {
                    drawHud();
                }
                canvasGraphics.drawImage(dialogBoxImage, 4, 71, 0);
                canvasGraphics.setColor(0xffffff);
                canvasGraphics.fillRect(5 + (28 - (phase - 5) * 14) / 2, 72, (phase - 5) * 14, 28);
                phase++;
                return;
            }
            phase = -1;
            if (vars[40] != 0) {
                drawFlash();
            } else {
                vars[12] = 9;
                drawWorld();
                vars[12] = 1;
                drawHud();
            }
            canvasGraphics.drawImage(dialogBoxImage, 4, 71, 0);
            if (needsTextLoad) {
                // Parses one page from the text at vars[3] + vars[4] into 3 rows of 9 cells.
                // Codes: # sets the emote to the next letter minus 'a'; $ ends the page; % sets
                // the portrait, with 'z' hiding it; * starts colour 0 white, 1 red or 2 green;
                // backslash takes the next character as is; ^ writes global 1 as digits. Codes
                // that use no cell undo the column step with x--.
                int n = 0;
                for (int i = 0; i < colorMarks.length; i++) {
                    colorMarks[i][0] = -1;
                }
                for (int y = 0; y < textLines.length; y++) {
                    for (int x = 0; x < textLines[y].length; x++) {
                        textLines[y][x] = ' ';
                    }
                }
                for (int y = 0; y < 3; y++) {
                    for (int x = 0; x < 9; x++) {
                        char l = data[vars[3] + vars[4]];
                        vars[4]++;
                        switch (l) {
                        case '#':
                            vars[34] = data[vars[3] + vars[4]] - 97;
                            vars[4]++;
                            x--;
                            break;
                        case '$':
                            // Setting x to 10 and y to 4 ends both loops.
                            x = 10;
                            y = 4;
                            vars[34] = -1;
                            break;
                        case '%':
                            vars[5] = data[vars[3] + vars[4]] - 97;
                            if (vars[5] == 25) {
                                vars[5] = -1;
                            }
                            vars[4]++;
                            x--;
                            break;
                        case '*':
                            colorMarks[n][0] = y;
                            colorMarks[n][1] = x;
                            colorMarks[n][2] = data[vars[3] + vars[4]] - 48;
                            switch (colorMarks[n][2]) {
                            case 0:
                                colorMarks[n][2] = 0xffffff;
                                break;
                            case 1:
                                colorMarks[n][2] = 0xff0000;
                                break;
                            case 2:
                                colorMarks[n][2] = 0x00ff00;
                                break;
                            default:
                                colorMarks[n][2] = 0xffffff;
                                break;
                            }
                            n++;
                            vars[4]++;
                            x--;
                            break;
                        case '\\':
                            textLines[y][x] = data[vars[3] + vars[4]];
                            vars[4]++;
                            break;
                        case '^': {
                            // Digits that run past column 9 wrap onto the next row.
                            char[] charBuf = toChars(getVar(1));
                            for (int i = 0; i < charBuf.length; i++) {
                                if (x < 9) {
                                    textLines[y][x] = charBuf[i];
                                    x++;
                                } else {
                                    x = 0;
                                    y++;
                                    textLines[y][0] = charBuf[i];
                                    x++;
                                }
                            }
                            x--;
                            break;
                        }
                        default:
                            textLines[y][x] = l;
                            break;
                        }
                        // Stops at the end of the text, leaving the rest of the page blank.
                        if (vars[4] >= vars[6]) {
                            x = 10;
                            y = 4;
                        }
                    }
                }
                needsTextLoad = false;
            }
            canvasGraphics.setColor(0xffffff);
            for (int y = 0; y < 3; y++) {
                for (int x = 0; x < textLines[y].length; x++) {
                    // A colour mark changes the colour from its cell on, and the colour stays for
                    // later cells.
                    for (int i = 0; i < colorMarks.length; i++) {
                        if (y == colorMarks[i][0] && x == colorMarks[i][1]) {
                            canvasGraphics.setColor(colorMarks[i][2]);
                        }
                    }
                    canvasGraphics.drawChar(textLines[y][x], 39 + x * 12, 82 + y * 18, 0);
                }
            }
            if (tick % 2 == 0) {
                canvasGraphics.drawImage(moreArrowImage, 156, 126, 0);
            } else {
                canvasGraphics.drawImage(moreArrowImage, 156, 128, 0);
            }
            if (vars[5] != -1) {
                canvasGraphics.drawImage(portraitImages[vars[5]], 5, 72, 0);
            }
            if (vars[34] != -1) {
                // The emote bobs with tick % 5; the clip shows one 17-pixel row of the strip.
                canvasGraphics.setClip(24, 65 + tick % 5, 16, 17);
                canvasGraphics.drawImage(emoteStripImage, 24, 65 + tick % 5 - vars[34] * 17, 0);
                canvasGraphics.setClip(0, 0, 176, 208);
                return;
            }
            break;
        case 155:
            if (vars[40] != 0) {
                drawFlash();
            } else {
                drawHud();
            }
            // Same parser for two rows, without the portrait, literal and number codes.
            if (needsSmallTextLoad) {
                int n = 0;
                for (int i = 0; i < colorMarks.length; i++) {
                    colorMarks[i][0] = -1;
                }
                for (int y = 0; y < smallTextLines.length; y++) {
                    for (int x = 0; x < smallTextLines[y].length; x++) {
                        smallTextLines[y][x] = ' ';
                    }
                }
                for (int y = 0; y < 2; y++) {
                    for (int x = 0; x < 9; x++) {
                        char l = data[vars[30] + vars[31]];
                        vars[31]++;
                        switch (l) {
                        case '#':
                            vars[32] = data[vars[30] + vars[31]] - 97;
                            vars[31]++;
                            x--;
                            break;
                        case '$':
                            x = 10;
                            y = 4;
                            break;
                        case '*':
                            colorMarks[n][0] = y;
                            colorMarks[n][1] = x;
                            colorMarks[n][2] = data[vars[30] + vars[31]] - 48;
                            switch (colorMarks[n][2]) {
                            case 0:
                                colorMarks[n][2] = 0xffffff;
                                break;
                            case 1:
                                colorMarks[n][2] = 0xff0000;
                                break;
                            case 2:
                                colorMarks[n][2] = 0x00ff00;
                                break;
                            default:
                                colorMarks[n][2] = 0xffffff;
                                break;
                            }
                            n++;
                            vars[31]++;
                            x--;
                            break;
                        default:
                            smallTextLines[y][x] = l;
                            break;
                        }
                        if (vars[31] >= vars[33]) {
                            x = 10;
                            y = 4;
                        }
                    }
                }
                needsSmallTextLoad = false;
            }
            canvasGraphics.setColor(0xffffff);
            for (int y = 0; y < 2; y++) {
                for (int x = 0; x < smallTextLines[y].length; x++) {
                    for (int i = 0; i < colorMarks.length; i++) {
                        if (y == colorMarks[i][0] && x == colorMarks[i][1]) {
                            canvasGraphics.setColor(colorMarks[i][2]);
                        }
                    }
                    canvasGraphics.drawChar(smallTextLines[y][x], 42 + x * 12, 155 + y * 18, 0);
                }
            }
            if (vars[32] != -1) {
                canvasGraphics.setClip(24, 153 + tick % 5, 16, 17);
                canvasGraphics.drawImage(emoteStripImage, 24, 153 + tick % 5 - vars[32] * 17, 0);
                canvasGraphics.setClip(0, 0, 176, 208);
                return;
            }
            break;
        case 160:
            drawWorld();
            drawHud();
            // Scripted turn: turns by the step each frame, then restores the default step 15 and
            // returns to the previous screen.
            if (vars[13] > 0) {
                vars[13]--;
                vars[7] -= vars[10] << 10;
                if (vars[7] >= 360 << 10) {
                    vars[7] -= 360 << 10;
                    return;
                }
                if (vars[7] < 0) {
                    vars[7] += 360 << 10;
                    return;
                }
                break;
            }
            vars[10] = 15;
            popScreen();
            return;
        case 170:
            drawWorld();
            drawHud();
            // Scripted walk: steps by vars[11] each frame the same way the down key does, unless
            // blocked, then restores step 12 and returns.
            if (vars[13] > 0) {
                vars[13]--;
                int x = vars[8] - ((vars[11] * cosTable[angleIndex(vars[7])]) >> 10);
                int y = vars[9] + ((vars[11] * sinTable[angleIndex(vars[7])]) >> 10);
                if (isZero(tileAt(x, y, vars[7]))) {
                    vars[8] = x;
                    vars[9] = y;
                    return;
                }
                break;
            }
            vars[11] = 12;
            popScreen();
            return;
        case 175:
            // Elevator ride: phase 0 waits for select; then 3 frames per floor of travel with the
            // floor strip scrolling 6 pixels a frame, doors opening over 5 frames at 10 pixels
            // each, and 3 more frames before the ride ends. Floors 1 to 4 take 9 + 5 + 3 frames.
            if (phase == 0) {
                canvasGraphics.drawImage(floorStripImage, 16, 84 - vars[35] * 17, 0);
                canvasGraphics.drawImage(elevatorLeftImage, 0, 69, 0);
                canvasGraphics.drawImage(elevatorPanelImage, 138, 70, 0);
                canvasGraphics.drawImage(doorLeftImage, 38, 64, 0);
                canvasGraphics.drawImage(doorRightImage, 88, 64, 0);
                canvasGraphics.setColor(0xffa200);
                canvasGraphics.drawRect(145 + vars[35] % 2 * 13, 85 + (vars[35] >> 1) * 10, 7, 9);
            } else if (phase <= Math.abs(vars[35] - vars[36]) * 3) {
                if (vars[35] > vars[36]) {
                    canvasGraphics.drawImage(floorStripImage, 16, 84 - vars[35] * 17 + phase * 6, 0);
                    phase++;
                    canvasGraphics.drawImage(elevatorPanelImage, 138, 70, 0);
                    canvasGraphics.setColor(0xffa200);
                    canvasGraphics.drawRect(145 + (vars[35] - phase / 3) % 2 * 13,
                            85 + ((vars[35] - phase / 3) >> 1) * 10, 7, 9);
                } else {
                    canvasGraphics.drawImage(floorStripImage, 16, 84 - vars[35] * 17 - phase * 6, 0);
                    phase++;
                    canvasGraphics.drawImage(elevatorPanelImage, 138, 70, 0);
                    canvasGraphics.setColor(0xffa200);
                    canvasGraphics.drawRect(145 + (vars[35] + phase / 3) % 2 * 13,
                            85 + ((vars[35] + phase / 3) >> 1) * 10, 7, 9);
                }
                canvasGraphics.drawImage(doorLeftImage, 38, 64, 0);
                canvasGraphics.drawImage(doorRightImage, 88, 64, 0);
                canvasGraphics.drawImage(elevatorLeftImage, 0, 69, 0);
            } else if (phase <= Math.abs(vars[35] - vars[36]) * 3 + 5) {
                int n = phase - Math.abs(vars[35] - vars[36]) * 3;
                canvasGraphics.setColor(0x000000);
                canvasGraphics.fillRect(0, midY, 176, 208);
                canvasGraphics.drawImage(doorLeftImage, 38 - n * 10, 64, 0);
                canvasGraphics.drawImage(doorRightImage, 88 + n * 10, 64, 0);
                canvasGraphics.drawImage(floorStripImage, 16, 84 - vars[36] * 17, 0);
                canvasGraphics.drawImage(elevatorLeftImage, 0, 69, 0);
                canvasGraphics.drawImage(elevatorPanelImage, 138, 70, 0);
                canvasGraphics.setColor(0xffa200);
                canvasGraphics.drawRect(145 + vars[36] % 2 * 13, 85 + (vars[36] >> 1) * 10, 7, 9);
                phase++;
            } else if (phase < Math.abs(vars[35] - vars[36]) * 3 + 8) {
                canvasGraphics.setColor(0x000000);
                canvasGraphics.fillRect(0, midY, 176, 208);
                canvasGraphics.drawImage(floorStripImage, 16, 84 - vars[36] * 17, 0);
                canvasGraphics.drawImage(elevatorLeftImage, 0, 69, 0);
                canvasGraphics.drawImage(elevatorPanelImage, 138, 70, 0);
                canvasGraphics.setColor(0xffa200);
                canvasGraphics.drawRect(145 + vars[36] % 2 * 13, 85 + (vars[36] >> 1) * 10, 7, 9);
                phase++;
                // The target floor is pushed for the script before the previous screen comes back,
                // and input is unlocked.
                if (phase == Math.abs(vars[35] - vars[36]) * 3 + 8) {
                    push(vars[36]);
                    popScreen();
                    vars[41] = 0;
                }
            }
            canvasGraphics.drawImage(floorMarkerImage, 149 + vars[36] % 2 * 13, 88 + (vars[36] >> 1) * 10, 0);
            drawHud();
            return;
        case 180:
            drawBackground(canvasGraphics);
            // Text box over the full screen, with columns and lines derived from the font height.
            drawTextBox(vars[17], 4, 2, 0, 168, 168 / fontHeight, 200 / fontHeight, messageChars);
            return;
        case 190:
            vars[12] = 9;
            drawWorld();
            vars[12] = 1;
            drawHud();
            if (vars[13] > 0) {
                vars[13]--;
                // The shake alternates the offset each frame for vars[13] frames, then clears it.
                if (vars[13] % 2 == 0) {
                    shakeX = -2;
                    return;
                }
                shakeX = 2;
                return;
            }
            popScreen();
            shakeX = 0;
            return;
        case 195:
            drawHud();
            canvasGraphics.drawImage(menuBoxImage, 4, 71, 0);
            directGfx.drawImage(moreArrowImage, 156, 84, 0, 180);
            canvasGraphics.drawImage(moreArrowImage, 156, 126, 0);
            // Three rows fit; past row 2 the list scrolls so the selected row stays third.
            if (menuCursor > 2) {
                if (tick % 2 == 0) {
                    canvasGraphics.drawImage(pointerImage, 13, 118, 0);
                } else {
                    canvasGraphics.drawImage(pointerImage, 11, 118, 0);
                }
                canvasGraphics.setColor(flashColors[tick % flashColors.length]);
                canvasGraphics.fillRect(26, 116, 100, 18);
            } else {
                if (tick % 2 == 0) {
                    canvasGraphics.drawImage(pointerImage, 13, 82 + menuCursor * 18, 0);
                } else {
                    canvasGraphics.drawImage(pointerImage, 11, 82 + menuCursor * 18, 0);
                }
                canvasGraphics.setColor(flashColors[tick % flashColors.length]);
                canvasGraphics.fillRect(26, 82 + menuCursor * 18 - 2, 100, 18);
            }
            canvasGraphics.setColor(0xffffff);
            if (vars[29] > 3 && menuCursor >= 3) {
                for (int i = 0; i < 3; i++) {
                    if (menuCursor - 2 + i < vars[29]) {
                        canvasGraphics.drawChars(readString(menuRows[menuCursor - 2 + i][1]), 0,
                                readString(menuRows[menuCursor - 2 + i][1]).length, 28, 82 + i * 18, 0);
                        if (scoreMode && menuScores[menuCursor - 2 + i] != Short.MAX_VALUE) {
                            canvasGraphics.drawString(String.valueOf(menuScores[menuCursor - 2 + i]), 128,
                                    82 + i * 18, 0);
                        }
                    }
                }
                return;
            }
            for (int i = 0; i < 3; i++) {
                if (i < vars[29]) {
                    canvasGraphics.drawChars(readString(menuRows[i][1]), 0, readString(menuRows[i][1]).length, 28,
                            82 + i * 18, 0);
                    if (scoreMode && menuScores[i] != Short.MAX_VALUE) {
                        canvasGraphics.drawString(String.valueOf(menuScores[i]), 128, 82 + i * 18, 0);
                    }
                }
            }
            return;
        case 201:
            drawWorld();
            drawHud();
            // Fade-in: the square size falls with vars[1] and the screen pops at 0. Screen 202
            // below fades out by drawing 4 - vars[1].
            if (vars[1] > 0) {
                vars[1]--;
            } else {
                popScreen();
            }
            drawFade(vars[1]);
            return;
        case 202:
            if (vars[1] > 0) {
                vars[1]--;
            } else {
                popScreen();
            }
            drawFade(4 - vars[1]);
            return;
        case 250:
            vars[12] = 9;
            drawWorld();
            vars[12] = 1;
            drawHud();
            // Results: the panel slides in over 8 frames, rivals are ranked at phase 8, then one
            // more place appears every two frames until phase 18, after which all five stay.
            if (phase < 8) {
                canvasGraphics.drawImage(resultsImage, 176 - phase * 20, 71, 0);
                phase++;
                return;
            }
            if (phase == 8) {
                canvasGraphics.drawImage(resultsImage, 11, 71, 0);
                rankRivals();
                phase++;
                return;
            }
            if (phase < 18) {
                canvasGraphics.drawImage(resultsImage, 11, 71, 0);
                for (int i = 0; i < (phase - 8) >> 1; i++) {
                    canvasGraphics.drawImage(portraitImages[rivalPortraits[rankOrder[i]]], 11 + 31 * i, 71, 0);
                    drawNumber(vars[rivalScoreVars[rankOrder[i]]], 15 + 31 * i, 110, true);
                }
                for (int i = 0; i < (phase - 8) >> 1; i++) {
                    canvasGraphics.setClip(34 + 31 * i, 64 + tick % 5, 16, 17);
                    canvasGraphics.drawImage(emoteStripImage, 34 + 31 * i, 64 + tick % 5 - placeEmotes[i] * 17, 0);
                    canvasGraphics.setClip(0, 0, 176, 208);
                }
                phase++;
                return;
            }
            canvasGraphics.drawImage(resultsImage, 11, 71, 0);
            for (int i = 0; i < 5; i++) {
                canvasGraphics.drawImage(portraitImages[rivalPortraits[rankOrder[i]]], 11 + 31 * i, 71, 0);
                drawNumber(vars[rivalScoreVars[rankOrder[i]]], 15 + 31 * i, 110, true);
            }
            for (int i = 0; i < 5; i++) {
                canvasGraphics.setClip(34 + 31 * i, 64 + tick % 5, 16, 17);
                canvasGraphics.drawImage(emoteStripImage, 34 + 31 * i, 64 + tick % 5 - placeEmotes[i] * 17, 0);
                canvasGraphics.setClip(0, 0, 176, 208);
            }
            phase++;
            return;
        case 300:
            drawBackground(canvasGraphics);
            canvasGraphics.drawImage(endImage, (176 - endImage.getWidth()) >> 1, (208 - endImage.getHeight()) >> 1,
                    0);
            return;
        case 350: {
            drawBackground(canvasGraphics);
            int[] values = {
                    0x14, 0x15, 0x16, 0x17, 0x18, 0x19, 0x1a, 0x2b, 0x2e
            };
            byte[] change = {
                    2, 7, 1, 4, 3
            };
            // Nine variables become five digits each: value + 1118 is split into 3-bit groups from
            // the low end and each group is XORed with its entry in change, giving digits 0..7.
            // The 45 digits are drawn as three rows of 15.
            char[] buf = new char[values.length * 5];
            for (int i = 0; i < values.length; i++) {
                for (int j = 0; j < 5; j++) {
                    buf[i * 5 + j] = (char) (48 + (((((vars[values[i]] + 1118) >> (j * 3)) & 7) ^ change[j]) & 7));
                }
            }
            canvasGraphics.setColor(0xff0000);
            canvasGraphics.drawString("平静即将打破", 0, 0, 0);
            canvasGraphics.drawString("未来在你手中", 0, 14, 0);
            canvasGraphics.drawString("待续...", 0, 28, 0);
            canvasGraphics.drawString("请记下列数字，可续关", 0, 50, 0);
            for (int i = 0; i < buf.length / 15; i++) {
                canvasGraphics.drawChars(buf, i * 15, 15, 15, i * 12 + 70, 0);
            }
            break;
        }
        default:
            break;
        }
    }

    // Adds this level's scores for the rivals and sorts all five by score
    public final void rankRivals() {
        int[] base = {
                2, 1, 2, 3
        };
        int[] spread = {
                3, 15, 10, 1
        };
        int[] chance = {
                2, 1, 4, 10
        };
        // Rivals 1..4 gain (level + base) * 150 plus up to 15 random bonuses, each taken when
        // nextInt() % chance is 0 and worth up to 2 * spread + level - 1; index 0 is left as it
        // is.
        for (int i = 1; i < rankOrder.length; i++) {
            vars[rivalScoreVars[i]] += (level + base[i - 1]) * 150;
            for (int j = 0; j < 15; j++) {
                if (rng.nextInt() % chance[i - 1] == 0) {
                    vars[rivalScoreVars[i]] += Math.abs(rng.nextInt() % ((spread[i - 1] << 1) + level));
                }
            }
        }
        for (int i = 0; i < rankOrder.length; i++) {
            rankOrder[i] = i;
        }
        // Bubble sort, highest score first; equal scores keep their order.
        for (int n = rankOrder.length; n > 0; n--) {
            for (int i = 0; i < n - 1; i++) {
                if (vars[rivalScoreVars[rankOrder[i]]] < vars[rivalScoreVars[rankOrder[i + 1]]]) {
                    int temp = rankOrder[i];
                    rankOrder[i] = rankOrder[i + 1];
                    rankOrder[i + 1] = temp;
                }
            }
        }
        // vars 63..67 receive each entry's place, 0 for first, indexed by rival.
        for (int i = 0; i < rankOrder.length; i++) {
            vars[rankOrder[i] + 63] = i;
        }
    }

    /**
     * Overlay effects by vars[40]: 1 draws one pulse frame and starts 5, which grows the pulse
     * from 16 to 176 pixels square over 160 ticks; 2 starts 3, which drops an image 4 pixels a
     * frame for 15 frames and then holds it as 4; 6 leaves only black.
     */
    public final void drawFlash() {
        switch (vars[40]) {
        case 1:
            drawBackground(canvasGraphics);
            drawPixelsBlock(canvasGraphics, pulseFrames[tick % 5], 48, 48, 16, 16, 80, 96, 0, (byte) 25, 0);
            tick = 0;
            vars[40] = 5;
            return;
        case 2:
            drawBackground(canvasGraphics);
            phase = 0;
            drawHud();
            vars[40] = 3;
            return;
        case 3:
            drawBackground(canvasGraphics);
            if (phase < 15) {
                phase++;
                canvasGraphics.drawImage(dropImage, 60, 8 + phase * 4, 0);
            } else {
                vars[40] = 4;
                canvasGraphics.drawImage(dropImage, 60, 68, 0);
                phase = 0;
            }
            drawHud();
            return;
        case 4:
            drawBackground(canvasGraphics);
            canvasGraphics.drawImage(dropImage, 60, 68, 0);
            drawHud();
            return;
        case 5:
            drawBackground(canvasGraphics);
            if (tick < 160) {
                drawPixelsBlock(canvasGraphics, pulseFrames[tick % 5], 48, 48, 16 + tick, 16 + tick,
                        (160 - tick) >> 1, (192 - tick) >> 1, 0, (byte) 25, 0);
                return;
            }
            drawPixelsBlock(canvasGraphics, pulseFrames[tick % 5], 48, 48, 176, 176, 0, 16, 0, (byte) 25, 0);
            return;
        case 6:
            drawBackground(canvasGraphics);
            break;
        default:
            break;
        }
    }

    /**
     * Decimal digits of a non-negative value; 0 gives "0" and a negative value gives an empty
     * array.
     */
    public final char[] toChars(int value) {
        char[] temp = new char[10], buf;
        int n = 0;
        if (value == 0) {
            buf = new char[1];
            buf[0] = '0';
            return buf;
        }
        while (value > 0) {
            temp[n] = (char) (value % 10 + 48);
            value /= 10;
            n++;
        }
        buf = new char[n];
        for (int j = 0, i = n - 1; i >= 0; i--, j++) {
            buf[j] = temp[i];
        }
        return buf;
    }

    /**
     * Length-prefixed string in data: data[index] is the length and the characters follow.
     */
    public final char[] readString(int index) {
        char[] buf = new char[data[index]];
        for (int i = 0; i < buf.length; i++) {
            buf[i] = data[i + 1 + index];
        }
        return buf;
    }

    /**
     * The index resource holds 16-bit little-endian byte offsets: text index starts at entry index
     * - 1 (0 for index 0) and ends at entry index. Text is big-endian 16-bit characters, so the
     * length is the byte span / 2; for index 2 it skips 2 bytes and reads entries 1 and 2. Any
     * failure returns null.
     */
    public final char[] readText(int index, String indexPath, String textPath) {
        char[] str;
        try {
            short offset = 0;
            InputStream input = "a".getClass().getResourceAsStream(indexPath);
            if (index > 0) {
                input.skip((index - 1) * 2);
                offset = (short) ((input.read() & 255) | ((input.read() & 255) << 8));
            }
            textLength = (short) (((short) ((input.read() & 255) | ((input.read() & 255) << 8)) - offset) / 2);
            input.close();
            str = new char[textLength];
            input = "a".getClass().getResourceAsStream(textPath);
            input.skip(offset);
            for (int i = 0; i < textLength; i++) {
                str[i] = (char) (((input.read() & 255) << 8) | (input.read() & 255));
            }
            input.close();
        } catch (Exception e) {
            return null;
        }
        return str;
    }

    /**
     * Draws one page of columns*lines characters at a fixed advance of fontHeight, with a scroll
     * bar whose filled part grows with the page number. The text loads on first use, and
     * exceptions are swallowed.
     */
    public final void drawTextBox(int index, int x, int y, int xOffset, int width, int columns, int lines,
                                  char[] text) {
        try {
            if (messageChars == null) {
                text = messageChars = readText(index, "/sti", "/st");
            }
            // 100 characters with 10 columns and 12 lines give 100 / 120 + 1 = 1 page.
            scrollMax = textLength / (columns * lines) + 1;
            canvasGraphics.setColor(0xf0f0f0);
            canvasGraphics.fillRect(x - 1 + width, y, 3, lines * (fontHeight + 1) * (scrollRow + 1) / scrollMax);
            canvasGraphics.setColor(0x2680e3);
            canvasGraphics.drawRect(x - 1, y, width, lines * (fontHeight + 1));
            canvasGraphics.drawRect(x - 1 + width, y, 3, lines * (fontHeight + 1));
            canvasGraphics.setColor(0xffffff);
            for (int i = 0; i < lines; i++) {
                for (int j = 0; j < columns; j++) {
                    if (i * columns + j + scrollRow * (columns * lines) < textLength) {
                        canvasGraphics.drawChar(text[i * columns + j + scrollRow * (columns * lines)],
                                x + j * fontHeight + xOffset, y + 5 + i * fontHeight, 0);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Restores the screen saved by the matching pushScreen.
     */
    private final void popScreen() {
        screen = screenStack[stackTop];
        stackTop--;
    }

    /**
     * Saves the current screen and switches to s; up to 15 can be nested.
     */
    private final void pushScreen(int s) {
        stackTop++;
        screenStack[stackTop] = screen;
        screen = s;
    }

    /**
     * Reads resource /d in order: two palettes of 256 little-endian colours, then cosTable,
     * sinTable, tanTable and ratioTable as big-endian ints, the digits, then the pulse frames. The
     * DataInputStream wraps the same stream, so raw reads and int reads share one position.
     */
    public final void loadDataTables() {
        try {
            InputStream input = "a".getClass().getResourceAsStream("/d");
            DataInputStream dinput = new DataInputStream(input);
            decodePalette(0, input);
            decodePalette(1, input);
            for (int i = 0; i < cosTable.length; i++) {
                cosTable[i] = dinput.readInt();
            }
            for (int i = 0; i < sinTable.length; i++) {
                sinTable[i] = dinput.readInt();
            }
            for (int i = 0; i < tanTable.length; i++) {
                tanTable[i] = dinput.readInt();
            }
            for (int i = 0; i < ratioTable.length; i++) {
                ratioTable[i] = dinput.readInt();
            }
            // The stream holds digit 9 first, so these loops count down.
            for (int i = 9; i >= 0; i--) {
                decodeSprite(input, 0, digitsSmall[i], 1, 4, 6);
            }
            for (int i = 9; i >= 0; i--) {
                decodeSprite(input, 0, digitsLarge[i], 1, 8, 8);
            }
            for (int i = 0; i < pulseFrames.length; i++) {
                // Pulse frames use group 24, that is palette 1 entries 128..143.
                decodeSprite(input, 0, pulseFrames[i], 24, 48, 48);
            }
            input.close();
        } catch (Exception e) {
            return;
        }
    }

    // Unpacks 4-bit pixels, flipping rows, through the given palette row
    public final void decodeSprite(InputStream stream, int offset, short[] buf, int group, int width, int height) {
        try {
            byte val = 0;
            byte[] temp = new byte[width * height];
            int p;
            // group picks one of 32 sixteen-colour groups: 0..15 in palette 0, 16..31 in palette 1.
            // For example 24 uses palette 1 entries 128..143.
            if (group > 15) {
                group -= 16;
                p = 1;
            } else {
                p = 0;
            }
            // offset is skipped from the stream's current position.
            stream.skip(offset);
            // Two pixels per byte, low nibble first.
            for (int i = 0; i < temp.length; i++) {
                if (i % 2 == 0) {
                    val = (byte) stream.read();
                    temp[i] = (byte) (val & 0x0f);
                } else {
                    temp[i] = (byte) ((val & 0xf0) >> 4);
                }
            }
            // Rows are written bottom-up, so the image comes out flipped vertically; nibble 0
            // becomes the transparent value 0.
            int row = 0;
            for (int y = height; y > 0; y--) {
                for (int x = width; x > 0; x--) {
                    if ((temp[(y - 1) * width + x - 1] & 0xff) == 0) {
                        buf[row * width + x - 1] = 0;
                    } else {
                        buf[row * width + x - 1] = palette[p][(temp[(y - 1) * width + x - 1] + group * 16) & 0xff];
                    }
                }
                row++;
            }
        } catch (Exception e) {
            return;
        }
    }

    // Like decodeSprite from a byte array; buf[1] gets a darkened copy
    public final void decodeSpriteMasked(byte[] source, int offset, short[][] buf, int group, int width, int height,
                                         boolean transparent) {
        try {
            byte val = 0;
            // temp is sized from buf[0], 2304 for the 48x48 buffers passed here.
            byte[] temp = new byte[buf[0].length];
            int p;
            if (group > 15) {
                group -= 16;
                p = 1;
            } else {
                p = 0;
            }
            // pos starts one before offset because it is raised before every byte read.
            int pos = -1 + offset;
            for (int i = 0; i < temp.length; i++) {
                if (i % 2 == 0) {
                    pos++;
                    val = source[pos];
                    temp[i] = (byte) (val & 0x0f);
                } else {
                    temp[i] = (byte) ((val & 0xf0) >> 4);
                }
            }
            int row = 0;
            for (int y = height; y > 0; y--) {
                for (int x = width; x > 0; x--) {
                    // With transparent false, nibble 0 takes its palette colour like any other.
                    if ((temp[(y - 1) * width + x - 1] & 0xff) == 0 && transparent) {
                        buf[0][row * width + x - 1] = 0;
                    } else {
                        buf[0][row * width + x - 1] = palette[p][(temp[(y - 1) * width + x - 1] + group * 16) & 0xff];
                    }
                    short pixel = buf[0][row * width + x - 1];
                    // Shade 1 is the pixel shifted right once and masked with channelMask[0],
                    // halving each channel below the top nibble.
                    buf[1][row * width + x - 1] = (short) ((pixel >> 1) & channelMask[0]);
                }
                row++;
            }
        } catch (Exception e) {
            return;
        }
    }

    // Like decodeSprite from a byte array; buf[1] gets the hit colours from the second palette
    public final void decodeSpriteDual(byte[] source, int offset, short[][] buf, int group, int width, int height,
                                       boolean transparent) {
        try {
            byte val = 0;
            byte[] temp = new byte[buf[0].length];
            int p;
            if (group > 15) {
                group -= 16;
                p = 1;
            } else {
                p = 0;
            }
            int pos = -1 + offset;
            for (int i = 0; i < temp.length; i++) {
                if (i % 2 == 0) {
                    pos++;
                    val = source[pos];
                    temp[i] = (byte) (val & 0x0f);
                } else {
                    temp[i] = (byte) ((val & 0xf0) >> 4);
                }
            }
            int row = 0;
            for (int y = height; y > 0; y--) {
                for (int x = width; x > 0; x--) {
                    if ((temp[(y - 1) * width + x - 1] & 0xff) == 0 && transparent) {
                        buf[0][row * width + x - 1] = 0;
                        buf[1][row * width + x - 1] = 0;
                    } else {
                        buf[0][row * width + x - 1] = palette[p][(temp[(y - 1) * width + x - 1] + group * 16) & 0xff];
                        // The second copy always uses palette 1 entries 16..31, whatever the
                        // group; drawEnemies shows it on the frame an actor is hit.
                        buf[1][row * width + x - 1] = palette[1][(temp[(y - 1) * width + x - 1] + 16) & 0xff];
                    }
                }
                row++;
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Fills one palette with 256 little-endian 16-bit colours.
     */
    public static final void decodePalette(int dest, InputStream input) {
        try {
            for (int i = 0; i < palette[dest].length; i++) {
                palette[dest][i] = (short) ((input.read() & 0xff) | ((input.read() & 0xff) << 8));
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * In mode 0 with no ceiling colours set, waves are drawn instead. Otherwise 16 bands of 3
     * pixels run from the top edge of the view inward for the ceiling and from the bottom edge
     * inward for the floor, each band darker by vars[52] or vars[56] than the one before, starting
     * from vars[50] and vars[54].
     */
    public final void drawRoof() {
        if (vars[44] == 0 && vars[50] == 0 && vars[52] == 0) {
            drawWaves();
            return;
        }
        int d = 0;
        for (int y = 0; y < 16; y++) {
            canvasGraphics.setColor(vars[50] - vars[52] * y);
            canvasGraphics.fillRect(0, midY + d - 8, 176, 3);
            canvasGraphics.setColor(vars[54] - vars[56] * y);
            canvasGraphics.fillRect(0, midY + 80 - 3 - d + 8, 176, 3);
            d += 3;
        }
    }

    /**
     * Mode 0: walls nearer than 256 (and not at 0) get the bright shade, others the dark one. Mode
     * 1: the shade follows vars[19] % 5, bright for 0..2.
     */
    public final int pickShade(int dist) {
        if (vars[44] == 0) {
            if (dist > 0 && dist < 256) {
                return 0;
            }
            return 1;
        }
        if (vars[19] % 5 < 3) {
            return 0;
        }
        return 1;
    }

    /**
     * Scales a 48x48 image to bw x bh by nearest samples from rowLists and draws it at cx, cy.
     */
    public final void drawPixelsBlock(Graphics g, short[] buf, int w, int h, int bw, int bh, int cx,
                                      int cy, int shade, byte direction, int angle) {
        short[] temp = new short[bw * bh];
        for (int i = 0; i < bh; i++) {
            for (int j = 0; j < bw; j++) {
                temp[i * bw + j] = buf[rowLists[bw][j] + rowLists[bh][i] * w];
            }
        }
        directGfx.drawPixels(temp, true, 0, bw, cx, cy, bw, bh, 0, 4444);
    }

    // Draws one scaled vertical column of a 48x48 image
    public final void drawSpan(DirectGraphics graphics, short[] buf, int bs, int size, int cx, int source,
                               byte direction) {
        int height;
        // Taller than the 80-pixel view: only the middle is sampled. step = 3840 / size is how
        // many texels fit (48 * 80 / size) and start skips half of the rest, so size 160 gives
        // step 24 and start 12, about 25 texels from 12 stretched over the 80 rows.
        if (size > 80) {
            int step = 3840 / size;
            int start = source + (size - 80) * 24 / size;
            height = 80;
            spanPixels = new short[80];
            for (int i = 0; i < 80; i++) {
                spanPixels[i] = buf[colLists[step][i] + start];
            }
        } else {
            // Shorter columns map all 48 texels onto size pixels through rowLists[size].
            height = size;
            spanPixels = new short[height];
            for (int i = 0; i < height; i++) {
                spanPixels[i] = buf[rowLists[size][i] + source];
            }
        }
        // Recorded so drawWorld and drawEnemies can redraw the same column next door.
        spanInfo[0] = cx;
        spanInfo[1] = midY + (halfViewHeight - (height >> 1));
        spanInfo[2] = height;
        graphics.drawPixels(spanPixels, true, 0, 1, cx, midY + (halfViewHeight - (height >> 1)), 1, height, 0, 4444);
    }

    /**
     * Draws frame 2 - flashFrames and counts down; see shotImages.
     */
    public final void drawMuzzle() {
        if (flashFrames >= 0) {
            canvasGraphics.drawImage(shotImages[2 - flashFrames], 83, 99, 0);
            flashFrames--;
        }
    }

    /**
     * Splits counter vars[19]: each 150 is one major step, each 5 within it a minor step, and the
     * remainder shows as pips with the last one blinking. vars[19] = 163 shows 2, 3 and four pips.
     */
    public final void drawLevelNumbers() {
        int levels = vars[19] % 5 + 1;
        int megaLevel = vars[19] / 150 + 1;
        int miniLevel = (vars[19] - (megaLevel - 1) * 150) / 5 + 1;
        drawTwoDigits(megaLevel, 8, 24);
        drawTwoDigits(miniLevel, 20, 24);
        canvasGraphics.setColor(0x000000);
        for (int i = 0; i < levels; i++) {
            if (i == levels - 1 && tick % 5 > 3 || i != levels - 1) {
                canvasGraphics.fillRect(9 + 6 * i, 42, 5, 2);
            }
        }
    }

    /**
     * Two small digits 5 pixels apart, capped at 99.
     */
    public final void drawTwoDigits(int num, int cx, int cy) {
        if (num > 99) {
            num = 99;
        }
        directGfx.drawPixels(digitsSmall[num / 10], true, 0, 4, cx, cy, 4, 6, 0, 4444);
        directGfx.drawPixels(digitsSmall[num % 10], true, 0, 4, cx + 4 + 1, cy, 4, 6, 0, 4444);
    }

    /**
     * With brackets true it draws 1..5 large digits 4 pixels apart, for values up to 99999 with 0
     * as one digit; otherwise exactly two digits 6 pixels apart, for values 0..99.
     */
    public final void drawNumber(int num, int cx, int cy, boolean brackets) {
        if (brackets) {
            int[] digits = new int[5];
            int n = 0;
            if (num != 0) {
                while (num > 0) {
                    digits[n] = num % 10;
                    num /= 10;
                    n++;
                }
            } else {
                digits[0] = 0;
                n++;
            }
            for (int i = n - 1, j = 0; i >= 0; i--, j++) {
                directGfx.drawPixels(digitsLarge[digits[i]], true, 0, 8, cx + 4 * j, cy, 8, 8, 0, 4444);
            }
            return;
        }
        directGfx.drawPixels(digitsLarge[num / 10], true, 0, 8, cx, cy, 8, 8, 0, 4444);
        directGfx.drawPixels(digitsLarge[num % 10], true, 0, 8, cx + 5 + 1, cy, 8, 8, 0, 4444);
    }

    /**
     * val pips, each 4 pixels wide and 5 apart, five rows tall.
     */
    public final void drawLevelBar(int val, int cx, int cy) {
        for (int i = 0; i < val; i++) {
            for (int j = 0; j < levelBarColors.length; j++) {
                canvasGraphics.setColor(levelBarColors[j]);
                canvasGraphics.drawLine(cx + i * 5, cy + j, cx + 3 + i * 5, cy + j);
            }
        }
    }

    /**
     * Levels vars[20..25] in two columns 39 apart and three rows 16 apart.
     */
    public final void drawStatLevels() {
        int y = 0;
        for (int i = 0; i < 6; i++) {
            drawLevelBar(vars[20 + i], 63 + i % 2 * 39, 15 + y * 16);
            if (i % 2 != 0) {
                y++;
            }
        }
    }

    /**
     * Each bar scales its value to its cap: health up to 30 pixels, energy 23, charge 15. 75
     * health against a cap of 150 draws 15 pixels.
     */
    public final void drawStatBars() {
        int len = vars[27] * 30 / healthCaps[vars[23]];
        for (int i = 0; i < 3; i++) {
            canvasGraphics.setColor(healthBarColors[i]);
            canvasGraphics.drawLine(44, 11 + i, 44 + len, 11 + i);
        }
        len = vars[38] * 23 / energyCaps[vars[25]];
        for (int i = 0; i < 3; i++) {
            canvasGraphics.setColor(energyBarColors[i]);
            canvasGraphics.drawLine(51, 18 + i, 51 + len, 18 + i);
        }
        len = vars[58] * 15 / chargeCaps[vars[21]];
        for (int i = 0; i < 3; i++) {
            canvasGraphics.setColor(chargeBarColors[i]);
            canvasGraphics.drawLine(59, 25 + i, 59 + len, 25 + i);
        }
    }

    /**
     * Shows a 14x8 window of cells at 4 pixels each, centred on the player's cell but kept inside
     * the map; walls and cells outside the map are filled. The player blinks with a 5-pixel
     * heading line.
     */
    public final void drawMinimap() {
        int left = vars[8] / 48, top = vars[9] / 48, cellX = left, cellY = top;
        if (left - 8 < 0) {
            left = 0;
        } else if (left + 8 >= mapWidth - 1) {
            left = mapWidth - 14;
        } else {
            left -= 8;
        }
        if (top - 4 < 0) {
            top = 0;
        } else if (top + 4 >= mapHeight - 1) {
            top = mapHeight - 8;
        } else {
            top -= 4;
        }
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 14; x++) {
                if (y + top >= mapHeight || x + left >= mapWidth || tileMap[y + top][x + left] != 0) {
                    canvasGraphics.setColor(227, 122, 0);
                    canvasGraphics.fillRect(x * 4 + 60, y * 4 + 33, 4, 4);
                }
            }
        }
        if (tick % 10 > 5) {
            canvasGraphics.setColor(0xff0000);
            canvasGraphics.fillRect((cellX - left) * 4 + 60, (cellY - top) * 4 + 33, 4, 4);
            canvasGraphics.drawLine((cellX - left) * 4 + 60 + 2, (cellY - top) * 4 + 33 + 2,
                    (cellX - left) * 4 + 60 + 2 + ((cosTable[angleIndex(vars[7])] * 5) >> 10),
                    (cellY - top) * 4 + 33 + 2 - ((sinTable[angleIndex(vars[7])] * 5) >> 10));
        }
    }

    /**
     * Mode 0: shooting HUD with bars, icons, gun, crosshair and minimap, plus a timer showing
     * vars[39] / 8 as minutes and seconds while it is nonzero. Mode 1: status panels with levels
     * and numbers, the scene image in scene mode, and the choice prompt.
     */
    public final void drawHud() {
        if (vars[44] == 0) {
            canvasGraphics.drawImage(hudTopImage, 0, 0, 0);
            canvasGraphics.drawImage(hudBottomImage, 0, 146, 0);
            drawStatBars();
            for (int i = 0; i < 5; i++) {
                canvasGraphics.drawImage(hudIconImages[i], hudPos[i * 2], hudPos[i * 2 + 1], 0);
            }
            if (vars[37] == 0) {
                if (firing) {
                    canvasGraphics.drawImage(gunImage, 121, 103, 0);
                    canvasGraphics.drawImage(gunFireImage, 105, 93, 0);
                } else {
                    canvasGraphics.drawImage(gunImage, 118, 104, 0);
                }
            }
            canvasGraphics.drawImage(crosshairImage, 79, 95, 0);
            drawMinimap();
            if (vars[39] != 0) {
                canvasGraphics.drawImage(timerImage, 60, 66, 0);
                int secs = vars[39] >> 3;
                drawNumber(secs / 60, 76, 67, false);
                drawNumber(secs % 60, 91, 67, false);
            }
            return;
        }
        if (vars[44] == 1) {
            if (!sceneMode) {
                canvasGraphics.drawImage(statusPanelImage, 0, 0, 0);
                canvasGraphics.drawImage(sidePanelLeftImage, 0, 64, 0);
                canvasGraphics.drawImage(sidePanelRightImage, 132, 64, 0);
                drawLevelNumbers();
                drawStatLevels();
                drawNumber(vars[26], 146, 14, true);
                drawNumber(vars[27], 146, 26, true);
                drawNumber(vars[47], 146, 38, true);
            } else {
                canvasGraphics.drawImage(statusPanelImage, 0, 0, 0);
                canvasGraphics.drawImage(sidePanelLeftImage, 0, 64, 0);
                canvasGraphics.drawImage(sidePanelRightImage, 132, 64, 0);
                drawLevelNumbers();
                drawStatLevels();
                drawNumber(vars[26], 146, 14, true);
                drawNumber(vars[27], 146, 26, true);
                drawNumber(vars[47], 146, 38, true);
                canvasGraphics.drawImage(sceneImages[vars[14] - 200], 0, midY, 0);
                if (vars[57] != -1) {
                    if (!sceneShown) {
                        if (phase < 10) {
                            canvasGraphics.drawImage(sceneFigureImages[vars[57]], 176 - phase * 8, midY + 6, 0);
                            phase++;
                        } else {
                            canvasGraphics.drawImage(sceneFigureImages[vars[57]], 96, midY + 6, 0);
                            sceneShown = true;
                            phase = 0;
                        }
                    } else {
                        canvasGraphics.drawImage(sceneFigureImages[vars[57]], 96, midY + 6, 0);
                    }
                }
            }
            canvasGraphics.drawImage(bottomPanelImage, 0, 144, 0);
            canvasGraphics.drawImage(bottomFrameImage, 0, 140, 0);
            // The choice image slides in over five frames at 14 pixels each; phase -1 then marks
            // it as placed and the pointer blinks at the highlighted side.
            if (choosing && phase < 5 && phase >= 0) {
                canvasGraphics.drawImage(choiceImage, 176 - phase * 14, 176, 0);
                phase++;
                return;
            }
            if (choosing) {
                canvasGraphics.drawImage(choiceImage, 108, 176, 0);
                phase = -1;
                if (vars[18] == -2) {
                    if (tick % 2 == 0) {
                        canvasGraphics.drawImage(pointerImage, 141, 180, 0);
                        return;
                    }
                    canvasGraphics.drawImage(pointerImage, 141, 178, 0);
                    return;
                }
                if (vars[18] == -1) {
                    if (tick % 2 == 0) {
                        canvasGraphics.drawImage(pointerImage, 111, 180, 0);
                        return;
                    }
                    canvasGraphics.drawImage(pointerImage, 111, 178, 0);
                }
            }
        }
    }

    // Renders the ray-cast view, then the actors on top
    public final void drawWorld() {
        if (sceneMode) {
            return;
        }
        int dist = 0;
        // The first ray is 30 degrees (30720 = 30 << 10) to one side of the view; each column adds
        // scaleStep.
        int angle = vars[7] - 30720;
        drawRoof();
        closestBound = 99999999;
        for (int i = 0; i < screenWidth; i++) {
            column = i;
            // Only every vars[12]-th column casts a ray; the others repeat the last span. Column 0
            // always casts, so spanPixels is set before it is reused, and vars[12] must be at
            // least 1.
            if (i % vars[12] == 0) {
                int ray = castRay(angle + i * scaleStep);
                if (firing) {
                    shadeIndex = 0;
                } else {
                    shadeIndex = pickShade(ray);
                }
                if (ray == 0) {
                    dist = 1;
                } else {
                    // Projected wall height is 6768 / distance: distance 94 gives 72 pixels.
                    dist = 6768 / ray;
                }
                if (closestBound > dist) {
                    closestBound = dist;
                }
                int offset = Math.abs(hitOffset * 48);
                // A ray that left the map is drawn with tile 1's texture.
                if (hitType == 255) {
                    hitType = 1;
                }
                // Ray i is drawn at screen column screenWidth - i - 1.
                drawSpan(directGfx, tileShades[tileIndexMap[hitType - 1]][shadeIndex], 48, dist,
                        screenWidth - i - 1 + shakeX, offset, (byte) 0);
            } else {
                directGfx.drawPixels(spanPixels, true, 0, 1, screenWidth - i - 1 + shakeX, spanInfo[1], 1,
                        spanInfo[2], 0, 4444);
            }
            // drawEnemies reads depthRow to hide sprite columns behind walls.
            depthRow[i] = (short) dist;
        }
        // Actors move and draw after the walls so they appear in front of them.
        moveEnemies();
        drawEnemies();
        drawMuzzle();
    }

    public final void drawBackground(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 208);
    }

    /**
     * Keeps the first Graphics for all later drawing and shows the loading bar while loading.
     */
    public final void paint(Graphics g) {
        if (canvasGraphics == null) {
            canvasGraphics = g;
            directGfx = DirectUtils.getDirectGraphics(g);
        }
        canvasGraphics.setFont(font);
        if (loading) {
            drawLoading();
            return;
        }
        paintScreen();
    }

    /**
     * Game loop: roughly one pass per 100 ms handling key repeat, update, a synchronous repaint
     * and the play timers.
     */
    public final void run() {
        try {
            long countDown = 120000L;
            long moveCountDown = 4000L;
            long interval = 1000L;
            tick = 0;
            while (running) {
                long startTime = System.currentTimeMillis();
                // Repeat starts on the second frame a key is held, since the press itself already
                // moved once.
                if (keyDown && screen == 100) {
                    if (keyHeld > 0) {
                        handleMove(lastKey);
                    }
                    keyHeld++;
                }
                update();
                repaint();
                serviceRepaints();
                tick++;
                frameTime = System.currentTimeMillis() - startTime;
                // frameTime counts at least 100 ms because the wait below fills each pass to 100
                // ms; passes over 200 ms switch to stride 2 so frames draw faster.
                if (frameTime < 100L) {
                    frameTime = 100L;
                } else if (frameTime > 200L) {
                    vars[12] = 2;
                }
                // Timers run only during play: every 120 s vars[19] rises; energy gains 10 when
                // that fits under its cap, every 4 s minus 0.5 s per energy level; each second
                // charge rises by 1 up to its cap, or drains by 1 while reverse is on.
                if (screen == 100) {
                    countDown -= frameTime;
                    moveCountDown -= frameTime;
                    interval -= frameTime;
                    if (moveCountDown < 0L) {
                        if (vars[38] + 10 <= energyCaps[vars[25]]) {
                            vars[38] += 10;
                        }
                        moveCountDown = 4000 - vars[25] * 500;
                    }
                    if (countDown < 0L) {
                        vars[19]++;
                        countDown = 120000L;
                    }
                    if (interval < 0L) {
                        if (!reverse) {
                            if (vars[58] + 1 <= chargeCaps[vars[21]]) {
                                vars[58]++;
                                vars[11] = 12;
                            }
                        } else {
                            vars[58]--;
                            vars[11] = 15;
                            if (vars[58] <= 0) {
                                reverse = false;
                                vars[11] = 12;
                            }
                        }
                        interval = 1000L;
                    }
                }
                // Busy-waits with yield until 100 ms have passed since the pass began.
                while (System.currentTimeMillis() - startTime < 100L) {
                    Thread.yield();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run before the loop thread starts.
     */
    public final void startThread() {
        running = true;
    }

    private void drawWaves() {
        // waveTick steps by 2, so cycle takes the even values 6, 4, 2, 0 and the lines scroll.
        waveTick -= 2;
        if (waveX == null) {
            waveX = new short[44];
            for (int i = 0; i < 22; i++) {
                waveX[i] = (short) (i * 8);
                waveX[22 + i] = (short) ((i - 11) * 16 + 88);
            }
        }
        // cycle takes 6, 4, 2, 0 in turn, shifting the slanted lines by cycle at the inner line
        // and twice that at the outer edge.
        final int cycle = waveTick & 7;
        // While fading in, the band is filled from the grey ramp; afterwards with the value
        // waveTick & 0x1f.
        if (fadeTicks > 0) {
            canvasGraphics.setColor(waveColors[fadeTicks + 8]);
        } else {
            canvasGraphics.setColor(waveTick & 0x1f);
        }
        canvasGraphics.fillRect(0, 48, 176, 208);
        if (fadeTicks > 0) {
            fadeTicks--;
        }
        if (fadeTicks < 4) {
            canvasGraphics.setColor(waveColors[cycle]);
            final byte maxHeight = waveHeights[waveHeights.length - 1];
            // The horizontal lines mirror each other: the top set lies between y 48 and 99 and the
            // bottom set between 109 and 160, both bunched toward the middle because the gaps in
            // waveHeights grow outward.
            for (int i = 0; i < waveHeights.length; i++) {
                canvasGraphics.drawLine(0, maxHeight - waveHeights[i] + 48, 176, maxHeight - waveHeights[i] + 48);
                canvasGraphics.drawLine(0, 208 - maxHeight + waveHeights[i] - 48, 176,
                        160 - maxHeight + waveHeights[i]);
            }
            for (int i = 0; i < 22; i++) {
                canvasGraphics.drawLine(waveX[i] + cycle, maxHeight + 48, waveX[22 + i] + cycle * 2, 48);
                canvasGraphics.drawLine(waveX[i] + cycle, 160 - maxHeight, waveX[22 + i] + cycle * 2, 160);
            }
        }
    }
}
