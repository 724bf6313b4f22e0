/*
 * Plays fights through Phone's key events on one game started for the whole class. startFight
 * reaches a fight from the select screen, while knockOut, keepApart and runOutTheClock change
 * fighter and round fields through inGame, so those changes fall between frames. Tests then wait
 * on menu states (1 main menu, 16 fight, 18 and 19 end screens, 20 pause) and hud phases (2 while
 * fighting, 4 and 6 between rounds, 0 before the next card) as the game sets them.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class MatchTest extends Phone {
	@BeforeClass
	public static void startGame() {
		start();
	}

	/** Chooses the fighter on the select screen, skips the versus card and waits for the fight. */
	private static void startFight( int fighter ) {
		goTo( 2 );
		// The cursor starts on fighter 1, and each RIGHT moves it one place.
		for ( int i = 1; i < fighter; i++ ) {
			press( RIGHT );
		}
		press( SELECT );
		waitFor( () -> menu.state == 16 );
		// Key 5 skips the versus card; phase 2 is the running fight.
		press( 53 );
		waitFor( () -> hud.phase == 2 );
	}

	private static void knockOut( Fighter fighter ) {
		waitFor( () -> hud.phase == 2 );
		inGame( () -> {
			// With health 1, any hit of 4 ends the round.
			fighter.health = 1;
			fighter.takeHit( 4 );
		} );
	}

	private static void keepApart() {
		inGame( () -> hud.leftFighter.posX = hud.rightFighter.posX = 0 );
	}

	@Test
	public void fighterSelectStartsWithTheFighterUnderTheCursor() {
		goTo( 2 );
		press( LEFT );
		press( SOFT1 );
		waitFor( () -> menu.state == 1 );
		goTo( 2 );
		// From fighter 1, key 4 wraps to 6, then RIGHT and key 6 give 1 and 2, which is why stage
		// 2 is expected; SOFT2 confirms like SELECT.
		press( 52 );
		press( RIGHT );
		press( 54 );
		press( SOFT2 );
		waitFor( () -> menu.state == 16 );
		assertEquals( 2, hud.leftFighter.stage );
		// Phase 0 is the versus card that state 16 opens with.
		assertEquals( 0, hud.phase );
	}

	@Test
	public void matchIsBestOfThreeAgainstEachOpponent() {
		startFight( 1 );
		int opponent = hud.rightFighter.stage;
		knockOut( hud.rightFighter );
		waitFor( () -> hud.roundNumber == 2 );
		// A second round keeps the same opponent and the first round's win.
		assertEquals( opponent, hud.rightFighter.stage );
		assertEquals( 1, hud.leftFighter.wins );
		knockOut( hud.rightFighter );
		waitFor( () -> hud.phase == 4 );
		waitFor( () -> hud.phase == 0 );
		assertEquals( 2, hud.stageIndex );
		// The next stage's opponent follows on, wrapping after six: opponent 6 is followed by 1,
		// and the wins start again at 0.
		assertEquals( opponent % 6 + 1, hud.rightFighter.stage );
		assertEquals( 0, hud.leftFighter.wins );

		press( 53 );
		// Losing the match ends on state 19.
		loseMatchAndLeave( hud.leftFighter, 19 );

		startFight( 1 );
		// At stage 6, winning the match ends on state 18 instead of a next stage.
		inGame( () -> hud.stageIndex = 6 );
		loseMatchAndLeave( hud.rightFighter, 18 );
	}

	/** Knocks the fighter out in two rounds, waits for the end screen and leaves it by the right soft key. */
	private static void loseMatchAndLeave( Fighter loser, int endState ) {
		knockOut( loser );
		waitFor( () -> hud.roundNumber == 2 );
		knockOut( loser );
		waitFor( () -> menu.state == endState );
		press( SOFT2 );
		waitFor( () -> menu.state == 1 );
	}

	@Test
	public void movesAnswerTheirKeysAndTheOpponentFightsBack() {
		startFight( 1 );
		// The fighter stands with getDrawY 58 at the start of a fight.
		assertEquals( 98, hud.leftFighter.getDrawY() + 40 );
		keepApart();
		press( 53 );
		waitFor( () -> hud.leftFighter.state == 9 );
		waitFor( () -> hud.leftFighter.state == 0 );
		// Key 6 then 5 gives state 11 where 5 alone gives 9, a run that Battle finds in its key
		// history.
		press( 54 );
		press( 53 );
		waitFor( () -> hud.leftFighter.state == 11 );
		waitFor( () -> hud.leftFighter.state == 0 );
		press( 51 );
		waitFor( () -> hud.leftFighter.state == 12 && hud.leftFighter.height > 0 );
		waitFor( () -> hud.leftFighter.state == 0 );

		inGame( () -> {
			hud.leftFighter.posX = 20;
			hud.rightFighter.posX = 0;
		} );
		// Holding 4 with the opponent behind blocks and walks the player left; holding 6 walks
		// right.
		hold( 52 );
		waitFor( () -> hud.leftFighter.blocking && hud.leftFighter.posX < 16 );
		release( 52 );
		hold( 54 );
		waitFor( () -> hud.leftFighter.posX > 24 );
		release( 54 );
		keepApart();
		// Left alone, the opponent starts an attack of its own, state 9 or above.
		waitFor( () -> hud.rightFighter.state >= 9 );
	}

	@Test
	public void hitsCostHealthBlocksPushBackAndFighterOneVibrates() {
		startFight( 1 );
		Device device = DeviceFactory.getDevice();
		int[] vibrated = { 0 };
		inGame( () -> {
			Fighter player = hud.leftFighter, opponent = hud.rightFighter;
			// The proxy records the vibrate argument and forwards every call to the real device.
			DeviceFactory.setDevice( (Device) Proxy.newProxyInstance( getClass().getClassLoader(), new Class[] { Device.class },
					( proxy, method, args ) -> {
						if ( method.getName().equals( "vibrate" ) ) {
							vibrated[0] = (Integer) args[0];
						}
						return method.invoke( device, args );
					} ) );
			player.posX = 40;
			opponent.posX = 34;
			player.setState( 0, 0 );
			opponent.setState( 11, 2 );
			opponent.checkAttackHit();
			// Restored before the asserts, so a failing assert never leaves the proxy installed.
			DeviceFactory.setDevice( device );
			// A hit in attack state 11, step 2, from 6 pixels away costs 2*4+3 = 11, so 100
			// becomes 89, and puts the player in state 4.
			assertEquals( 100 - ( 2 * 4 + 3 ), player.health );
			assertEquals( 4, player.state );

			player.setState( 0, 0 );
			player.blocking = true;
			opponent.checkAttackHit();
			// A blocked hit costs nothing, pushes the attacker back 20 from 34 to 14, and puts the
			// player in state 6.
			assertEquals( 34 - 20, opponent.posX );
			assertEquals( 6, player.state );
			assertEquals( 89, player.health );
		} );
		// The vibration lasts 100 ms, the duration that notifyEvent passes on.
		assertEquals( 100, vibrated[0] );
	}

	/** Sets both healths, apart so that no hit changes them, and lets 61 seconds pass on the round clock. */
	private static void runOutTheClock( int playerHealth, int opponentHealth ) {
		inGame( () -> {
			hud.leftFighter.posX = hud.rightFighter.posX = 0;
			hud.leftFighter.health = playerHealth;
			hud.rightFighter.health = opponentHealth;
			// Moving the start back by 61000 ms makes the round clock read 61 seconds at once.
			hud.startTime -= 61000;
		} );
		waitFor( () -> hud.phase == 6 );
	}

	@Test
	public void timeUpGoesToTheHealthierFighterAndATieToThePlayer() {
		startFight( 1 );
		// Equal health, 60 and 60, gives the round to the player.
		runOutTheClock( 60, 60 );
		assertEquals( 1, hud.leftFighter.wins );
		waitFor( () -> hud.roundNumber == 2 && hud.phase == 2 );
		runOutTheClock( 40, 60 );
		assertEquals( 1, hud.rightFighter.wins );
	}

	@Test
	public void pauseHoldsTheClockAndOffersItsEntries() throws Exception {
		startFight( 1 );
		press( SOFT2 );
		waitFor( () -> menu.state == 20 );
		// In the pause state the elapsed time stays fixed, and SOFT1 resumes the fight.
		long elapsed = hud.getElapsedMillis();
		Thread.sleep( 300 );
		assertEquals( elapsed, hud.getElapsedMillis() );
		press( SOFT1 );
		waitFor( () -> menu.state == 16 && hud.getElapsedMillis() > elapsed );

		press( SOFT2 );
		waitFor( () -> menu.state == 20 );
		press( DOWN );
		press( SELECT );
		// The second pause entry starts blinkTimer, and key 3 stops it.
		assertTrue( menu.blinkTimer > 0 );
		press( 51 );
		assertEquals( 0, menu.blinkTimer );
		press( 56 );
		// The sound entry switches volume between 0 and 255 and rewrites its four-character label.
		press( SELECT );
		assertEquals( 0, SoundPlayer.volume );
		assertEquals( "音效 关", entry( 2 ) );
		press( 53 );
		assertEquals( 255, SoundPlayer.volume );
		assertEquals( "音效 开", entry( 2 ) );
		press( DOWN );
		// The entry after sound leaves for the main menu.
		press( SELECT );
		waitFor( () -> menu.state == 1 );
	}

	private static String entry( int index ) throws Exception {
		java.lang.reflect.Field text = MenuScreen.class.getDeclaredField( "menuText" );
		text.setAccessible( true );
		// Entries of menuText are four characters long, so entry 2 is characters 8 to 11.
		return text.get( menu ).toString().substring( index * 4, index * 4 + 4 );
	}

	@Test
	public void keyHistoryMatchesARunAnywhereAndOtherKeysClearIt() {
		goTo( 1 );
		Battle.clearKeyHistory();
		Battle.recordKey( 54 );
		Battle.recordKey( 53 );
		// Digits go into the history as hex digits with the latest lowest: 6 then 5 gives 0x65,
		// 0x5 matches the last key alone, and 0x56 is in the wrong order.
		assertTrue( Battle.matchKeyHistory( 0x65 ) );
		assertTrue( Battle.matchKeyHistory( 0x5 ) );
		assertFalse( Battle.matchKeyHistory( 0x56 ) );
		Battle.recordKey( 49 );
		// A run still matches with keys after it, 0x651 here, but a key that is not a digit
		// empties the history.
		assertTrue( Battle.matchKeyHistory( 0x65 ) );
		Battle.recordKey( SELECT );
		assertFalse( Battle.matchKeyHistory( 0x5 ) );
	}
}
