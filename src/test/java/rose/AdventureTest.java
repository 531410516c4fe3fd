/*
 * Drives floor 1 of the game through the Phone helper and checks the result against the script,
 * tables and texts that Resources builds. Each test starts a game, sends key presses, waits on
 * screen numbers, then reads script vars, actor words and game fields by name. The expected values
 * come from the script's own numbers: a 12 walk step, a 15 degree turn, stat 47 starting at 50,
 * and menu rows gated on the play time in var 19. Every test ends by stopping the phone.
 */
package rose;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

/** Floor 1, the adventure: walking, talking, the trigger, the elevator, menus and documents. */
public class AdventureTest {
    private final Phone phone = new Phone();

    @After
    public void stop() {
        phone.stop();
    }

    /**
     * Joins the rows of the game's textLines field and trims surrounding whitespace, so one dialog
     * page compares as a single string.
     */
    private String page() {
        StringBuilder text = new StringBuilder();
        for (char[] row : (char[][]) Phone.get(phone.game(), "textLines")) {
            text.append(row);
        }
        return text.toString().trim();
    }

    /**
     * The document screen's text, read whole from messageChars, so it compares directly with a
     * Resources.TEXTS entry.
     */
    private String document() {
        return new String((char[]) Phone.get(phone.game(), "messageChars"));
    }

    @Test
    public void theOpeningCutsceneShowsTheSceneTurnsStepsBackAndShakes() {
        phone.toTitle().choose(0).waitScreen(90).press(Phone.SELECT);
        phone.waitFor(() -> (Boolean) Phone.get(phone.game(), "sceneMode"));
        // The cutscene first shows stage 200 with scene figure 0 in var 57; after its wait the
        // script goes back to stage 1.
        assertEquals(200, phone.var(14));
        assertEquals(0, phone.var(57));
        phone.waitFor(() -> (Boolean) Phone.get(phone.game(), "sceneShown"));
        phone.waitScreen(160);
        assertEquals(1, phone.var(14));
        phone.waitScreen(170).waitScreen(190).waitScreen(100);
        assertEquals(0, phone.var(7));
        // The start puts x at 120 facing 0, and the script's STEP_BACK with 12 and 2 leaves x at
        // 96.
        assertEquals(96, phone.var(8));
    }

    @Test
    public void thePlayerWalksTurnsAndStrafesAndTheViewShowsTheWalls() {
        phone.newGame();
        assertEquals(1, phone.var(44));
        phone.press(Phone.UP);
        // One walk step is var 11's 12 units: 96 + 12 = 108 facing east. Strafing moves y in var 9
        // by the same 12, from 264 to 276.
        assertEquals(108, phone.var(8));
        phone.press(Canvas.KEY_NUM8);
        assertEquals(96, phone.var(8));
        phone.press(Canvas.KEY_NUM6);
        assertEquals(276, phone.var(9));
        phone.press(Canvas.KEY_NUM4);
        assertEquals(264, phone.var(9));
        phone.press(Phone.LEFT);
        // Angles are degrees << 10 and turns use var 10's 15: left gives 15, and two rights give
        // -15, which wraps to 345.
        assertEquals(15 << 10, phone.var(7));
        phone.press(Phone.RIGHT).press(Phone.RIGHT);
        assertEquals(345 << 10, phone.var(7));

        int[] tileGroups = (int[]) Phone.get(phone.game(), "tileGroups");
        // Entry 1 of the first tile group's 16-colour block; multiplying each 4-bit channel by 17
        // widens it to 8 bits (0xf becomes 0xff), so it matches the screenshot's RGB.
        int wall = Resources.colour(16 * (tileGroups[0] - 1) + 1);
        int rgb = (wall >> 8 & 15) * 17 << 16 | (wall >> 4 & 15) * 17 << 8 | (wall & 15) * 17;
        phone.frames(2);
        BufferedImage screen = phone.screenshot();
        boolean wallShown = false;
        for (int x = 0; x < 176; x++) {
            // Any pixel in that colour on the middle row of the 176-wide screen counts as a wall
            // drawn.
            wallShown |= (screen.getRGB(x, screen.getHeight() / 2) & 0xffffff) == rgb;
        }
        assertTrue("the view shows the walls", wallShown);
    }

