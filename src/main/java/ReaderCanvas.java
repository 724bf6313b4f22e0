/*
 * Runs the game's frame loop, turns the host's key events into the key codes that MenuScreen
 * reads, and draws the instruction and about pages. run builds the MenuScreen and loads its
 * assets, then about every 100 ms calls update, repaint and serviceRepaints, so render finishes
 * before the next sleep. keyPressed stores a mapped code in pressedKey on the event thread, and
 * paint resets it after render, so each press acts in one frame. heldKey keeps the raw code until
 * that same key is released.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas and frame loop. MenuScreen compares pressedKey against number keys 48..57, the
 * game actions UP 1, LEFT 2, RIGHT 5, DOWN 6, select 20 and the soft keys 21 (left) and 22 (right);
 * 268435455 means no key.
 */
public class ReaderCanvas extends Canvas implements Runnable {
	public static Font font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
	public String pageText = "乐游坊" + "www.gamesite.example";
	/**
	 * Character counts of consecutive slices of pageText, one slice per line in drawTextPage; with
	 * the text set here, 0, 0, 3 and 20 leave two empty lines and then cover all 23 characters,
	 * and a sum larger than the text's length would make drawSubstring throw.
	 */
	public int[] charWidths = { 0, 0, 3, 20 };
	public StringTable textList;
	public int lineCount;
	public int pageCount;
	public int pageIndex;
	public int counter;
	public int pressedKey = 268435455;
	public int heldKey;
	public MenuScreen menu;
	private boolean running = true;

	public void run() {
		this.menu = new MenuScreen( this );
		this.menu.initAssets();
		this.menu.loadUiImages();
		this.menu.setPendingState( 0 );
		while ( this.running ) {
			this.menu.update();
			repaint();
			serviceRepaints();
			try {
				Thread.sleep( 100 );
			} catch ( InterruptedException e ) {
			}
		}
	}

	protected void paint( Graphics g ) {
		if ( this.menu == null )
			return;
		this.menu.render( g );
		// Resetting only after render lets both update and render see the press of this frame, and
		// no later frame acts on it again.
		this.pressedKey = 268435455;
	}

	protected void keyPressed( int keyCode ) {
		// Battle gets the raw key code, before the mapping below.
		Battle.recordKey( keyCode );
		this.heldKey = keyCode;
		if ( keyCode >= 48 && keyCode <= 57 ) {
			this.pressedKey = keyCode;
		} else if ( keyCode == -6 ) {
			this.pressedKey = 21;
		} else if ( keyCode == -7 ) {
			this.pressedKey = 22;
		} else {
			int action = getGameAction( keyCode );
			// The other game actions pass on as MIDP's constants (UP 1, LEFT 2, RIGHT 5, DOWN 6);
			// FIRE becomes 20, and a key with no action gives 0.
			this.pressedKey = action == FIRE ? 20 : action;
		}
	}

	protected void keyReleased( int keyCode ) {
		// Releasing an earlier key while a later one is held leaves heldKey on the later one.
		if ( keyCode == this.heldKey )
			this.heldKey = 0;
	}

	public void drawTextList( Graphics g ) {
		switch ( this.pressedKey ) {
		case 1:
		case 2:
		case 50:
		case 52:
			// UP, LEFT and the digit keys 2 and 4 page back; RIGHT, DOWN, 6 and 8 page forward.
			this.pageIndex = MenuScreen.prevIndex( this.pageIndex, this.pageCount, false );
			break;
		case 5:
		case 6:
		case 54:
		case 56:
			this.pageIndex = MenuScreen.nextIndex( this.pageIndex, this.pageCount, false );
			break;
		case 22:
			// Only asks for the main menu at the next update, so this frame still draws the page.
			this.menu.setPendingState( 1 );
		}
		this.menu.fillBackground( g, 0 );
		g.setColor( 16777215 );
		for ( int i = 0; i < 6; i++ ) {
			// Page p shows entries p*6 to p*6+5, so page 2 shows 12 to 17, 16 pixels apart from y
			// 2; anchor 20 is TOP|LEFT.
			g.drawString( this.textList.getString( this.pageIndex * 6 + i ), 4, 2 + i * 16, 20 );
		}
		drawRightSoftKey( g, "主菜单", 16777215 );
	}

	public void drawTextPage( Graphics g ) {
		if ( this.pressedKey == 22 ) {
			this.menu.setPendingState( 1 );
		}
		this.menu.fillBackground( g, 0 );
		g.setColor( 16777215 );
		int start = 0;
		for ( int i = 0; i < this.charWidths.length; i++ ) {
			// Anchor 17 is TOP|HCENTER, so each slice is centred on x 64 of the 128-pixel screen.
			g.drawSubstring( this.pageText, start, this.charWidths[i], 128 >> 1, 2 + i * 16, 17 );
			start += this.charWidths[i];
		}
		drawRightSoftKey( g, "主菜单", 16777215 );
	}

	public void drawLeftSoftKey( Graphics g, String label, int color ) {
		g.setColor( color );
		// Anchor 36 is BOTTOM|LEFT, which places the label in the bottom-left corner with its
		// baseline area ending at y 116.
		g.drawString( label, 1, 116, 36 );
	}

	public void drawRightSoftKey( Graphics g, String label, int color ) {
		g.setColor( color );
		// Anchor 40 is BOTTOM|RIGHT, which puts the label against the right edge at x 127.
		g.drawString( label, 127, 116, 40 );
	}

	public void doNothing() {
	}

	public void stop() {
		// The loop in run ends after its current frame, so no further update runs.
		this.running = false;
		Gamelet midlet = Gamelet.instance;
		midlet.destroyApp( true );
		midlet.notifyDestroyed();
	}

	public static void notifyEvent( int strength, int duration ) {
		// Only the duration reaches vibrate; strength is not used.
		Display.getDisplay( Gamelet.instance ).vibrate( duration );
	}
}
