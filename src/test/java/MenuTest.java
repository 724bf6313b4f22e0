/*
 * Drives the title, main menu, instruction and about screens through Phone's keys and reads the
 * canvas fields that they set. One test builds a StringTable straight from a stream that hands
 * over at most four bytes a read.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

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
		// The pixel only takes this colour once the title art has loaded, so the test waits for
		// it.
		waitFor( () -> pixel( 60, 30 ) == 0x781414 );
		press( 51 );
		waitFor( () -> menu.state == 1 );
	}

	@Test
	public void mainMenuCyclesBothWaysAndChooses() {
		goTo( 1 );
		press( LEFT );
		// LEFT and key 4 both step back through the entries, and after two steps SELECT opens
		// state 3.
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
		// SOFT2 opens the same screen as the first entry, state 2.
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
		// Pages round up, so 13 lines make (13+5)/6 = 3 pages.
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
	public void instructionTextIsReadWholeFromAStreamThatDeliversItInPieces() throws Exception {
		byte[] text = "刀剑风云斩".getBytes( "UTF-8" );
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream( bytes );
		// The test writes 2, then 0, 3 and 5, then the UTF-8 byte length and the text, and expects
		// entries split at characters 3 and 5.
		out.writeShort( 2 );
		out.writeShort( 0 );
		out.writeShort( 3 );
		out.writeShort( 5 );
		out.writeInt( text.length );
		out.write( text );
		StringTable table = new StringTable( new DataInputStream( new ByteArrayInputStream( bytes.toByteArray() ) {
			public int read( byte[] b, int off, int len ) {
				// Each read returns at most 4 bytes, so the whole text only arrives if StringTable
				// reads until it has every byte.
				return super.read( b, off, Math.min( len, 4 ) );
			}
		} ) );
		assertEquals( "刀剑风", table.getString( 0 ) );
		assertEquals( "云斩", table.getString( 1 ) );
	}

	@Test
	public void aboutSplitsItsLinesByCharWidths() {
		goTo( 3 );
		assertEquals( "刀剑风云斩 乐游坊www.gamesite.example", game.pageText );
		int length = 0;
		for ( int i = 0; i < game.charWidths.length; i++ ) {
			length += game.charWidths[i];
		}
		// The widths must add up to the whole text, or drawTextPage would leave characters out.
		assertEquals( game.pageText.length(), length );
		press( SOFT2 );
		waitFor( () -> menu.state == 1 );
	}
}
