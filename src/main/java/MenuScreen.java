/*
 * Runs the game's menu and screen state machine. setPendingState stores a requested state, and the
 * next update applies it: it saves the previous state, resets the blink and animation counters,
 * and runs that state's entry work, such as starting sounds or resetting cursors. render draws the
 * current state and reads the canvas's pressed key, so key handling inside render can only queue
 * transitions. initAssets must run before rendering, because it fills the Battle panel's images,
 * the text list and the sounds the screens use.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen {
	public int state;
	public int pendingState;
	public int previousState;
	public int blinkTimer;
	public int animTick;
	private int cursor;
	public ReaderCanvas game;
	/**
	 * Shared by every instance through randomInt. It is assigned only in the constructor, so
	 * randomInt needs a MenuScreen to exist first.
	 */
	private static java.util.Random random; // random numbers generator
	public SpriteSheet sheet;
	private StringBuffer menuText;
	private String mainMenuText;
	public Battle hud;
	private Image background;
	private Image bannerImage;
	public SoundPlayer introSound;
	public SoundPlayer winSound;
	public SoundPlayer loseSound;
	public SoundPlayer[] moveSounds;
	

	public MenuScreen( ReaderCanvas game ) {
		this.pendingState = -1;
		this.previousState = -1;
		this.menuText = new StringBuffer("继续游戏" + "招式列表音效" + " " + "开退出游戏");
		this.mainMenuText = "  开始游戏    游戏说明  关      于  退出游戏  ";
		this.game = game;
		this.state = -1;
		random = new java.util.Random( System.currentTimeMillis() );
		random.setSeed( System.currentTimeMillis() );
	}

	/**
	 * Returns a value in min..max inclusive by folding a random int into max - min + 1 buckets.
	 * For min 1 and max 6 the result is 1 + (abs(n) % 6), so 1 to 6.
	 */
	public static int randomInt( int min, int max ) {
		if ( min == max )
			return min;
		return Math.abs( random.nextInt() ) % ( max - min + 1 ) + min;
	}

	/**
	 * Steps forward one item. Past the end it wraps to 0 when cycle is set, or else stays on the
	 * last item; item 3 of 4 gives 0 or 3.
	 */
	public static int nextIndex( int item, int itemCount, boolean cycle ) {
		item++;
		if ( item >= itemCount )
			item = cycle ? 0 : itemCount - 1;
		return item;
	}

	/**
	 * Mirror of nextIndex: item 0 of 4 gives 3 when cycling, or else stays 0.
	 */
	public static int prevIndex( int item, int itemCount, boolean cycle ) {
		item--;
		if ( item < 0 )
			item = cycle ? itemCount - 1 : 0;
		return item;
	}

	/**
	 * The sheet is opened with limit 0, so nothing is buffered and each readImage pulls the next
	 * frame straight from the stream. The eight reads must keep this order, and the text table
	 * must come after them, because nextFrame hands over the stream positioned just past the last
	 * image.
	 */
	public void initAssets() {
		this.game.pageText = "刀剑风云斩" + " " + this.game.pageText;
		this.game.charWidths[0] = 5;
		this.game.charWidths[1] = 1;
		this.hud = new Battle( this );
		this.sheet = new SpriteSheet( 'r', 0, 0 );
		this.hud.bannerImage = this.sheet.readImage();
		this.hud.stageBackground = this.sheet.readImage();
		this.hud.hitEffectImage = this.sheet.readImage();
		this.background = this.sheet.readImage();
		this.bannerImage = this.sheet.readImage();
		this.hud.numbersImage = this.sheet.readImage();
		this.hud.iconSheet = this.sheet.readImage();
		this.hud.winIcon = this.sheet.readImage();
		this.game.textList = new StringTable( this.sheet.nextFrame() );
		this.game.lineCount = this.game.textList.count;
		// Six lines per page, rounded up: 13 lines give 13 / 6 = 2 pages, plus one for the
		// leftover line, so 3.
		this.game.pageCount = this.game.textList.count / 6;
		if ( this.game.lineCount % 6 != 0 ) {
			this.game.pageCount += 1;
		}
		this.sheet.close();
		this.moveSounds = new SoundPlayer[6];
		for ( int i = 0; i < 6; i++ ) {
			this.moveSounds[i] = new SoundPlayer( i );
		}
		this.introSound = new SoundPlayer( 6 );
		this.loseSound = new SoundPlayer( 7 );
		this.winSound = new SoundPlayer( 8 );
		// Only the header of resource a is read here; the sheet keeps its frame count and offsets
		// for later seekFrame calls after the stream is closed.
		this.hud.resources = new SpriteSheet( 'a', 0, 0 );
		this.hud.resources.close();
	}

	public void loadUiImages() {
		// A frame limit of 72 loads frames 0 to 71 into memory with a 12-image cache. The streams
		// can therefore be closed at once, and loadFrame later decodes frames from memory.
		this.hud.leftTiles = new SpriteSheet( 'p', 72, 12 );
		this.hud.leftTiles.close();
		this.hud.rightTiles = new SpriteSheet( 'f', 72, 12 );
		this.hud.rightTiles.close();
	}

	/**
	 * Draws only the width by height window of image that starts at offsetX, offsetY, placed at x,
	 * y. Anchor 20 is TOP | LEFT. Afterwards the clip is reset to the full 128 by 116 screen, so
	 * callers must not rely on an earlier clip.
	 */
	public static void drawClipped( Graphics g, Image image, int x, int y, int offsetX, int offsetY, int width, int height ) {
		g.setClip( x, y, width, height );
		g.drawImage( image, x - offsetX, y - offsetY, 20 );
		g.setClip( 0, 0, 128, 116 );
	}

	public void update() {
		// With no transition queued (-1) this does nothing. Otherwise it applies the transition
		// once and clears the request, so a state's entry work runs only when that state is
		// entered.
		if ( this.pendingState < 0 )
			return;
		this.game.doNothing();
		this.previousState = this.state;
		this.state = this.pendingState;
		this.pendingState = -1;
		this.blinkTimer = this.animTick = 0;
		switch ( this.state ) {
		case 16:
			// Entering the battle resets the Battle key history, resumes its clock and empties the
			// left tile cache.
			Battle.clearKeyHistory();
			this.hud.resumeClock();
			this.hud.leftTiles.clearCache();
			break;
		case 0:
			this.introSound.playLoop();
			this.game.counter = 1;
			break;
		case 1:
			this.cursor = 0;
			SoundPlayer.stopPlayback();
			this.game.counter = 0;
			break;
		case 2:
			// Level select starts on the first entry and plays its sound, matching
			// renderLevelSelect, which plays moveSounds[cursor] on every move.
			this.cursor = 0;
			hud.leftTiles.clearCache();
			this.moveSounds[this.cursor].playLoop();
			break;
		case 4:
			this.game.pageIndex = 0;
			break;
		case 20:
			this.cursor = 0;
		}
	}

	public void setPendingState( int state ) {
		this.pendingState = state;
	}

	public void fillBackground( Graphics g, int color ) {
		g.setColor( color );
		g.fillRect( 0, 0, 128, 116 );
	}

	public void render( Graphics g ) {
		g.setFont( ReaderCanvas.font );
		switch ( this.state ) {
		case 18:
			if ( this.game.pressedKey == 22 ) {
				setPendingState( 1 );
			}
			fillBackground( g, 0 );
			g.drawString( "获得“第一高手”称号", 64, this.hud.drawPanel( g ) + 20, 17 );
			drawSoftKey( g, "主菜单", 16777215 );
			break;
		case 19:
			if ( this.game.pressedKey == 22 ) {
				setPendingState( 1 );
			}
			fillBackground( g, 0 );
			g.drawString( "==  战    败  ==", 64, this.hud.drawPanel( g ) + 20, 17 );
			drawSoftKey( g, "主菜单", 16777215 );
			break;
		case 16:
			this.hud.keyPressed( this.game.pressedKey );
			this.hud.handleKeyInput( this.game.heldKey );
			this.hud.update();
			this.hud.render( g );
			break;
		case 3:
			this.game.drawTextPage( g );
			break;
		case 0:
			// Any pressedKey other than 268435455 counts as a key press here and leaves the title
			// screen.
			if ( this.game.pressedKey != 268435455 ) {
				setPendingState( 1 );
			}
			this.hud.drawBackground( g );
			g.drawImage( this.background, 9, 2, 20 );
			// The mask below keeps blinkTimer cycling 0 to 7, so the prompt shows for counts 0 to
			// 3 and hides for 4 to 7. Four black copies offset by one pixel, then a white copy on
			// top, give the text an outline.
			if ( this.blinkTimer < 4 ) {
				g.setColor( 0 );
				g.drawString( "按任意键开始", ( 128 >> 1 ) - 1, 60, 17 );
				g.drawString( "按任意键开始", ( 128 >> 1 ) + 1, 60, 17 );
				g.drawString( "按任意键开始", 128 >> 1, 61, 17 );
				g.drawString( "按任意键开始", 128 >> 1, 59, 17 );
				g.setColor( 16777215 );
				g.drawString( "按任意键开始", 128 >> 1, 60, 17 );
			}

			this.blinkTimer++;
			this.blinkTimer &= 7;

			g.setColor( 0 );
			g.drawString( "乐游坊", ( 128 >> 1 ) + 1, 116 - 16 + 1, 33 );
			g.drawString( "www.gamesite.example", ( 128 >> 1 ) + 1, 116, 33 );

			g.setColor( 16777215 );
			g.drawString( "乐游坊", 128 >> 1, 116 - 16, 33 );
			g.drawString( "www.gamesite.example", 128 >> 1, 116 - 1, 33 );
			break;
		case 1:
			renderMainMenu( g );
			break;
		case 2:
			renderLevelSelect( g );
			break;
		case 4:
			this.game.drawTextList( g );
			break;
		case 20:
			renderPauseMenu( g );
		}
	}

	public void drawSoftKey( Graphics g, String label, int color ) {
		this.game.drawRightSoftKey( g, label, color );
	}

	public void drawLabel( Graphics g, String label, int color ) {
		this.game.drawLeftSoftKey( g, label, color );
	}

	private void renderPauseMenu( Graphics g ) {
		int i;
		// blinkTimer is used here as a flag. While it is positive the move list is shown, and any
		// key returns to the entry list; otherwise keys move the cursor over four entries or pick
		// one.
		if ( this.blinkTimer > 0 ) {
			if ( this.game.pressedKey != 268435455 ) {
				this.blinkTimer = 0;
			}
		} else {
			switch ( this.game.pressedKey ) {
			case 1:
			case 50:
				this.cursor = prevIndex( this.cursor, 4, true );
				break;
			case 56:
			case 6:
				this.cursor = nextIndex( this.cursor, 4, true );
				break;
			case 22:
			case 53:
			case 20:
				switch ( this.cursor ) {
				case 0:
					setPendingState( 16 );
					break;
				case 1:
					this.blinkTimer = 1;
					break;
				case 2:
					// Toggles between mute (0) and full volume (255), and rewrites character 11,
					// the last character of the third four-character slot, so that entry reads 音效
					// 开 or 音效 关.
					SoundPlayer.volume=SoundPlayer.volume != 0 ? 0 : 255;
					menuText.setCharAt(11,SoundPlayer.volume != 0 ? '开':'关');
					if ( SoundPlayer.volume > 0 ) {
						hud.playSoundEffect();
					} else {
						SoundPlayer.stopPlayback();
					}
					break;
				case 3:
					setPendingState( 1 );
				}
				break;
			case 21:
				setPendingState( 16 );
			}
		}
		i = this.hud.drawPanel( g );
		this.animTick++;
		// animTick cycles 0 to 3, and the selected entry is highlighted only at 2 or 3, so it
		// flashes two frames out of every four.
		this.animTick &= 3;
		if ( this.blinkTimer > 0 ) {
			g.setColor( 16777215 );
			g.drawString( "5", 10, i, 20 );
			g.drawString( "轻斩", 118, i, 24 );
			i += 17;
			g.drawString( "6-5", 10, i, 20 );
			g.drawString( "重斩", 118, i, 24 );
			i += 17;
			g.drawString( "3", 10, i, 20 );
			g.drawString( "跳斩", 118, i, 24 );
			i += 17;
			g.drawString( "4", 10, i, 20 );
			g.drawString( "格挡", 118, i, 24 );
		} else {
			String str = this.menuText.toString();
			for ( int k = 0; k < 4; k++ ) {
				g.setColor( 16777215 );
				if ( this.cursor == k && this.animTick > 1 ) {
					g.setColor( 4487150 );
				}
				// menuText is split into four-character slots, so entry k is characters 4k to
				// 4k+3.
				g.drawSubstring( str, k * 4, 4, 128 >> 1, i, 17 );
				i += 17;
			}
		}
	}

	private void renderMainMenu( Graphics g ) {
		// Up and down wrap the cursor over four entries. Confirm queues state 2, 4 or 3, or stops
		// the canvas for the last entry.
		switch ( this.game.pressedKey ) {
		case 2:
		case 52:
			this.cursor = prevIndex( this.cursor, 4, true );
			break;
		case 5:
		case 54:
			this.cursor = nextIndex( this.cursor, 4, true );
			break;
		case 22:
		case 53:
		case 20:
			switch ( this.cursor ) {
			case 0:
				setPendingState( 2 );
				break;
			case 1:
				setPendingState( 4 );
				break;
			case 2:
				setPendingState( 3 );
				break;
			case 3:
				this.game.stop();
			}
			break;
		}
		hud.drawBackground( g );
		g.drawImage( this.background, 9, 2, 20 );
		this.animTick++;
		this.animTick &= 3;
		int i = 68;
		g.drawImage( this.bannerImage, 0, i - 1, 0 );
		g.setColor( 16777215 );
		// mainMenuText holds four 8-character slots, so cursor 2 starts at character 16.
		g.drawSubstring( this.mainMenuText, this.cursor << 3, 8, 128 >> 1, i, 17 );
	}

	private void renderLevelSelect( Graphics g ) {
		// Six entries, with manual wrap-around between 0 and 5. Each move plays that entry's
		// sound, and confirm starts the match with a one-based number, so cursor 2 starts match 3.
		switch ( this.game.pressedKey ) {
		case 2:
		case 52:
			this.cursor -= 1;
			if ( this.cursor < 0 ) {
				this.cursor = 5;
			}
			this.moveSounds[this.cursor].playLoop();
			break;
		case 5:
		case 54:
			this.cursor += 1;
			if ( this.cursor > 5 ) {
				this.cursor = 0;
			}
			this.moveSounds[this.cursor].playLoop();
			break;
		case 20:
		case 22:
		case 53:
			this.hud.startMatch( this.cursor + 1 );
			setPendingState( 16 );
			break;
		case 21:
			setPendingState( 1 );
		}
		hud.drawBackground( g );
		g.drawImage( this.background, 9, 2, 20 );

		g.setColor( 16711680 );
		// The ellipse x is 20 * cursor - 6, so cursor 0 sits at -6 and cursor 5 at 94. Two 60
		// degree arcs, 180 degrees apart, are drawn over it and turn by 10 degrees each frame.
		g.fillArc(  14 + 20 * this.cursor - 20 , 92, 40, 12, 0, 360 );
		g.setColor( 16737894 );
		g.fillArc(  14 + 20 * this.cursor - 20 ,  92, 40, 12, this.blinkTimer, 60 );
		g.fillArc(  14 + 20 * this.cursor - 20, 92, 40, 12, this.blinkTimer + 180, 60 );
		this.blinkTimer += 10;
		this.blinkTimer %= 180;

		int i = 10 + 4;
		// k << 3 selects byte k of the packed constant, lowest byte first, and that byte is
		// subtracted from the 20-pixel column start.
		for ( int k = 0; k < 6; k++ ) {
			// per-character x offsets packed one per byte
			int drawX = i - (int)( 11046925115408L >> ( k << 3 ) & 0xFF );
			// The selected entry uses the frame just after stageRowOffsets[k].
			this.hud.leftTiles.loadFrame( Battle.stageRowOffsets[k] + ( k == this.cursor ? 1 : 0 ) );
			g.drawImage( this.hud.leftTiles.image, drawX, 98, 36 );
			i += 20;
		}

		int nameY = 30;
		g.setColor( 255 );
		g.fillRect( 0, nameY - 1, 128, 18 );

		g.setColor( 16777215 );
		// fighterNames holds three-character slots and the first slot is skipped, so cursor 0
		// shows characters 3 to 5.
		g.drawSubstring( this.hud.fighterNames, this.cursor * 3 + 3, 3, 128 >> 1, nameY, 17 );
		drawSoftKey( g, "确定", 0 );
		drawLabel( g, "主菜单", 0 );
	}
}
