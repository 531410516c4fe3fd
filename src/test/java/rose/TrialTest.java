/*
 * Checks the launch-counting trial class, which lives in the game's class loader and is reached by
 * name through Phone.call and reflection. The tests cover three cases: a second launch on the same
 * in-memory record store is refused, setCurrent calls are held while the check flag is clear, and
 * the expired message ends the MIDlet through its command.
 */
package rose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Test;

public class TrialTest {
    private static final String TRIAL = "com.brabetix.billing.midp.TrialOnLaunches";

    private final Phone phone = new Phone();

    @After
    public void stop() {
        phone.stop();
    }

    private static String text(Displayable form) {
        // These message forms hold their text in a StringItem at index 0.
        return ((StringItem) ((Form) form).get(0)).getText();
    }

    @Test
    public void secondLaunchOnTheSameStoreIsRefused() {
        phone.launch();
        assertEquals("unnamed.GameView", phone.current().getClass().getName());
        // The second launch shares the first one's record store, so the refusal form replaces the
        // game view.
        phone.launch();
        assertEquals("阿明，谢谢！", text(phone.current()));
        Object midlet = phone.midlet();
        // The form's first command ends the MIDlet, so the current MIDlet object changes.
        phone.command();
        assertNotEquals(midlet, phone.midlet());
    }

    @Test
    public void setCurrentIsDeferredUntilTheCheckAndShowsOnlyTheLastScreenOnce() {
        phone.launch();
        Display display = Display.getDisplay((javax.microedition.midlet.MIDlet) phone.midlet());
        Displayable game = phone.current();
        Form first = new Form("a");
        Form last = new Form("b");
        // With the flag clear, both setCurrent calls are held and the game stays current even
        // after the event queue is drained.
        phone.call(TRIAL, "clearIsCheckedExpiration");
        phone.call(TRIAL, "setCurrent", display, first);
        phone.call(TRIAL, "setCurrent", display, last);
        phone.settle();
        assertSame(game, phone.current());
        // Setting the flag shows only the last held screen.
        phone.call(TRIAL, "setIsCheckedExpiration");
        assertSame(last, phone.settle().current());
        display.setCurrent(game);
        // The held screen was already shown once, so setting the flag again leaves the game in
        // place.
        phone.call(TRIAL, "setIsCheckedExpiration");
        assertSame(game, phone.settle().current());

        phone.call(TRIAL, "clearIsCheckedExpiration");
        phone.call(TRIAL, "setCurrent", display, first);
        // Clearing the flag again drops the held first form, so the game stays current.
        phone.call(TRIAL, "clearIsCheckedExpiration");
        phone.call(TRIAL, "setIsCheckedExpiration");
        assertSame(game, phone.settle().current());
    }

    @Test
    public void expiredMessageShowsTheTextAndItsCommandEndsTheMidlet() {
        phone.launch();
        Object midlet = phone.midlet();
        phone.call(TRIAL, "displayExpiredMessage");
        phone.settle();
        assertEquals("This trial application has expired. Please download the full version", text(phone.current()));
        phone.command();
        assertNotEquals(midlet, phone.midlet());
    }
}
