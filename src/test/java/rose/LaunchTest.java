/*
 * Launches the game once in the emulated phone and checks that the game canvas becomes current and
 * that its loop keeps advancing tick with running still true.
 */
package rose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class LaunchTest {
    private final Phone phone = new Phone();

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void launchShowsTheGameAndRunsItsLoop() {
        phone.launch();
        assertEquals("unnamed.GameView", phone.current().getClass().getName());
        int tick = phone.field("tick");
        // Needing more than three ticks past the sampled value shows that frames keep coming after
        // launch, not just that a first one was drawn.
        phone.waitFor(() -> phone.field("tick") > tick + 3);
        assertTrue((Boolean) Phone.get(phone.game(), "running"));
    }
}
