/*
 * Checks the exit entry of the main menu: once the midlet is gone, a state set afterwards stays
 * pending because no update runs.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest extends Phone {
	@Test
	public void exitEntryEndsTheLoopAndTheMidlet() throws Exception {
		start();
		goTo( 1 );
		press( LEFT );
		press( SELECT );
		waitFor( () -> Gamelet.instance == null );
		menu.setPendingState( 0 );
		Thread.sleep( 500 );
		assertEquals( 0, menu.pendingState );
	}
}
