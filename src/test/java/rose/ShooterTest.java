/*
 * Drives the game through Phone to the shooter floor with toShooter, then checks its state by
 * reflection: the vars array, rows of the actors table, and a char in the data array. Every test
 * starts from a new game on a new Phone, so each one replays the intro, the talk and the elevator
 * first. The helpers offAim, face and fireAt steer the player toward an enemy. Each of them
 * returns false, so inside waitFor they keep acting frame by frame until the other side of the ||
 * becomes true.
 */
package rose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

/** Floor 2, the shooter: firing, enemies, the timer, results and endings. */
public class ShooterTest {
    /**
     * The offset of the "globals" label in the game's program; enemiesLeft adds
     * Resources.ENEMIES_LEFT to it to index the data array.
     */
    private static final int GLOBALS = Resources.program().labels.get("globals");

    private final Phone phone = new Phone();

    @After
    public void stop() {
        phone.stop();
    }

    private int enemiesLeft() {
        return ((char[]) Phone.get(phone.game(), "data"))[GLOBALS + Resources.ENEMIES_LEFT];
    }

    /** How far enemy i is off the centre of the view, in degrees: above zero it is to the right. */
    private int offAim(int i) {
        // The y difference is the player's minus the enemy's, so a smaller actor column 1 counts
        // as a positive angle. For example, an enemy 10 to the right on the same row gives
        // atan2(0, 10) = 0 degrees, and one 10 lower in column 1 gives 90.
        double angle = Math.toDegrees(Math.atan2(phone.var(9) - phone.actor(i, 1), phone.actor(i, 0) - phone.var(8)));
        // var 7 holds the heading at 1024 per degree, as 90 << 10 in walkToTrigger shows. The %
        // 360 can leave a value as low as -359, so adding 540 makes it positive before the second
        // % 360, and subtracting 180 gives -180 to 179. For example, a heading of 10 and an angle
        // of 350 give -340, then 200, then 200, then 20.
        return (int) Math.round(((phone.var(7) / 1024.0 - angle) % 360 + 540) % 360 - 180);
    }

    /** Turns a step toward enemy i when it is off the crosshair; false, to go on waiting. */
    private boolean face(int i) {
        int off = offAim(i);
        // Offsets from -8 to 7 count as aimed. Outside them, one turn key moves toward the enemy.
        if (off > 7 || off < -8) {
            phone.press(off > 0 ? Phone.RIGHT : Phone.LEFT);
        }
        phone.frames(1);
        // Always false, so waitFor goes on calling this until its other condition holds.
        return false;
    }

    /** One move of a player fighting enemy i: turn to it, close in to firing range, or fire. */
    private boolean fireAt(int i) {
        int off = offAim(i);
        if (off > 7 || off < -8) {
            return face(i);
        }
        // Column 7 above 400 is out of firing range, as
        // enemiesOffTheCrosshairOrOutOfRangeAreNotHit shows, so the player steps forward instead.
        if (phone.actor(i, 7) > 400) {
            phone.press(Phone.UP);
        } else {
            // Waiting for var 38 above 10 keeps the shot from landing at the low energy where
            // aShotWithoutEnoughEnergyDoesNothing shows a shot is ignored.
            phone.waitFor(() -> phone.var(38) > 10).press(Canvas.KEY_NUM5);
        }
        phone.frames(1);
        return false;
    }

    @Test
    public void theShooterFloorShowsWavesTheTimerAndItsOwnMenu() {
        phone.toShooter();
        assertEquals(0, phone.var(44));
        // The OR is zero only when both vars are zero.
        assertEquals(0, phone.var(50) | phone.var(52));
        int timer = phone.var(39);
        phone.frames(3);
        // The timer must have dropped within three frames but not yet reached zero.
        assertTrue("the timer counts down", phone.var(39) < timer && phone.var(39) > 0);
        phone.press(Phone.SOFT_LEFT).waitScreen(195);
        assertEquals(4, phone.var(29));
    }

    @Test
    public void aShotCostsEnergyAndKillsKindOneAtOnce() {
        phone.toShooter();
        phone.press(Canvas.KEY_NUM5);
        assertEquals(95, phone.var(38));
        assertEquals(1, phone.var(42));
        // Fires until enemy 0's column 2 reaches 0. Enemy 0 is kind 1, which one hit kills.
        phone.pressUntil(Canvas.KEY_NUM5, 10, () -> phone.actor(0, 2) == 0);
        // The count of enemies drops from three to two, as the clearing test's three enemies show.
        phone.waitFor(() -> enemiesLeft() == 2);
        assertEquals(1, phone.var(45));
    }

    @Test
    public void aShotWithoutEnoughEnergyDoesNothing() {
        phone.toShooter();
        // Below the cost of a shot, so energy, the shot count in var 42 and enemy 0 must all stay
        // as they were.
        phone.setVar(38, 5);
        phone.press(Canvas.KEY_NUM5);
        assertEquals(5, phone.var(38));
        assertEquals(0, phone.var(42));
        assertEquals(1, phone.actor(0, 2));
    }