    @Test
    public void wallsBlockSteps() {
        phone.newGame();
        phone.pressUntil(Phone.DOWN, 10, () -> phone.var(8) == 48);
        phone.press(Phone.DOWN);
        // Once x reaches 48, a further step toward the wall is refused and x stays put.
        assertEquals("a step back into the wall", 48, phone.var(8));
        phone.pressUntil(Phone.RIGHT, 12, () -> phone.var(7) == 180 << 10);
        phone.press(Phone.UP);
        // Facing 180 << 10, a forward step heads into the same wall and is stopped at 48 as well.
        assertEquals("a step forward that ends near the wall", 48, phone.var(8));
    }

    @Test
    public void aTalkerIsSelectedOnlyInRangeAndUnderTheCrosshair() {
        phone.newGame();
        phone.press(Phone.UP);
        // Var 16 holds the selected actor, or -1 for none; actor 0 is the talker in the people
        // table.
        assertEquals("far away, up walks", -1, phone.var(16));
        phone.pressUntil(Phone.UP, 40, () -> phone.var(16) == 0);
        // Word 7 of an actor is the first of its two runtime values; it is at most 88 once the
        // talker is selected.
        assertTrue(phone.actor(0, 7) <= 88);
        phone.press(Phone.LEFT).frames(2).press(Phone.UP);
        assertEquals("turned away, up walks", -1, phone.var(16));
    }

    @Test
    public void talkingShowsTheDialogPagesAndTheYesAnswerRaisesAStat() {
        phone.newGame();
        phone.talk();
        phone.waitFor(() -> phone.field("phase") == -1).frames(1);
        assertEquals("the portrait", 0, phone.var(5));
        assertEquals("你好，陌生人。", page());
        phone.press(Phone.SELECT).frames(2);
        // The talk handler stores 3 in global 1 before the dialog starts, and '^' prints that
        // number.
        assertEquals("the number in global 1", "我等了你3天。", page());
        phone.press(Phone.SELECT).frames(2);
        // The backslash in the dialog escapes '$', so it is shown instead of ending the page.
        assertEquals("an escaped page end", "$是我们的暗号。", page());
        phone.press(Phone.SELECT).frames(2);
        assertEquals("跟我走吗？左是右否", page());
        assertEquals("the emote", 1, phone.var(34));
        phone.press(Phone.SELECT);
        phone.waitFor(() -> (Boolean) Phone.get(phone.game(), "choosing"));
        phone.press(Phone.LEFT).press(Phone.SELECT).waitScreen(155);
        assertEquals(1, phone.var(18));
        phone.press(Phone.SELECT).waitScreen(100).frames(2);
        // A yes answer (var 18 = 1) runs ADD_STAT 10 on var 47: 50 + 10 = 60.
        assertEquals(60, phone.var(47));
    }

    @Test
    public void theNoAnswerOpensTheDiaryWhichScrollsAndCloses() {
        phone.newGame();
        phone.talk();
        phone.answer(Phone.RIGHT);
        phone.waitScreen(180).frames(2);
        // Right picks answer 2, so the handler takes its talkNo branch and opens document 4.
        assertEquals(2, phone.var(18));
        assertEquals("the diary, not the story", Resources.TEXTS[4], document());
        phone.press(Phone.DOWN);
        assertEquals(1, phone.field("scrollRow"));
        phone.press(Phone.DOWN).press(Phone.UP).press(Phone.UP);
        assertEquals(0, phone.field("scrollRow"));
        phone.press(Phone.SOFT_RIGHT).waitScreen(100);
    }

    @Test
    public void theTriggerAsksToTalkFirstAndFiresAgainAfterLeaving() {
        phone.newGame();
        phone.walkToTrigger(155);
        phone.press(Phone.SELECT).waitScreen(100);
        // Moving away until actor 1's word 7 passes 100, then walking back, brings up the
        // talk-first box (screen 155) again.
        phone.pressUntil(Phone.DOWN, 8, () -> phone.actor(1, 7) > 100);
        phone.pressUntil(Phone.UP, 12, () -> phone.field("screen") == 155);
    }

