/*
 * Launches the game again and again in one emulator, and checks that after
 * TrialOnLaunches.LAUNCHES launches the midlet creates no game.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import com.fourthpass.billing.midp.TrialOnLaunches;

public class TrialTest {
	/** Each launch gets the emulator's fresh class loader, as a new VM would; the record store stays. */
	private static Object launch( boolean first ) throws Exception {
		if ( first ) {
			// Only the first launch starts the host; the next ones restart the midlet in it.
			Headless.main( new String[] { "--appclasspath", "target/classes", "Gamelet" } );
		} else {
			( (Common) MIDletBridge.getMicroEmulator() ).initMIDlet( true );
		}
		Object midlet = MIDletBridge.getCurrentMIDlet();
		// Reflection reads game because each launch loads Gamelet through its own class loader.
		return midlet.getClass().getField( "game" ).get( midlet );
	}

	@Test
	public void usedUpTrialCreatesNoGame() throws Exception {
		for ( int i = 0; i < TrialOnLaunches.LAUNCHES; i++ ) {
			assertNotNull( "launch " + ( i + 1 ), launch( i == 0 ) );
		}
		// The launch after the allowed ones leaves game null.
		assertNull( launch( false ) );
	}
}
