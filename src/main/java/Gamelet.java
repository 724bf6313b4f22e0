/*
 * Entry point for the app. On the first startApp it runs the trial launch check and stops if that
 * check returns true. Otherwise it builds one ReaderCanvas, shows it and runs it on its own
 * thread.
 */
import com.fourthpass.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Gamelet extends MIDlet {
	public ReaderCanvas game;
	public static Gamelet instance;
	
	
	/**
	 * Static, so the trial check runs at most once per VM even if startApp is called again after a
	 * pause.
	 */
	private static  boolean trialStarted=false;

	public void startGame() {
		// The guard stops repeated startApp calls from creating a second canvas and thread.
		if ( this.game != null )
			return;
		instance = this;
		this.game = new ReaderCanvas();
		Display.getDisplay(this).setCurrent(game);
		new Thread(game).start();
	}

protected void startApp() throws MIDletStateChangeException {
	if(!trialStarted) {
		trialStarted=true;
		if(TrialOnLaunches.expirationOnLaunches(this)) {
		return;
		}else{
		TrialOnLaunches.aptxsCheckedExpiration();
		}
	}
startGame();
}

	public void destroyApp( boolean unconditional ){
		instance = null;
	}
	public void pauseApp(){
	}
}