    @Test
    public void enemiesOffTheCrosshairOrOutOfRangeAreNotHit() {
        phone.toShooter();
        // One turn left brings enemy 1 under the crosshair while it is still beyond range.
        phone.press(Phone.LEFT).frames(2);
        assertEquals("kind 2 is under the crosshair", 1, phone.actor(1, 8));
        assertTrue(phone.actor(1, 7) > 400);
        for (int i = 0; i < 5; i++) {
            phone.press(Canvas.KEY_NUM5).frames(1);
        }
        assertEquals("five shots fired", 5, phone.var(42));
        assertEquals("none hit", 0, phone.var(45));
        // Column 6 holds the kind in its high byte and hit points in its low byte: 2 << 8 | 10 is
        // kind 2 with 10. The next test sees this drop to 5 after one hit.
        assertEquals(2 << 8 | 10, phone.actor(1, 6));
        assertEquals(1 << 8 | 5, phone.actor(0, 6));
    }

    @Test
    public void hitPointsAboveTheDamageTakeTheHitAndTheSecondHitKills() {
        phone.toShooter();
        phone.setVar(27, 30000); // so that no shot ends the game first
        // The || short-circuits: fireAt runs only while var 45 still shows no hit.
        phone.waitFor(() -> phone.var(45) == 1 || fireAt(1));
        assertEquals("hit and alive", 2 << 8 | 5, phone.actor(1, 6));
        assertEquals(1, phone.actor(1, 2));
        phone.waitFor(() -> phone.actor(1, 2) != 1 || fireAt(1));
        // Column 4 has to reach 14, the dying frames, before the enemy is counted off.
        phone.waitFor(() -> phone.actor(1, 4) >= 14);
        phone.waitFor(() -> enemiesLeft() == 2);
        assertEquals("its dying frames played", 0, phone.actor(1, 2));
    }

    @Test
    public void kindThreeWakesClosesInAndItsShotsHurt() {
        phone.toShooter();
        phone.waitFor(() -> phone.var(45) == 1 || fireAt(2));
        assertEquals(3 << 8 | 5, phone.actor(2, 6));
        // A nonzero column 12 shows that enemy 2 has woken.
        phone.waitFor(() -> phone.actor(2, 12) != 0);
        // Keeps enemy 2 in view until one of its shots takes health in var 27 below 100.
        phone.waitFor(() -> phone.var(27) < 100 || face(2));
    }

    @Test
    public void reverseDrainsTheCharge() {
        phone.toShooter();
        // Waits for at least two units of charge before KEY_NUM7 turns reverse on.
        phone.waitFor(() -> phone.var(58) >= 2);
        phone.press(Canvas.KEY_NUM7);
        assertTrue((Boolean) Phone.get(phone.game(), "reverse"));
        int charge = phone.var(58);
        phone.waitFor(() -> phone.var(58) < charge);
        assertEquals(15, phone.var(11));
    }

    @Test
    public void clearingTheFloorShowsTheResultsThenToBeContinued() {
        phone.toShooter();
        phone.setVar(27, 30000); // so that no shot ends the game first
        for (int i = 0; i < 3; i++) {
            // A final copy of i for the lambdas.
            int enemy = i;
            phone.waitFor(() -> phone.actor(enemy, 2) != 1 || fireAt(enemy));
            phone.waitFor(() -> phone.actor(enemy, 2) == 0);
        }
        phone.waitScreen(250);
        phone.waitFor(() -> phone.field("phase") > 9).press(Phone.SELECT);
        // The int is widened to double with a tolerance of 1, so a phase from 17 to 19 passes.
        assertEquals("a key shows all rivals", 18, phone.field("phase"), 1);
        boolean[] places = new boolean[5];
        for (int i = 63; i <= 67; i++) {
            // Every value of vars 63 to 67 must lie from 0 to 4, or the array throws. Marking all
            // five slots means the five places are all different.
            places[phone.var(i)] = true;
        }
        assertEquals("[true, true, true, true, true]", java.util.Arrays.toString(places));
        phone.frames(2).press(Phone.SELECT).waitScreen(350);
        Object midlet = phone.midlet();
        // The end of the MIDlet shows up as a different current MIDlet object.
        phone.press(Phone.SELECT).waitFor(() -> phone.midlet() != midlet);
    }

    @Test
    public void runningOutOfHealthDropsToTheEndPictureAndTheTitle() {
        phone.toShooter();
        phone.setVar(27, 0);
        phone.waitFor(() -> phone.var(40) >= 2);
        phone.waitScreen(300).press(Phone.SELECT).waitScreen(14);
        // After the end picture, the title starts with pc at 0.
        assertEquals(0, phone.field("pc"));
    }

    @Test
    public void theTimerRunningOutPulsesToTheEndPicture() {
        phone.toShooter();
        phone.setVar(39, 2);
        // Either value is accepted as part of the pulse before the end picture.
        phone.waitFor(() -> phone.var(40) == 5 || phone.var(40) == 1);
        phone.waitScreen(300);
    }

    @Test
    public void continueFromTheTitleResumesTheSavedFloor() {
        phone.toShooter();
        phone.pressUntil(Canvas.KEY_NUM5, 10, () -> phone.actor(0, 2) == 0);
        // Menu row 0 saves to the record store shared by this Phone; the later death and continue
        // then reload that save.
        phone.menuRow(0).waitScreen(100);
        phone.setVar(27, 0);
        phone.waitScreen(300).press(Phone.SELECT).waitScreen(14).frames(2);
        phone.choose(1).waitScreen(100).waitFor(() -> phone.var(14) == 2).frames(2);
        assertEquals(0, phone.var(44));
        assertEquals(100, phone.var(27));
        // Resuming restores the saved actors, not a fresh floor: enemy 0 stays dead and two
        // enemies remain.
        assertEquals("the enemy killed before the save", 0, phone.actor(0, 2));
        assertEquals(2, enemiesLeft());
    }
}
