/*
 * Checks the opening sequence and the title menu: loading on screen 12, the intro pages on 13, the
 * title on 14, and the text screen 90. The selector has six items, numbered 0 to 5, that wrap at
 * both ends. Each text screen is checked by comparing the length of the game's messageChars with
 * an entry of Resources.TEXTS.
 */
package rose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

public class TitleTest {
    private final Phone phone = new Phone();

    @After
    public void stop() {
        phone.stop();
    }

    private int textLength() {
        return ((char[]) Phone.get(phone.game(), "messageChars")).length;
    }

    @Test
    public void loadingEndsAndBothPagesFadeBeforeThePoem() {
        // Screen 12 is reached only after loading has finished, so progress must already be 100
        // there.
        phone.launch().waitFor(() -> phone.field("screen") == 12);
        assertEquals(100, phone.field("progress"));
        assertEquals(false, Phone.get(phone.game(), "loading"));
        phone.waitFor(() -> phone.field("stage") == 1).waitScreen(13);
        phone.press(Phone.SELECT);
        // The first key jumps the poem's tick to at least 70 instead of stepping it.
        assertTrue("a key shows the whole poem", phone.field("tick") >= 70);
        phone.press(Phone.SELECT).waitScreen(14);
    }

    @Test
    public void titleItemsCycleBothWays() {
        phone.launch().waitScreen(13).press(Phone.SELECT).press(Phone.SELECT).waitScreen(14);
        phone.press(Phone.RIGHT);
        assertTrue("the first key only skips the animation", phone.field("tick") >= 60);
        assertEquals(0, phone.field("selectorCursor"));
        // After the animation, RIGHT and KEY_NUM6 each move the cursor once: 0 to 2.
        phone.frames(2).press(Phone.RIGHT).press(Canvas.KEY_NUM6);
        assertEquals(2, phone.field("selectorCursor"));
        // LEFT and KEY_NUM4 each move back one: 2, 1, 0, then a wrap to 5.
        phone.press(Phone.LEFT).press(Canvas.KEY_NUM4).press(Canvas.KEY_NUM4);
        assertEquals(5, phone.field("selectorCursor"));
        phone.press(Phone.RIGHT);
        assertEquals(0, phone.field("selectorCursor"));
    }

    @Test
    public void infoTextsScrollAndReturnToTheTitle() {
        phone.toTitle();
        for (int item = 2; item <= 4; item++) {
            phone.choose(item).waitScreen(90);
            // Items 2 to 4 show texts 1 to 3.
            assertEquals(Resources.TEXTS[item - 1].length(), textLength());
            phone.press(Phone.SELECT).waitScreen(14);
        }
        // Item 3 returns to the title by itself, with no key pressed.
        phone.choose(3).waitScreen(90).waitScreen(14);
    }

    @Test
    public void newGameShowsTheStoryThenPlays() {
        phone.toTitle();
        phone.choose(0).waitScreen(90);
        assertEquals(Resources.TEXTS[0].length(), textLength());
        phone.press(Phone.SELECT).waitScreen(100);
    }

    @Test
    public void continueWithoutASaveStartsANewGame() {
        phone.toTitle();
        phone.choose(1).waitScreen(90);
        // It shows the same story text as a new game.
        assertEquals(Resources.TEXTS[0].length(), textLength());
    }

    @Test
    public void quitEndsTheMidlet() {
        phone.toTitle();
        Object midlet = phone.midlet();
        // Item 5 ends the MIDlet, seen as a change of the current MIDlet object.
        phone.choose(5).waitFor(() -> phone.midlet() != midlet);
    }
}