    @Test
    public void theElevatorTakesThePlayerToTheFloorPicked() {
        phone.newGame();
        phone.talk();
        // The yes answer sets the TALKED bit, which the elevator handler tests before it opens.
        phone.answer(Phone.LEFT);
        phone.waitScreen(155).press(Phone.SELECT).waitScreen(100);
        phone.walkToTrigger(175);
        phone.press(Canvas.KEY_NUM8);
        assertEquals(2, phone.var(36));
        phone.press(Canvas.KEY_NUM2).press(Phone.LEFT).press(Phone.RIGHT);
        // Var 36 is the floor picked; the script moves to stage 2 only when ELEVATOR returns 1.
        assertEquals(1, phone.var(36));
        phone.press(Phone.SELECT);
        phone.waitScreen(202).waitScreen(201).waitScreen(100);
        assertEquals(2, phone.var(14));
        // floor2 runs MODE 0, which var 44 reports; floor1 runs MODE 1.
        assertEquals("the shooter mode", 0, phone.var(44));
    }

    @Test
    public void theMenuHidesRowsBelowTheirMinimumAndRunsTheChosenRow() {
        phone.newGame();
        phone.press(Phone.SOFT_LEFT).waitScreen(195);
        // Var 29 counts the shown rows: menu1's seven, minus the secret row, whose minimum play
        // time of 1 exceeds var 19's 0.
        assertEquals(6, phone.var(29));
        phone.pressUntil(Phone.DOWN, 8, () -> phone.field("menuCursor") == 5);
        phone.press(Phone.DOWN);
        assertEquals(5, phone.field("menuCursor"));
        phone.pressUntil(Phone.UP, 8, () -> phone.field("menuCursor") == 2);
        // Row 2 is Guide, which opens document 5.
        phone.press(Phone.SELECT).waitScreen(180).frames(2);
        assertEquals(Resources.TEXTS[5], document());
        phone.press(Phone.SOFT_RIGHT).waitScreen(100);

        phone.setVar(19, 1);
        phone.press(Phone.SOFT_LEFT).waitScreen(195);
        assertEquals("the row that play time reveals", 7, phone.var(29));
        phone.pressUntil(Phone.DOWN, 8, () -> phone.field("menuCursor") == 4);
        // With the secret row shown, row 4 is Secret, which opens document 6.
        phone.press(Phone.SELECT).waitScreen(180).frames(2);
        assertEquals(Resources.TEXTS[6], document());
    }

    @Test
    public void theScoreListShowsScoresBesideTheRowsItKeeps() {
        phone.newGame();
        phone.menuRow(3);
        phone.waitFor(() -> (Boolean) Phone.get(phone.game(), "scoreMode"));
        assertEquals(195, phone.field("screen"));
        // A score word keeps its row only when bit 0 is set: 1200 and 0x7FFF are shown, 800 is
        // not, and each shown score is its word shifted right once.
        assertEquals("the row whose bit is clear is hidden", 2, phone.var(29));
        short[] scores = (short[]) Phone.get(phone.game(), "menuScores");
        assertArrayEquals(new short[] {1200, Short.MAX_VALUE}, new short[] {scores[0], scores[1]});
        phone.press(Phone.SELECT).waitScreen(100);
    }

    @Test
    public void aSaveFromTheMenuIsLoadedBackFromTheMenu() {
        phone.newGame();
        phone.menuRow(0);
        phone.waitScreen(100);
        phone.pressUntil(Phone.UP, 5, () -> phone.var(8) > 130);
        phone.press(Phone.LEFT);
        phone.menuRow(1);
        // Load sets global 5, so the main loop jumps to resume and re-enters floor 1 at the saved
        // x 96, facing 0.
        phone.waitFor(() -> phone.var(8) == 96 && phone.var(7) == 0).waitScreen(100);
        assertEquals(1, phone.var(14));
    }

    @Test
    public void quitFromTheMenuEndsTheMidlet() {
        phone.newGame();
        Object midlet = phone.midlet();
        // With the secret row hidden, row 5 is Quit.
        phone.menuRow(5);
        phone.waitFor(() -> phone.midlet() != midlet);
    }
}
