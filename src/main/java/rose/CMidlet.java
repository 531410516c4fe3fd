/*
 * Entry MIDlet: runs the launch-count check once per process, then starts the game thread. On
 * expiry startApp returns early, leaving the message form on screen.
 */
package rose;

import com.brabetix.billing.midp.TrialOnLaunches;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameView;

public class CMidlet extends MIDlet {
    private static boolean isMasTrialStarted = false;
    
    protected void startApp() throws MIDletStateChangeException {
    	// Static flag, so a later startApp, such as a resume after pause, skips the check.
    	if(!isMasTrialStarted){
    		if (TrialOnLaunches.expirationOnLaunches(this))
        		return;
        	isMasTrialStarted = true;
        	// Releases any screen deferred during the check.
        	TrialOnLaunches.setIsCheckedExpiration();
        }
    	startGame();
    }
    public final void destroyApp(boolean conditional) throws     MIDletStateChangeException {
        notifyDestroyed();
    }
    public final void pauseApp() {
    }
    
    public final void startGame() throws MIDletStateChangeException {
        app.startThread();
    }
    
    
    public GameView app;
    
    public static CMidlet instance;

    public CMidlet()
    {
    	instance = this;
        app = new GameView();
    }
}
