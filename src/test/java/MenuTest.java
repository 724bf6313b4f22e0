import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest extends Phone {
	@BeforeClass
	public static void startGame() {
		start();
	}

	@Test
	public void titleLoadsItsArtAndAnyKeyOpensTheMainMenu() {
		goTo( 0 );
		assertEquals( 1, game.counter );
		waitFor( () -> pixel( 60, 30 ) == 0x781414 );
		press( 51 );
		waitFor( () -> menu.state == 1 );
	}

	@Test
	public void mainMenuCyclesBothWaysAndChooses() {
		goTo( 1 );
		press( LEFT );
		press( 52 );
		press( SELECT );
		waitFor( () -> menu.state == 3 );
		goTo( 1 );
		press( 54 );
		press( RIGHT );
		press( RIGHT );
		press( RIGHT );
		press( 53 );
		waitFor( () -> menu.state == 2 );
		goTo( 1 );
		press( SOFT2 );
		waitFor( () -> menu.state == 2 );
	}

	@Test
	public void instructionsPageSixLinesAtATime() {
		goTo( 1 );
		press( RIGHT );
		press( SELECT );
		waitFor( () -> menu.state == 4 );
		assertTrue( game.lineCount > 6 );
		assertEquals( ( game.lineCount + 5 ) / 6, game.pageCount );
		assertFalse( game.textList.getString( 0 ).isEmpty() );
		press( DOWN );
		assertEquals( 1, game.pageIndex );
		press( 56 );
		assertEquals( game.pageCount - 1, game.pageIndex );
		press( UP );
		assertEquals( game.pageCount - 2, game.pageIndex );
		press( SOFT2 );
		waitFor( () -> menu.state == 1 );
	}

	@Test
	public void aboutSplitsItsLinesByCharWidths() {
		goTo( 3 );
		assertEquals( "刀剑风云斩 乐游坊www.gamesite.example", game.pageText );
		int length = 0;
		for ( int i = 0; i < game.charWidths.length; i++ ) {
			length += game.charWidths[i];
		}
		assertEquals( game.pageText.length(), length );
		press( SOFT2 );
		waitFor( () -> menu.state == 1 );
	}
}
