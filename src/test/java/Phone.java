/*
 * Starts the game in MicroEmulator's headless host and holds it in static fields that every test
 * shares. press and hold send key events through the host, then wait until paint has reset
 * pressedKey, so every step has been drawn before the test looks. inGame runs code on the event
 * thread and carries its failure back, and goTo and waitFor poll for the state that follows.
 */
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Starts Gamelet in MicroEmulator's headless host, as the emulator starts it, and plays it through
 * the host's key events. Key codes are the default device's (see ../shared/NOTES.md).
 */
public class Phone {
	public static final int SOFT1 = -6, SOFT2 = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	public static Gamelet midlet;
	public static ReaderCanvas game;
	public static MenuScreen menu;
	public static Battle hud;

	public static void start() {
		// The system class loader loads the game, so tests can cast to its classes and read their
		// static fields.
		Headless.main( new String[] { "--appclassloader", "system", "Gamelet" } );
		midlet = (Gamelet) MIDletBridge.getCurrentMIDlet();
		// The loop has started once MenuScreen exists and is in state 0.
		waitFor( () -> midlet.game != null && midlet.game.menu != null && midlet.game.menu.state == 0 );
		game = midlet.game;
		menu = game.menu;
		hud = menu.hud;
	}

	/** Presses and releases a key, and returns once a frame has drawn with it. */
	public static void press( int keyCode ) {
		hold( keyCode );
		display().keyReleased( keyCode );
	}

	public static void hold( int keyCode ) {
		display().keyPressed( keyCode );
		// Waiting for an empty serial call first lets the event thread reach this point before the
		// reset of pressedKey is watched.
		inGame( () -> {} );
		waitFor( () -> game.pressedKey == 268435455 );
	}

	public static void release( int keyCode ) {
		display().keyReleased( keyCode );
	}

	/** Runs the code on the host's event thread, between two frames of the game. */
	public static void inGame( Runnable code ) {
		CountDownLatch done = new CountDownLatch( 1 );
		Throwable[] failure = new Throwable[1];
		// Exceptions are caught on the event thread and thrown again here, so an assert inside
		// fails the test instead of being lost; the test waits at most 20 seconds.
		Display.getDisplay( midlet ).callSerially( () -> {
			try {
				code.run();
			} catch ( Throwable t ) {
				failure[0] = t;
			}
			done.countDown();
		} );
		try {
			assertTrue( done.await( 20, TimeUnit.SECONDS ) );
		} catch ( InterruptedException e ) {
			throw new AssertionError( e );
		}
		if ( failure[0] != null ) {
			throw new AssertionError( failure[0] );
		}
	}

	/** Sets the state that the game's next update moves to, and waits for it. */
	public static void goTo( int state ) {
		inGame( () -> menu.setPendingState( state ) );
		waitFor( () -> menu.state == state );
	}

	public static void waitFor( BooleanSupplier condition ) {
		// Polls every 10 ms and fails after 30 seconds.
		long end = System.currentTimeMillis() + 30000;
		while ( !condition.getAsBoolean() ) {
			assertTrue( "timed out", System.currentTimeMillis() < end );
			try {
				Thread.sleep( 10 );
			} catch ( InterruptedException e ) {
				throw new AssertionError( e );
			}
		}
	}

	/** The colour at x, y of what the host shows. */
	public static int pixel( int x, int y ) {
		int[] rgb = new int[1];
		DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB( rgb, 0, 1, x, y, 1, 1 );
		// The mask drops the alpha byte, leaving 0xRRGGBB.
		return rgb[0] & 0xFFFFFF;
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}
}
