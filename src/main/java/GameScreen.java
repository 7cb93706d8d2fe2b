/*
 * Drives a falling-block puzzle on a fixed 176x208 layout. Each call to update() advances a state
 * machine by one step, and render(g) paints the current state; both switch on giState. Key events
 * arrive through setKeyPressed as boolean flags, and each handler clears a flag once it has acted
 * on it. Startup runs in STATE_INIT, where loadStage loads one resource group per call until
 * giMenuBackState is entered. During play, two pairs of Pieces swap between active and queued
 * roles through giBlockAI/giBlockAE and fall onto a shared Board; settings and best score persist
 * as a 6-byte record.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen {

  /**
   * The index into this array is giLocale (or giLanguage while editing options). It is also the
   * number of entries skipped in txt.bin by loadTextLines, and the offset of the language name at
   * gasMenu[22 + index].
   */
  public static final String[] LANGUAGES = { "en", "de", "es", "fr", "it", "nl", "pt" };
	
	private SoundCanvas engine; 

	/**
	 * One random source shared by every new Piece, the game-over title colour and the
	 * loading-screen stripes.
	 */
	private SineTable random = new SineTable();
	
	// game states
	
		// primary states
	
	private static final int STATE_INIT               = 0;
	private static final int STATE_SPLASH             = 2;
	private static final int STATE_MENU               = 3;
	private static final int STATE_CONFIRM            = 5;
	private static final int STATE_OPTIONS            = 6;
	private static final int STATE_ABOUT              = 7;
	private static final int STATE_GAME               = 8;
	/**
	 * States 9, 10 and 11 show the three instruction pages in turn. Only 9 has a name; 10 and 11
	 * are reached through giState + 1 in updateInstructions.
	 */
	private static final int STATE_INSTRUCTIONS       = 9;
	private static final int STATE_MENU_DIFFICULT     = 4;
	/**
	 * The value 12 also bounds the instruction range: pages run from STATE_INSTRUCTIONS up to
	 * STATE_GAMEOVER - 1.
	 */
	private static final int STATE_GAMEOVER           = 12;
	
	/**
	 * Next loading stage to run, 0 to 13; reaching 14 ends loading. paintLoad uses it as the
	 * progress-bar fraction, and updateOptions sets it to 13 so that only the texts are reloaded.
	 */
	private int giLoadStage                           = 0;
	/**
	 * giLocale is the language whose texts are loaded. giLanguage is the pending choice in the
	 * options menu and is copied into giLocale only when the menu is left with a different value.
	 */
	private int giLocale                              = 0;
	private int giLanguage                            = 0;
	private int giState                               = 0;
	private int giStateDelay                          = 0;
	/**
	 * State that the options and instruction screens return to; callers set it before switching.
	 */
	private int giBackState                           = 0;
	/**
	 * State entered when loading reaches stage 14. It starts at 2 (STATE_SPLASH), and after a
	 * language change it holds the screen that opened the options menu.
	 */
	private int giMenuBackState                       = 2;
	private int giCursor                              = 0;
	/**
	 * Input flags written by setKeyPressed. Handlers reset a flag after using it, so holding a key
	 * triggers one action until it is pressed again.
	 */
	private boolean gbLeft, gbRight;
	private boolean gbUp, gbDown;
	private boolean gbFire;
	private boolean gbPause;
	/**
	 * updateOptions switches one of these off whenever the other is switched on. loadSettings may
	 * still restore both as set.
	 */
	private boolean gbSFX                             = false;
	private boolean gbBGM                             = true;
	private boolean gbVibrator                        = false;
	
  // game
	
	private boolean gbScore                           = false;
	/**
	 * Any change to giScore must be followed by setting gbScore, because paintScore only rebuilds
	 * its digit arrays when that flag is set.
	 */
	private int giScore                               = 0;
	private int giBestScore                           = 0;
	private int giScoreCnt                            = 0;
	private int giBestScoreCnt                        = 0;
	/**
	 * Decimal digits, least significant first. Ten entries hold any non-negative int, since
	 * 2147483647 has ten digits.
	 */
	private byte[] gabScore                           = new byte[10];
	private byte[] gabBestScore                       = new byte[10];
	private byte[] gabSFXChunk                        = new byte[2];
	
	/**
	 * Sound handles from engine.loadSound. They keep their previous values if bgm.bin or sfx.bin
	 * cannot be opened.
	 */
	private int giBGM                                 = 0;
	private int giSFXSampleWall                       = 0;
	private int giSFXDrop                             = 0;
	private int giSFXSampleDown                       = 0;
	private int giSFXSampleRotate                     = 0;
	
	private String[] gasMenu;
	private String[][] gasInstructions;
	private String[] gasMenuBegin;
	private String[] gasMenuDifficult;
	private String[] gasMenuConfirm;
	private String[] gasMenuOptions;
	
	private SpriteAnimation sprScore;
	/**
	 * One animation per block colour, indexed by Piece.getColor(), so colours must lie in 0..4.
	 * The special set is drawn while a piece is VANISHING.
	 */
	private SpriteAnimation[] gaBlockAni = new SpriteAnimation[5];
	private SpriteAnimation[] gaBlockSpecialAni = new SpriteAnimation[5];
	private Image imgTitle;
	private Image imgNumber;
	private Image imgBackground;
	private Image imgBoard;
	private Image[] imgBlock = new Image[5];
	private Image[] imgBlockSpecial = new Image[5];
	
	/**
	 * Pixel offset of the board grid inside the layout, added to every piece's pixel position.
	 */
	private static final int BHFIELD                  = 12;
	private static final int BVFIELD                  = 12;
	/**
	 * Logical screen size. All menus centre at WLAYOUT >> 1 = 88 and the game-over title at
	 * HLAYOUT >> 1 = 104.
	 */
	private static final int WLAYOUT                  = 176;
	private static final int HLAYOUT                  = 208;
	
	private Board goBoard = new Board( );              // game board
	/**
	 * Two slots, each holding a pair of pieces. giBlockAI selects the pair the player controls and
	 * giBlockAE selects the queued preview pair.
	 */
	private Piece[][] goPiece  = new Piece[2][2];      // controlled pieces
	/**
	 * The two indices start at 1 and 0 and are flipped together with ^= 1, so they always name
	 * different slots.
	 */
	private int giBlockAE                = 1;      // index to enqueued piece
	private int giBlockAI                = 0;      // index to enabled piece
	private int giBlockChocolate         = 0;
	private int giEffect                 = 0;
	private int giLevelCnt               = 0;      // counter to level
	private int giCombo                  = 0;      // combo
	private boolean gbUpdating  = false;      // lock screen proc
	/**
	 * A half stops being updated once its Piece.update returns false. Both flags are set back to
	 * true whenever a new pair becomes active.
	 */
	private boolean gbLeftFalling, gbRightFalling;    // move blocks proc
	/**
	 * Passed to every Piece.update call. setState(STATE_MENU) sets it to 2, and updateGame raises
	 * it by one for every 8 group removals, up to 16.
	 */
	private int giLevel;
	
	// game over title color
	
	private int giColorTitleR = 0;
	/**
	 * Current game-over title colour and per-frame change for each channel. paintGameOver keeps
	 * each channel between 80 and 255.
	 */
	private int giColorTitleG = 0;
	private int giColorTitleB = 0;
	private int giColorTitleStepR = 0;
	private int giColorTitleStepG = 0;
	private int giColorTitleStepB = 0;
	
  /**
   * Initializes the game core.
   */
	public GameScreen( SoundCanvas engine )
	{
		this.engine = engine;
		
		// allocate resource.
		
		engine.allocateSlots( 0, 4, 1, 0 );
		// The font fields are declared after the constructor but are assigned here, before any
		// paint method can run.
		this.menuFont = SoundCanvas.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL );
		this.textFont = SoundCanvas.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );
		this.titleFont = SoundCanvas.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE );
		
		// load setting to decide next state.
		
		if ( !loadSettings( ) )
		{
			// pick the locale of the device.
			
      String loc = SoundCanvas.getLocale( );
      // Runs only when no settings were saved. The first LANGUAGES code that prefixes the device
      // locale wins, so "de_DE" gives 1; with no match giLocale stays 0.
      for ( int i = 0; i < LANGUAGES.length; ++i )
      {
        if ( loc.startsWith( LANGUAGES[ i ] ) )
        {
          giLocale = i;
          break;
        }
      }
  		log( "giLocale: " + giLocale );				
		}		
	}
	
	private Font menuFont;
	private Font textFont;
	private Font titleFont;
	
	/**
	 * Runs exit actions for the old state, stores the new state, then runs entry actions. It
	 * returns true on every path, and giCursor is reset for every transition.
	 */
	private boolean setState( int state )
	{
		// state transformation
		
		if ( this.giState == STATE_GAME )
		{
			// exit game side effects.
			
			if ( gbBGM )
			{
				// Sounds are stopped only for the channels whose flag is set, matching how they
				// were started on entry to STATE_GAME.
				engine.stopSound( giBGM );
			}

			if ( gbSFX )
			{
				engine.stopSound( giSFXSampleWall );
				engine.stopSound( giSFXDrop );
				engine.stopSound( giSFXSampleDown );
				engine.stopSound( giSFXSampleRotate );
			}
		}

		// Assigned before the entry switch so that the update() call on entering STATE_GAME
		// dispatches to updateGame.
		this.giState = state;

		// entry new state
		
		switch ( state )
		{
		
		// prepare a new game.
		
		case STATE_MENU:
		{		
			// A new game is prepared when the main menu is entered, not when play starts. Resuming
			// from the pause menu therefore keeps the board.
			goBoard.clear( );
			
			giLevel = 2;
			
			gbRightFalling = true;
			gbLeftFalling = true;
			
			// The active pair is created and activated. The other pair is only initialised, so it
			// waits as the queued preview until updateGame swaps the slots.
			goPiece[ giBlockAI ][ 0 ] = new Piece( );
			goPiece[ giBlockAI ][ 1 ] = new Piece( );
			
			goPiece[ giBlockAI ][ 0 ].init( random, goBoard );
			goPiece[ giBlockAI ][ 1 ].initRotating( random, goBoard );
			
			goPiece[ giBlockAI ][ 0 ].activate( );
			goPiece[ giBlockAI ][ 1 ].activate( );
			
			goPiece[ giBlockAE ][ 0 ] = new Piece( );
			goPiece[ giBlockAE ][ 1 ] = new Piece( );
			
			goPiece[ giBlockAE ][ 0 ].init( random, goBoard );
			goPiece[ giBlockAE ][ 1 ].initRotating( random, goBoard );
			
			// reset score.
			
			giScore = 0;

		}	break;
		
		// take the current language for the options menu.
		
		case STATE_OPTIONS:
			// The options menu edits a copy of the locale; updateOptions decides whether to commit
			// it.
			giLanguage = giLocale;
			break;
			
			// launch sound.
		
		case STATE_GAME:
			
			if ( gbBGM )
			{
				engine.playSound( giBGM, true );
				engine.setVolume( giBGM, 25 );
			}
			
			// Runs one game step immediately, because giState already equals STATE_GAME.
			update( );
			break;
			
			// reprocess game over.
			
		case STATE_GAMEOVER:
			
			if ( gbSFX )
			{
				engine.playSound( giSFXDrop, false );
			}
			
			
			// Each channel starts at 80 + nextRandom(175) and gets a starting step of -20 +
			// nextRandom(40). paintGameOver then moves and clamps the channels on every frame.
			giColorTitleR = 80 + random.nextRandom( 175 );
			giColorTitleG = 80 + random.nextRandom( 175 );
			giColorTitleB = 80 + random.nextRandom( 175 );
			
			giColorTitleStepR = -20 + random.nextRandom( 40 );
			giColorTitleStepG = -20 + random.nextRandom( 40 );
			giColorTitleStepB = -20 + random.nextRandom( 40 );
			break;
		}
		
		this.giCursor = 0;
		return true;
	}
	
	private void updateSplash( )
	{
		// Fire on the splash enters STATE_MENU, which also resets the board and pieces for a new
		// game.
		if ( gbFire )
		{
			gbFire = false;
			setState( STATE_MENU );
		}
	}
	
	/**
	 * Main menu with entries gasMenu[5..8]. The first three start play, open options or open
	 * instructions, and any other choice saves settings and stops the engine.
	 */
	private void updateMenu( )
	{
		// relationship between cursor and selecting keys.
		
		giCursor = moveCursor( gasMenuBegin.length, giCursor );
		
		// determine the item touch.
		
		if ( this.gbFire )
		{
			final String str = gasMenuBegin[ giCursor ];
			this.gbFire = false;
			this.giCursor = 0;

			// Reference comparison works here because stage 13 of loadStage fills gasMenuBegin
			// with the same String objects it takes from gasMenu.
			if ( str == gasMenu[ 5 ] )
			{
				// Clears the score counters and sets gbScore so the next paint shows 0.
				giScoreCnt = 0;
				giScore = 0;
				gbScore = true;
				setState( STATE_GAME );
			}
			else if ( str == gasMenu[ 6 ] )
			{
				giBackState = STATE_MENU;
				setState( STATE_OPTIONS );
			}
			else if ( str == gasMenu[ 7 ] )
			{
				giBackState = STATE_MENU;
				setState( STATE_INSTRUCTIONS );
			}
			else 
			{
				// Settings, including the best score and the locale, are written only on this exit
				// path.
				saveSettings( );
				this.engine.stopRunning( );
			}
		}
	}
	
	/**
	 * Options menu: language, music, sound effects and a last entry that leaves. Pressing fire on
	 * the first three changes a value, and the status texts are redrawn by paintOptions.
	 */
	private void updateOptions( )
	{
		// relationship between cursor and selecting keys.
		
		giCursor = moveCursor( gasMenuOptions.length, giCursor );

		// determine the item touch.
		
		if ( this.gbFire )
		{
			final String str = gasMenuOptions[ giCursor ];
			this.gbFire = false;
			
			if ( str == gasMenuOptions[ 0 ] )
			{
			  // The language wraps around; from 6 ("pt") the next press gives 0.
			  if ( giLanguage < LANGUAGES.length - 1 )
			  {
				  ++ giLanguage;
			  }
			  else
			  {
			    giLanguage = 0;
			  }
			}
			else if ( str == gasMenuOptions[ 1 ] )
			{
				// Turning music on turns sound effects off, and the branch below does the reverse.
				gbBGM = !gbBGM;
				if ( gbBGM )
				{
					if ( gbSFX )
					{
						gbSFX = false;
					}
				}
			}
			else if ( str == gasMenuOptions[ 2 ] )
			{
				gbSFX = !gbSFX;
				
				if ( gbSFX )
				{
					if ( gbBGM )
					{
						gbBGM = false;
					}
				}
			}
			else
			{
				// A new language requires the texts to be rebuilt. Loading restarts at stage 13
				// only and then enters giMenuBackState, which now holds the screen that opened the
				// options.
				if ( giLanguage != giLocale )
				{
					giLocale = giLanguage;
					
					giMenuBackState = giBackState;
					
					// reload texts.
					
					giLoadStage = 13;	
					// Return at once so nothing reads the menu arrays that stage 13 is about to
					// replace.
					setState( STATE_INIT );
					return;
				}
				
				setState( giBackState );
			}
		}
	}
	
	/**
	 * Pause menu: resume (gasMenu[4]), options, instructions and quit. Quit goes through a
	 * confirmation screen.
	 */
	private void updateMenuDifficult( )
	{
		// relationship between cursor and selecting keys.
		
		giCursor = moveCursor( gasMenuDifficult.length, giCursor );

		// determine the item touch.
		
		if ( this.gbFire )
		{
			final String str = gasMenuDifficult[ giCursor ];
			this.gbFire = false;
			this.giCursor = 0;
			
			if ( str == gasMenuDifficult[ 0 ] )
			{
				// Resumes play without touching the board. Entering STATE_GAME restarts the music
				// if it is on.
				setState( STATE_GAME );
			}
			else if ( str == gasMenuDifficult[ 1 ] )
			{
				giBackState = STATE_MENU_DIFFICULT;
				setState( STATE_OPTIONS );
			}
			else if ( str == gasMenuDifficult[ 2 ] )
			{
				giBackState = STATE_MENU_DIFFICULT;
				setState( STATE_INSTRUCTIONS );
			}
			else 
			{
				setState( STATE_CONFIRM );
			}
		}
	}
	
	/**
	 * Cursor 0 abandons the game and goes to the splash screen, where the next fire press resets
	 * the board; any other entry returns to the pause menu.
	 */
	private void updateConfirm( )
	{
		// relationship between cursor and selecting keys.
		
		giCursor = moveCursor( gasMenuConfirm.length, giCursor );

		// determine the item touch.
		
		if ( this.gbFire )
		{
			this.gbFire = false;
			
			if ( giCursor == 0 )
			{
				setState( STATE_SPLASH );
			}
			else
			{
				giCursor = 0;
				setState( STATE_MENU_DIFFICULT );
			}
		}
	}
	
	/**
	 * Shared handler for instruction pages 9 to 11 and for any other state routed here by
	 * update(). States outside that range return without acting.
	 */
	private void updateInstructions( )
	{
		// process game flow.
		
		if ( this.giState < STATE_INSTRUCTIONS || this.giState > STATE_GAMEOVER )
		{
			return;
		}	
		
		// finish instructions.
		
		if ( this.gbFire )
		{
			this.gbFire = false;
			// Fire moves to the next page and returns to giBackState after the last page. For
			// example, 10 goes to 11, and at 11 the test 11 < 11 fails so the back state is
			// restored.
			if ( giState < STATE_GAMEOVER - 1 )
			{
				setState( giState + 1 );
			}
			else
			{
				setState( giBackState );
			}
		}
	}

	/**
	 * Applies the player's input to the active pair: hard drop, shift left or right, and rotation.
	 * gbUpdating makes a nested call return at once.
	 */
	private void updatePieceProc( ) 
	{
		// Re-entry guard. The flag is set for the whole body and cleared on both exits.
		if ( gbUpdating )
		{
			return;
		}
		
		// lock screen
		
		gbUpdating = true;
		
		// check null refs, because is difficult to recover after update with null refs.
		
		if ( goPiece[ giBlockAI ][ 0 ] == null || goPiece[ giBlockAI ][ 1 ] == null )
		{
			gbUpdating = false;
			return;
		}

		// drop the pieces until both of them stop.
		
		if ( gbFire )
		{
			// Hard drop: movePieces is called repeatedly, and the loop ends at the second call in
			// which neither half moved.
			gbFire = false;

			for ( int i = 0; i < 2; )
			{
				if ( !movePieces( ) ) 
				{
					++i;
				}
			}

			if ( gbSFX )
			{
				engine.playSound( giSFXSampleDown, false );
			}
		}
		
		// A shift happens only when both halves can move, so the pair stays side by side.
		if ( gbLeft && goPiece[ giBlockAI ][ 0 ].canMoveLeft( ) && goPiece[ giBlockAI ][ 1 ].canMoveLeft( ) )
		{
			gbLeft = false;
			goPiece[ giBlockAI ][ 0 ].moveLeft( );
			goPiece[ giBlockAI ][ 1 ].moveLeft( );
		}
		
		if ( gbRight && goPiece[ giBlockAI ][ 0 ].canMoveRight( ) && goPiece[ giBlockAI ][ 1 ].canMoveRight( ) )
		{
			gbRight = false;
			goPiece[ giBlockAI ][ 0 ].moveRight( );
			goPiece[ giBlockAI ][ 1 ].moveRight( );
		}
		
		if ( gbUp )
		{
			gbUp = false;
			// Rotation acts on the second piece only, the one built with initRotating. Up rotates
			// right and down rotates left, and the sound plays only when the call reports success.
			if ( goPiece[ giBlockAI ][ 1 ].rotateRight( ) )
			{
				if ( gbSFX )
				{
					engine.playSound( giSFXSampleRotate, false );
				}
			}
		}
		
		if ( gbDown )
		{
			gbDown = false;
			if ( goPiece[ giBlockAI ][ 1 ].rotateLeft( ) )
			{
				if ( gbSFX )
				{
					engine.playSound( giSFXSampleRotate, false );
				}
			}
		}
		
		// unleash game.
		
		gbUpdating = false;
	}
	
	/**
	 * Advances each half of the active pair that is still falling and returns true if either half
	 * moved. A half whose update returns false has its flag cleared and is skipped until a new
	 * pair is activated.
	 */
	private boolean movePieces( )
	{
		boolean moved = false;
		
		// The update order follows the halves' Y values: piece 0 goes first when its Y is smaller,
		// otherwise piece 1 goes first.
		if ( goPiece[ giBlockAI ][ 0 ].getY( ) < goPiece[ giBlockAI ][ 1 ].getY( ) )
		{
			Piece sel;
			
			sel = goPiece[ giBlockAI ][ 0 ]; // get left piece block.
			if ( gbLeftFalling )
			{
				if ( sel.update( giLevel ) )
				{
					moved = true;
				} 
				else
				{
					gbLeftFalling = false;
				}
			}
			
			sel = goPiece[ giBlockAI ][ 1 ]; // get right piece block.
			if ( gbRightFalling )
			{
				if ( sel.update( giLevel ) )
				{
					moved = true;
				} 
				else
				{
					gbRightFalling = false;
				}
			}			
		}
		else
		{
			Piece sel;
			
			sel = goPiece[ giBlockAI ][ 1 ]; // get right piece block.
			if ( gbRightFalling )
			{
				if ( sel.update( giLevel ) )
				{
					moved = true;
				} 
				else
				{
					gbRightFalling = false;
				}
			}			
		
			sel = goPiece[ giBlockAI ][ 0 ]; // get left piece block.
			if ( gbLeftFalling )
			{
				if ( sel.update( giLevel ) )
				{
					moved = true;
				} 
				else
				{
					gbLeftFalling = false;
				}
			}
		}
		
		return moved;
	}			

	
	/**
	 * One game tick: pause check, input, queued pair, active pair and board cells. Once nothing
	 * moves, either a group removal is scored or the next pair is brought in.
	 */
	private void updateGame( )
	{
		// if pause, switch the menu.
		
		if ( this.gbPause )
		{
			// Pausing enters the pause menu, and that menu's resume choice returns here with the
			// board unchanged.
			this.gbPause = false;
			setState( STATE_MENU_DIFFICULT );
			return;
		}
		
		// update pieces and determine if all of them are over a solid object.
		
		updatePieceProc( );
		
		// update enqueued pieces.
		
		goPiece[ giBlockAE ][ 0 ].update( giLevel );
		// The queued pair is updated even though it is not active, so its animation keeps running
		// in the preview.
		goPiece[ giBlockAE ][ 1 ].update( giLevel );
		
		Piece sel;
		
		// update enabled pieces.
		
		boolean moving = movePieces( );
		
		// update board cells.
		
		for ( int i = 0; i < Board.GRID_COLUMNS; ++i )
		{
			// Visits every board cell. Any cell whose update returns true keeps the tick in the
			// moving phase.
			for ( int j = 0; j < Board.GRID_ROWS; ++j )
			{
				sel = goBoard.getCell( i, j );
				if ( sel != null )
				{
					// The state is recorded before the update, so the landing sound plays only for
					// a cell that leaves REMOVAL and lands during this update.
					boolean wasRemoved = ( sel.getState( ) == Piece.REMOVAL );
					
					if ( sel.update( giLevel ) )
					{
						moving = true;
					}
					else if ( gbSFX && wasRemoved && sel.getState( ) == Piece.LANDED )
					{
						engine.playSound( giSFXSampleDown, false );
					}
				}
			}
		}
		
		// something is still moving.
		
		if ( moving )
		{
			// don't make new blocks yet.
			
			return;
		}
		
		// check if there is a lined. and then, remove the lined block and wait until a new block will be added.
		
		if ( goBoard.removeGroups( ) )
		{
			// increment number of reduced lines.
			
			++giLevelCnt;

			// determine level for difficult.
			
			if ( giLevelCnt == 8 )
			{
				// Every 8 removals raise the level by one, and from 15 it goes to 16 and stays
				// there. Starting at 2, level 16 is reached after 14 level-ups, which is 112
				// removals.
				giLevelCnt = 0;
				
				if ( giLevel < 15 )
				{
					++giLevel;
				}
				else
				{
					giLevel = 16;
				}
			}
			
			// re-evaluate game situation.
			
			++giCombo;
			
			// The combo grows with each removal in one chain. Three chained removals score 10 + 20
			// + 30 = 60.
			giScore += 10 * giCombo;
			gbScore = true;
			
			if ( gbSFX )
			{
				engine.playSound( giSFXSampleWall, false );
			}
			
			if ( gbVibrator )
			{
				this.engine.vibrate( 80, 750 );
			}
			
			return;
		}
		
		// create a new piece for branch.

		giBlockAI ^= 1;
		// Swaps the slots: the queued pair becomes active, and a fresh pair is built in the freed
		// slot as the new preview.
		giBlockAE ^= 1;

		gbRightFalling = true;
		gbLeftFalling = true;

		// New Piece objects replace the ones that just became active, since those are referenced
		// by the board once they land.
		goPiece[ giBlockAE ][ 0 ] = new Piece( );
		goPiece[ giBlockAE ][ 1 ] = new Piece( );
		
		goPiece[ giBlockAE ][ 0 ].init( random, goBoard );
		goPiece[ giBlockAE ][ 1 ].initRotating( random, goBoard );
		
		// Only the newly active pair is activated; the new queued pair stays inactive until the
		// next swap.
		goPiece[ giBlockAI ][ 0 ].activate( );
		goPiece[ giBlockAI ][ 1 ].activate( );
		
		// check if game is over.
		
		if ( goBoard.getCell( 4, 8 ) == null && goBoard.getCell( 3, 8 ) == null )
		{
			// Play continues only while both cells (4, 8) and (3, 8) are empty, and each pair
			// brought in this way adds 1 point. Otherwise the game ends.
			++ giScore;
			gbScore = true;
		}
		else
		{
			setState( STATE_GAMEOVER );
		}		

		// The combo resets only after a tick in which nothing was removed, which ends the chain.
		giCombo = 0;
	}
	
	/**
	 * Fire returns to the splash screen, and from there to a fresh game through STATE_MENU.
	 */
	private void updateGameOver( )
	{
		if ( this.gbFire )
		{
			this.gbFire = false;
			setState( STATE_SPLASH );
		}
	}
	
	/**
	 * Runs one logic step for the current state. STATE_ABOUT and any state without its own case
	 * both go to updateInstructions.
	 */
	public void update( )
	{
		switch( this.giState ) 
		{
		case STATE_INIT:
			loadStage( );
			break;
			
		case STATE_SPLASH:
			updateSplash( );
			break;
			
		case STATE_MENU:
			updateMenu( );
			break;
			
		case STATE_MENU_DIFFICULT:
			updateMenuDifficult( );
			break;
			
		case STATE_CONFIRM:
			updateConfirm( );
			break;
			
		case STATE_GAME:
			updateGame( );
			break;
			
		case STATE_ABOUT:
			updateInstructions( );
			break;
			
		case STATE_OPTIONS:
			updateOptions( );
			break;
			
		case STATE_GAMEOVER:
			updateGameOver( );
			break;
			
		default:
			updateInstructions( );
			break;
		}
	}
	
	/**
	 * Draws one piece from its colour's sprite sheet. Pieces in REMOVAL are not drawn, and
	 * VANISHING pieces use the special sheet.
	 */
	private void paintPiece( Graphics g, Piece piece )
	{
		if ( piece == null )
		{
			return;
		}
		
		SpriteAnimation refSprAni = null;
		
		int color = piece.getColor( );
		int state = piece.getState( );
		
		if ( state == Piece.REMOVAL )
		{
			return;
		}
		
		if ( state == Piece.VANISHING )
		{
			refSprAni = gaBlockSpecialAni[ color ];
		}
		else
		{
			refSprAni = gaBlockAni[ color ];
		}
		
		// The flash count selects the animation frame; each block sheet is cut into 5 frames in
		// loadStage.
		refSprAni.setFrame( piece.getFlashCount( ) );
		refSprAni.setPosition( BHFIELD + piece.getPixelX( ), BVFIELD + piece.getPixelY( ) );
		
		refSprAni.paint( g );
	}
	
	private void paintPlaying( Graphics g )
	{
		// paint board and blocks.
			
		engine.drawImage( g, imgBoard, 0, 0 );
			
		// paint enqueued blocks.
			
		paintPiece( g, goPiece[ giBlockAE ][ 0 ] );
		// The draw order sets layering: board image, queued pair, active pair, landed cells, then
		// score on top.
		paintPiece( g, goPiece[ giBlockAE ][ 1 ] );
			
		// paint active blocks.
			
		if ( goPiece[ giBlockAI ][ 0 ] != null )
		{
			paintPiece( g, goPiece[ giBlockAI ][ 0 ] );
		}
			
		if ( goPiece[ giBlockAI ][ 1 ] != null )
		{
			paintPiece( g, goPiece[ giBlockAI ][ 1 ] );
		}
			
		// paint game.
			
		for ( int i = 0; i < Board.GRID_COLUMNS; ++i )
		{
			// Iterates over the whole grid and draws every cell that holds a piece.
			for ( int j = 0; j < Board.GRID_ROWS; ++j )
			{
				final Piece piece = goBoard.getCell( i, j );
				if ( piece != null )
				{
					paintPiece( g, piece );
				}
			}
		}

		// paint score.
			
		paintScore( g );

	}
	
	/**
	 * Draws the frozen game and then the game-over text. The colour changes once per painted
	 * frame, so its speed follows the frame rate.
	 */
	private void paintGameOver( Graphics g )
	{
		paintPlaying( g );
		
		// draw title.
		
		g.setFont( this.titleFont );
		
		// calculate title color.
		
		giColorTitleR += giColorTitleStepR;
		// When a channel leaves the 80..255 range it is clamped and its step reversed with a new
		// random size. For example, 250 + 10 gives 260, which becomes 255 with step -1 -
		// nextRandom(20).
		if ( giColorTitleR > 255 )
		{
			giColorTitleR = 255;
			giColorTitleStepR = -1 - random.nextRandom( 20 );
		}
		else if ( giColorTitleR < 80 )
		{
			giColorTitleR = 80;
			giColorTitleStepR = 1 + random.nextRandom( 20 );
		}

		giColorTitleG += giColorTitleStepG;
		if ( giColorTitleG > 255 )
		{
			giColorTitleG = 255;
			giColorTitleStepG = -1 - random.nextRandom( 20 );
		}
		else if ( giColorTitleG < 80 )
		{
			giColorTitleG = 80;
			giColorTitleStepG = 1 + random.nextRandom( 20 );
		}

		giColorTitleB += giColorTitleStepB;
		if ( giColorTitleB > 255 )
		{
			giColorTitleB = 255;
			giColorTitleStepB = -1 - random.nextRandom( 20 );
		}
		else if ( giColorTitleB < 80 )
		{
			giColorTitleB = 80;
			giColorTitleStepB = 1 + random.nextRandom( 20 );
		}

		// The colour is packed as 0xRRGGBB. For example, 255, 128, 80 gives 0xFF0000 + 0x8000 +
		// 0x50 = 0xFF8050.
		this.engine.drawOutlinedString( g, this.gasMenu[ 18 ], WLAYOUT >> 1, HLAYOUT >> 1, Graphics.HCENTER | Graphics.TOP, 
			( giColorTitleR << 16 ) + ( giColorTitleG << 8 ) + giColorTitleB, true );
	}
	
	/**
	 * Loading screen: random coloured stripes form a frame around a black box that holds the
	 * progress bar, with the title image below.
	 */
	private void paintLoad( Graphics g )
	{
		final int wProgress = 112;
		final int x = 156;
		
		final int wOrg = WLAYOUT;
		final int hOrg = HLAYOUT;
		
		final int headH = this.engine.getImageHeight( imgTitle );
		final int hProgress = 10;
		// hStatus is the top of the title image: 208 - title height - 10. It needs imgTitle, which
		// is why render calls this only once stage 1 has run.
		final int hStatus = hOrg - headH - hProgress;

		// background.
		
		int cy;
		// Stripes get heights of 4 + nextRandom(8) until the layout height is covered. They span
		// the full width in the top 10 rows and from hStatus down, and elsewhere only the side
		// margins.
		for ( int i = 0; i < hOrg; )
		{
			cy = 4 + random.nextRandom( 8 );
			this.engine.setColor( g, random.nextRandom( 0xffffff ) | 0x444444 );
			if ( i < hProgress || i >= hStatus )
			{
				g.fillRect( 0, ( i ), wOrg, cy );
			}
			else
			{
				g.fillRect( 0, ( i ), 10, cy );
				g.fillRect( x + hProgress, ( i ), hProgress, cy );
			}
			
			i += cy;
		}

		// black background.
		
		this.engine.setColor( g, 0 );
		g.fillRect( hProgress, hProgress, x, hStatus - hProgress );
		
		// progress bar color.
		
		final int colorProgress = 0x028777;

		// progress bar frame.
		
		this.engine.setColor( g, colorProgress );
		// The bar is 112 pixels wide, centred, at y = 48. The filled width is 112 * giLoadStage /
		// 14 = 8 * giLoadStage, so stage 7 fills 56 pixels.
		g.drawRect( ( wOrg >> 1 ) - ( wProgress >> 1 ), 
			48,
			wProgress,
			hProgress );

		// progress bar filler.
		
		g.fillRect( ( wOrg >> 1 ) - ( wProgress >> 1 ), 
			48,
			wProgress * giLoadStage / 14, /* 14 is the number of loading stages. */
			hProgress );
		
		// draw logo
		
		this.engine.drawImage( g, imgTitle, hProgress, hStatus );
	}
	
	/**
	 * Paints the splash screen.
	 */
	private void paintSplash( Graphics g )
	{
		// paint background image directly
		
		this.engine.drawImage( g, imgBackground, 0, 0 );
	}

	private void paintMenuBackground( Graphics g )
	{
		this.engine.drawImage( g, imgBackground, 0, 0 );
	}

	private void paintSubMenu( Graphics g )
	{
		// paint simple background
		
		this.engine.drawImage( g, imgBackground, 0, 0 );
	}
	
	/**
	 * Moves the cursor one step for up or down and clamps it to 0..size-1 rather than wrapping.
	 * With size 4, down at 3 stays at 3. Up wins if both are set, and both flags are then cleared.
	 */
	private int moveCursor( final int size, int cursor )
	{
		// relationship between cursor and selecting keys.
		
		if ( this.gbUp || this.gbDown )
		{
			cursor += ( this.gbUp ? ( -1 ) : 1 );
			if ( cursor < 0 )
			{
				cursor = 0;
			}
			else if ( cursor >= size )
			{
				cursor = size - 1;
			}
			
			this.gbDown = this.gbUp = false;
		}	
		
		return cursor;
	}
	
	private void paintOptions( Graphics g )
	{
		// collect option status texts.
		
		int nOpt = 0;
		String[] asStatus = new String[ 3 ];
		
		// Status texts for the first three entries: the language name at gasMenu[22 + giLanguage],
		// and one of two texts at indices 16 and 17 for each of music and effects.
		asStatus[ nOpt++ ] = this.gasMenu[ 22 + giLanguage ];
		asStatus[ nOpt++ ] = this.gbBGM ? this.gasMenu[ 16 ] : this.gasMenu[ 17 ];
		asStatus[ nOpt++ ] = this.gbSFX ? this.gasMenu[ 16 ] : this.gasMenu[ 17 ];
		
		// draw submenu background.
		
		this.paintMenuBackground( g );
		
		// and now, the item selectable list.
		
		int press = 100;
		
		int strHeight = this.engine.getFontHeight( g, menuFont );
		int rectHeight = strHeight + 2;
		int color;
		
		String s;
		
		// draw title.
		
		g.setFont( this.menuFont );
		// The title is gasMenuBegin[1], the same string as the options entry of the main menu.
		this.engine.drawOutlinedString( g, this.gasMenuBegin[ 1 ], WLAYOUT >> 1, 10, Graphics.HCENTER | Graphics.TOP, 0x59AB56, true );
		
		// Draws four rows; only the first nOpt get a status suffix, and the last entry is drawn
		// plain.
		for ( int i = 0; i < nOpt + 1; ++i )
		{
			s = gasMenuOptions[ i ];
			if ( i < nOpt )
			{
				s += " " + asStatus[ i ];
			}
			
			if ( i == this.giCursor )
			{
				color = 0xFFFFFF;
				this.engine.setColor( g, 0x9B9384 );
				// The highlight bar starts 2 pixels above the text and is strHeight + 2 high. Rows
				// start at y = 100 and step by strHeight + 4, as in paintMenu.
				g.fillRect( 0, ( press - 2 ), WLAYOUT, rectHeight );
			}
			else
			{
				color = 0x59AB56;
			}
			this.engine.drawOutlinedString( g, s, WLAYOUT >> 1, press, Graphics.HCENTER | Graphics.TOP, color, true );
			
			press += strHeight + 4;
		}
	}
	
	private void paintMenu( Graphics g, final String title, final String[] btn )
	{
		int press = 100;
		
		int strHeight = this.engine.getFontHeight( g, menuFont );
		int rectHeight = strHeight + 2;
		int color;
		
		// draw submenu background.
	
		this.paintMenuBackground( g );
		
		// draw title.
		
		g.setFont( this.menuFont );
		
		// A null title is skipped, which the main menu uses.
		if ( title != null )
		{
			this.engine.drawOutlinedString( g, title, WLAYOUT >> 1, 10, Graphics.HCENTER | Graphics.TOP, 0x59AB56, true );
		}
		
		for ( int i = 0; i < btn.length; ++i )
		{
			// over button.
		
			if ( i == this.giCursor )
			{
				color = 0xFFFFFF;
				this.engine.setColor( g, 0x9B9384 );
				g.fillRect( 0, ( press - 2 ), WLAYOUT, rectHeight );
			}
			else
			{
				color = 0x59AB56;
			}
			this.engine.drawOutlinedString( g, btn[ i ], WLAYOUT >> 1, press, Graphics.HCENTER | Graphics.TOP, color, true );
			
			press += strHeight + 4;
		}
	}
	
	private void paintInstructions( Graphics g )
	{
		// process game flow.
		
		if ( this.giState < STATE_INSTRUCTIONS || this.giState >= STATE_GAMEOVER )
		{
			return;
		}	
		
		// get string array reference to show how to play.
		
		String[] refHelp = this.gasInstructions[ giState - STATE_INSTRUCTIONS ];
		
		// show options.
		
		g.setFont( textFont );
		
		// draw submenu background.
		
		this.paintSubMenu( g );
		
		// Lines are centred vertically as a block. For example, 5 lines with a 12-pixel font give
		// strSize 16 and a first line at (208 - 80) / 2 = 64.
		final int strSize = ( this.engine.getFontHeight( g, textFont ) + 4 );
		
		// by definition is in the center.

		int press = ( HLAYOUT - ( strSize * refHelp.length ) ) >> 1;
		
		for ( int i = 0; i < refHelp.length; ++i )
		{
			this.engine.drawOutlinedString( g, refHelp[ i ], WLAYOUT >> 1, press + i * strSize, Graphics.HCENTER | Graphics.TOP, 0xe0ffe0, true );
		}
	}
	
	private void paintAbout( Graphics g )
	{
		// draw black to delete any previous graphic.
		
		this.engine.setColor( g, 0x0 );
		// Clears the whole layout before the title image is centred on it.
		g.fillRect( 0, 0, WLAYOUT, HLAYOUT );
		
		// draw big logo.
		
		this.engine.drawImage( g, imgTitle,
			( WLAYOUT >> 1 ) - ( this.engine.getImageWidth( imgTitle ) >> 1 ),
			( HLAYOUT >> 1 ) - ( this.engine.getImageHeight( imgTitle ) >> 1 ) );
	}
	
	/**
	 *  Draws a frame.
	 */
	public void render( Graphics g )
	{
		switch( this.giState )
		{
			
			// init game.
			
			case STATE_INIT:
				// Nothing is drawn until stage 1 has loaded imgTitle, which paintLoad needs.
				if ( this.giLoadStage > 1 )
				{
					this.paintLoad( g );
				}
				break;
				
			// play the game.
			
			case STATE_GAME:

				this.paintPlaying( g );
				break;
				
			// show splash screen
			
			case STATE_SPLASH:

				this.paintSplash( g );
				break;
					
			// show menu.
			
			case STATE_MENU:
				
				this.paintMenu( g, null, this.gasMenuBegin );
				break;
			
			case STATE_MENU_DIFFICULT:
			
				this.paintMenu( g, this.gasMenu[ 3 ], this.gasMenuDifficult );
				break;
	
			case STATE_CONFIRM:
			
				this.paintMenu( g, this.gasMenu[ 2 ], this.gasMenuConfirm );
				break;
	
			case STATE_ABOUT:
				
				this.paintAbout( g );
				break;
				
			case STATE_OPTIONS:
				
				this.paintOptions( g );
				break;
				
			case STATE_GAMEOVER:
				
				this.paintGameOver( g );
				break;
				
			default:
			
				this.paintInstructions( g );
				break;
		}
	}

	/**
	 * Draws the score left-aligned from x = 4 and the best score right-aligned ending at x = 172.
	 * The digit arrays are rebuilt only when gbScore is set.
	 */
	private void paintScore( Graphics g )
	{
		int buf = this.giScore;
		int maxX = 172;
		int digWidth = engine.getImageWidth( imgNumber );
		
		// recollect score.
		
		if ( gbScore )
		{
			gbScore = false;
			
			giScoreCnt = 0;
			// Splits the score into digits, least significant first; do-while ensures 0 still
			// gives one digit. For example, 305 becomes {5, 0, 3} with a count of 3.
			do
			{
				gabScore[ giScoreCnt ] = ( byte ) ( buf % 10 );
				buf /= 10;
				++giScoreCnt;
			}
			while ( buf > 0 );

			// The best score and its digits follow the score as soon as it is exceeded. It is
			// persisted only by saveSettings.
			if ( this.giScore > this.giBestScore )
			{
				this.giBestScore = this.giScore;
				this.giBestScoreCnt = this.giScoreCnt;

				for ( int i = 0; i < this.giBestScoreCnt; ++i )
				{
					this.gabBestScore[ i ] = this.gabScore[ i ];
				}
			}
		}
		
		// draw score.
		
		for ( int i = giScoreCnt - 1, x = 4; i >= 0; --i, x += digWidth )
		{
			// The current score is drawn from its most significant digit, moving right.
			sprScore.setFrame( gabScore[ i ] );
			sprScore.setPosition( x, 1 );
			sprScore.paint( g );
		}
		
		// draw best score.
		
		for ( int i = 0, x = maxX - digWidth; i < giBestScoreCnt; ++i, x -= digWidth )
		{
			// The best score is drawn from its least significant digit, moving left from the right
			// edge, so it ends up right-aligned.
			sprScore.setFrame( gabBestScore[ i ] );
			sprScore.setPosition( x, 1 );
			sprScore.paint( g );
		}
	}	
	
	/**
	 * Maps key codes 1 to 6 to the up, down, left, right, fire and pause flags; other codes are
	 * ignored. Releasing a key clears its flag.
	 */
	public void setKeyPressed ( final int key, final boolean pressed )
	{
		switch ( key )
		{
			// check if up was pressed.
			
			case 1:
				this.gbUp = pressed;
				break;
				
			// check if down was pressed.
			
			case 2:
				this.gbDown = pressed;
				break;
			
			// check if left was pressed.
			
			case 3:
				this.gbLeft = pressed;
				break;

			// check if right was pressed.
			
			case 4:
				this.gbRight = pressed;
				break;
			
			// check if fire was pressed.
			
			case 5:
				this.gbFire = pressed;
				break;
				
			// check if pause was pressed.
			
			case 6:
				this.gbPause = pressed;
				break;
		}		
	}
	
	public void requestPause( )
	{
		// The flag is acted on only by updateGame; in other states it stays set until the next
		// game tick.
		this.gbPause = true;		
	}
	
	/**
	 * Runs one loading stage per call so the screen is repainted between stages. Stages 0 to 9
	 * read images in a fixed order from gfx.bin, 10 closes it, 11 and 12 load sounds, and 13
	 * builds all texts. An array index, argument or null error logs the stage and stops the
	 * engine.
	 */
	private void loadStage( )
	{
		// log.
		
		this.log( "giLoadStage: " + this.giLoadStage );
	
		try 
		{
			// load resources step by step. if error occurs, then the application should shut down.
			
			switch ( this.giLoadStage )
			{
			
			// open gfx resource file.
			
			case 0:
				// Without gfx.bin the engine is told to stop, though the stage counter still
				// advances below.
				if ( !this.engine.loadResource( "gfx.bin" ) )
				{
					log( "openResource( gfx.bin ) false." );
					this.engine.stopRunning( );
				}
				break;

			case 1:
				// Images are read one after another from the open resource, so the loadImage calls
				// must stay in the same order as the data in gfx.bin.
				this.imgTitle = this.engine.loadImage( );
				break;
				
			case 2:
				this.imgNumber = this.engine.loadImage( );
				// The number image holds ten digit frames stacked vertically; the frame index
				// equals the digit drawn in paintScore.
				this.sprScore = new SpriteAnimation( 
					engine, 
					imgNumber, 
					engine.getImageWidth( imgNumber ), 
					engine.getImageHeight( imgNumber ) / 10 ); 
				break;
				
			case 3:
				this.imgBackground = this.engine.loadImage( );
				break;
				
			case 4:
				this.imgBoard = this.engine.loadImage( );
				break;
				
			case 5:
				this.imgBlock[ 0 ] = this.engine.loadImage( );
				// Each block sheet is split into 5 vertically stacked frames, selected by the
				// piece's flash count.
				this.gaBlockAni[ 0 ] = new SpriteAnimation( engine, imgBlock[ 0 ], engine.getImageWidth( imgBlock[ 0 ] ), 
					engine.getImageHeight( imgBlock[ 0 ] ) / 5 ); 

				this.imgBlockSpecial[ 0 ] = this.engine.loadImage( );
				this.gaBlockSpecialAni[ 0 ] = new SpriteAnimation( engine, imgBlockSpecial[ 0 ], engine.getImageWidth( imgBlockSpecial[ 0 ] ), 
					engine.getImageHeight( imgBlockSpecial[ 0 ] ) / 5 ); 
				break;
				
			case 6:
				this.imgBlock[ 1 ] = this.engine.loadImage( );
				this.gaBlockAni[ 1 ] = new SpriteAnimation( engine, imgBlock[ 1 ], engine.getImageWidth( imgBlock[ 1 ] ), 
					engine.getImageHeight( imgBlock[ 1 ] ) / 5 ); 

				this.imgBlockSpecial[ 1 ] = this.engine.loadImage( );
				this.gaBlockSpecialAni[ 1 ] = new SpriteAnimation( engine, imgBlockSpecial[ 1 ], engine.getImageWidth( imgBlockSpecial[ 1 ] ), 
					engine.getImageHeight( imgBlockSpecial[ 1 ] ) / 5 ); 
				break;
				
			case 7:
				this.imgBlock[ 2 ] = this.engine.loadImage( );
				this.gaBlockAni[ 2 ] = new SpriteAnimation( engine, imgBlock[ 2 ], engine.getImageWidth( imgBlock[ 2 ] ), 
					engine.getImageHeight( imgBlock[ 2 ] ) / 5 ); 

				this.imgBlockSpecial[ 2 ] = this.engine.loadImage( );
				this.gaBlockSpecialAni[ 2 ] = new SpriteAnimation( engine, imgBlockSpecial[ 2 ], engine.getImageWidth( imgBlockSpecial[ 2 ] ), 
					engine.getImageHeight( imgBlockSpecial[ 2 ] ) / 5 ); 
				break;
				
			case 8:
				this.imgBlock[ 3 ] = this.engine.loadImage( );
				this.gaBlockAni[ 3 ] = new SpriteAnimation( engine, imgBlock[ 3 ], engine.getImageWidth( imgBlock[ 3 ] ), 
					engine.getImageHeight( imgBlock[ 3 ] ) / 5 ); 

				this.imgBlockSpecial[ 3 ] = this.engine.loadImage( );
				this.gaBlockSpecialAni[ 3 ] = new SpriteAnimation( engine, imgBlockSpecial[ 3 ], engine.getImageWidth( imgBlockSpecial[ 3 ] ), 
					engine.getImageHeight( imgBlockSpecial[ 3 ] ) / 5 ); 
				break;
				
			case 9:
				this.imgBlock[ 4 ] = this.engine.loadImage( );
				this.gaBlockAni[ 4 ] = new SpriteAnimation( engine, imgBlock[ 4 ], engine.getImageWidth( imgBlock[ 4 ] ), 
					engine.getImageHeight( imgBlock[ 4 ] ) / 5 );
					
					
				this.imgBlockSpecial[ 4 ] = this.engine.loadImage( );
				this.gaBlockSpecialAni[ 4 ] = new SpriteAnimation( engine, imgBlockSpecial[ 4 ], engine.getImageWidth( imgBlockSpecial[ 4 ] ), 
					engine.getImageHeight( imgBlockSpecial[ 4 ] ) / 5 ); 
				break;
				
				// released gfx resource file.
			
			case 10:
	
				// Closes gfx.bin before the sound files are opened with the same loadResource
				// call.
				this.engine.releaseResource( );
				break;

			// open bgm resource file.
			
			case 11:

				// Music is optional. If bgm.bin cannot be opened, the stage simply advances.
				if ( this.engine.loadResource( "bgm.bin" ) )
				{
					this.giBGM = engine.loadSound( 2 );
					this.engine.releaseResource( );
				}
				break;
				
			case 12:
				if ( this.engine.loadResource( "sfx.bin" ) )
				{
					// The four effects are read in this order from sfx.bin, which must match the
					// order of the file's contents.
					this.giSFXSampleWall = engine.loadSound( 1 );
					this.giSFXDrop = engine.loadSound( 1 );
					this.giSFXSampleDown = engine.loadSound( 1 );
					this.giSFXSampleRotate = engine.loadSound( 1 );
					
					this.engine.releaseResource( );
				}
				break;
				
			case 13:
	
				// get language strings. the language is determined before in init state.
				
				this.gasMenu = loadTextLines( giLocale );

				// prepare game menus text.
				
				this.gasMenuBegin = new String[ 4 ];
				// The main menu reuses the String objects of gasMenu[5..8]. updateMenu compares
				// with ==, which depends on these being the same references.
				for ( int i = 0, n = 4; i < n; ++i )
				{
					this.gasMenuBegin[ i ] = this.gasMenu[ 5 + i ];
				}

				// prepare difficult menu.
				
				this.gasMenuDifficult = new String[ 4 ];
				// The pause menu mixes entries: resume (4), options (6), instructions (7) and
				// index 2, which paintMenu also uses as the confirm screen title.
				this.gasMenuDifficult[ 0 ] = this.gasMenu[ 4 ];
				this.gasMenuDifficult[ 1 ] = this.gasMenu[ 6 ];
				this.gasMenuDifficult[ 2 ] = this.gasMenu[ 7 ];
				this.gasMenuDifficult[ 3 ] = this.gasMenu[ 2 ];
				
				// prepare accept confirm menu.
				
				this.gasMenuConfirm = new String[ 2 ];
				this.gasMenuConfirm[ 0 ] = this.gasMenu[ 0 ];
				this.gasMenuConfirm[ 1 ] = this.gasMenu[ 1 ];
				
				// prepare options menu.
				
				this.gasMenuOptions = new String[ 4 ];

				int idx = 0;
				// The order here fixes the option indices 0 to 3 that updateOptions and
				// paintOptions rely on.
				this.gasMenuOptions[ idx++ ] = this.gasMenu[ 12 ];
				this.gasMenuOptions[ idx++ ] = this.gasMenu[ 13 ];
				this.gasMenuOptions[ idx++ ] = this.gasMenu[ 14 ];
				this.gasMenuOptions[ idx++ ] = this.gasMenu[ 8 ];

				// other instructions.

				this.gasInstructions = new String[ 3 ][  ];
				
				// Each instruction page comes from gasMenu[19 + i], wrapped to 172 pixels.
				// Refreshing between pages keeps the engine running during the slower text
				// measuring.
				for ( int i = 0, n = gasInstructions.length; i < n; ++i )
				{
					engine.refresh( );
					
					this.gasInstructions[ i ] = this.wrapText( this.textFont, gasMenu[ 19 + i ], 172, ' ' );
				}

				break;

			}	

			// keep the screen and sound going while loading.

			if ( this.giLoadStage > 1 )
			{
				// From stage 2 on, each stage is followed by five refreshes so the progress screen
				// is shown.
				for ( int i = 0; i < 5; ++i )
				{
					engine.refresh( );						
				}	
			}
			
			// continue with next loading stage in the next cycle.
			
			++ this.giLoadStage;

			// are all loaded?
			
			if ( this.giLoadStage == 14 )
			{
				// After stage 13 the counter reaches 14 and the saved back state is entered: the
				// splash screen at startup, or the caller of the options menu after a language
				// change.
				engine.refresh( );

				this.setState( giMenuBackState );
			}

		} catch ( ArrayIndexOutOfBoundsException e ) {

			// Every caught error ends the application rather than continuing with partly loaded
			// data.
			logError( "loading stage " + this.giLoadStage, e );
			this.engine.stopRunning( );

		} catch ( IllegalArgumentException e ) {

			logError( "loading stage " + this.giLoadStage, e );
			this.engine.stopRunning( );		
		} catch ( NullPointerException e ) {

			logError( "loading stage " + this.giLoadStage, e );
			this.engine.stopRunning( );		
		}
	}
	
	/**
	 * Loads a text file from JAR memory resources. 
	 */

	private String[] loadTextLines( final int skip )
	{
		try
		{
			// Returns null if txt.bin cannot be opened or read. Stage 13 then throws a
			// NullPointerException on gasMenu, and loadStage stops the engine.
			if ( !this.engine.loadResource( "txt.bin" ) )
			{
				this.log( "loadTextFile: openResource( " + "txt.bin" + " ) null" );
				return null;
			}
			
			// skip resources.
			
			for ( int i = 0; i < skip; ++i )
			{
				// Skips `skip` entries so that readResource reads the language block at that index
				// in txt.bin.
				engine.hasResource( );
			}
			
			// load selected resource file.
			
			if ( engine.readResource( ) == 0 )
			{
				this.log( "loadTextFile: getResource( ) null" );
				return null;
			}
			
			byte[] bytes = engine.getResourceData( );
			String strLine;
		
			// parse lines in selected language.
		
			DataInputStream strm = new DataInputStream( new ByteArrayInputStream( bytes ) );
			Vector v = new Vector( );
			// Collects lines until readLine returns null at the end of the data. Empty lines are
			// kept, so they count towards the gasMenu indices.
			for ( int i = 0; ( strLine = this.readLine( strm ) ) != null; ++i )
			{
				if ( strLine != null )
				{
					v.addElement( strLine );
				}
				
				this.log( "loadTextFile: " + i + "." + strLine );		
			}
			
			// copy lines to line array.
			
			String[] lines = new String[ v.size( ) ];
			
			// Copies the lines into an array of exactly their number, in file order.
			for ( int i = 0; i < lines.length; ++i )
			{
				lines[ i ] = ( String ) v.elementAt( i );						
			}
		
			// close and security.
		
			strm.close( );
			strm = null;
			bytes = null;

			// release any resource from file.
			
	    this.engine.releaseResource( );

			return lines;
		} 
		catch ( IOException e )
		{
			logError( "loadTextFile", e );
			return null;
		}
	}
	
	/**
	 * Reads one line, one byte per char, so a byte value becomes the char code directly. Returns
	 * the trimmed text, or null once the stream ends, including when it ends partway through a
	 * line.
	 */
	private String readLine( DataInputStream strm )
	{         
    try
    {
    	char c = '\0';
    	String strLine = "";
    	
	   while ( true )
	   {
	      // reads a character.
	   	
	     c = ( char ) strm.readUnsignedByte( );
       // A line ends at CR, LF or a zero byte.
       if ( c == '\r' || c == '\n' || c == 0 )
       {
         break;
       }
       
       strLine += c;
    }
	    		       	
	   // After a CR the next byte is consumed, which handles CRLF endings; the extra byte is
	   // dropped whatever its value.
	   if ( c == '\r' )
	   {
	     strm.readUnsignedByte( );
	   }
	   
	   // deletes any white space.
	   
	   strLine = strLine.trim( );
       
	   return strLine;
    } 
    catch ( IOException e )
    {
    	return null;
    }
	}

  /**
   * Splits the text into words at SEPARATOR, then fills lines greedily until adding the next word
   * would make the line wider than MAX_WIDTH. A word starting with "@" forces a line break and is
   * not printed. For example, "a b @ c" gives "a b" and "c" when both fit.
   */
  private String[] wrapText( Font font, final String string, final int MAX_WIDTH, final char SEPARATOR )
  {
    Vector r = new Vector( 10, 10 );
    
    int k = 0;
    
    Vector vWords = new Vector( );
    String str = "";
    StringBuffer sbuf = new StringBuffer( );
    int strLength = string.length( );
    if ( strLength != 0 )
    {
      // Consecutive separators produce empty words. Empty input produces a single empty word, and
      // so one empty line.
      for ( int i = 0; i < strLength; ++i )
      {
        if ( string.charAt( i ) != SEPARATOR )
        {
          sbuf.append( string.charAt( i ) );
        }

        // The last character also ends a word, so text without a trailing separator keeps its
        // final word.
        if ( string.charAt( i ) == SEPARATOR || i == strLength - 1 )
        {
          vWords.addElement( sbuf.toString( ) );
          sbuf = new StringBuffer( );
        }
      } 
    }
    else
    {
      vWords.addElement( "" );
    }
    
    String[] pStr = new String[ vWords.size( ) ];
    for ( int i = 0; i < pStr.length; ++i )
    {
      pStr[ i ] = ( String ) vWords.elementAt( i );
    }
    
    // k is the first word not yet placed. Each pass of the inner loop builds one line starting at
    // word k.
    while ( k < pStr.length )
    { 
      str = "";
      for ( int i = k; i < pStr.length; ++i )
      {
        // The break marker ends the current line, even if it is empty, and the next line starts
        // after the marker.
        if ( pStr[ i ].startsWith( "@" ) )
        {
          r.addElement( str );
          k = i + 1;
          break;
        }

        String s = str;
        if ( str.length( ) > 0 )
        {
          s += SEPARATOR;
        }
        
        s += pStr[ i ];
        int stringWidth = this.engine.getStringWidth( font, s );
        // When the candidate line is too wide, the line so far is kept and the current word starts
        // the next pass.
        if ( stringWidth > MAX_WIDTH )
        {
          r.addElement( str );
          k = i;
          break;
        }
        
        str = s;
        if ( i == pStr.length - 1 )
        {
          r.addElement( str );
          k = pStr.length;
        }
      }
    }

    // Copies the collected lines into an exact-size array.
    String[] rStr = new String[ r.size( ) ];

    r.copyInto( rStr );	
    return rStr;
  }
    
	private boolean loadSettings( )
	{
		int k = 0;
		// Record layout: bytes 0 and 1 are the best score high and low, then the effects, music
		// and vibration flags, then the locale index. Returns false when nothing is stored, so the
		// constructor picks the device locale instead.
		byte[] refData = engine.loadGameData( 6 );
		if ( refData == null )
		{
			return false;
		}
		
		// max score.
			
		this.giBestScore = refData[ k++ ] * 256 + ( ( refData[ k++ ] < 0 ) ? 256 + refData[ k - 1 ] : refData[ k - 1 ] );

		// lockings.
		
		this.gbSFX = ( refData[ k++ ] == 1 );
		this.gbBGM = ( refData[ k++ ] == 1 );
		this.gbVibrator = ( refData[ k++ ] == 1 );
		
		// locale
		
		this.giLocale = refData[ k ];
		
		// decompose.
		
    int buf = this.giBestScore;
    // Builds the best-score digits right away so paintScore can show the stored record before any
    // game. For example, bytes 1 and -56 give 1 * 256 + (256 - 56) = 456, stored as {6, 5, 4}.
    this.giBestScoreCnt = 0;
    do
    {
      this.gabBestScore[ this.giBestScoreCnt ] = ( byte ) ( buf % 10 );
      buf /= 10;
      ++this.giBestScoreCnt;
    }
    while ( buf > 0 );
    
    return true;
	}
	 
	/**
	 * Writes the same 6-byte layout loadSettings reads and returns the engine's save result. It is
	 * called only when the player leaves from the main menu.
	 */
	private boolean saveSettings( )
	{
		int k = 0;
		byte[] refData = new byte[ 6 ];
		if ( refData == null )
		{
			return false;
		}
		
		// max score.

		refData[ k++ ] = ( byte ) ( this.giBestScore / 256 );
		// The score is split into high and low bytes; for example, 456 gives 1 and (byte) 200,
		// which reads back as -56.
		refData[ k++ ] = ( byte ) ( this.giBestScore % 256 );

		// lockings.
		
		refData[ k++ ] = ( byte ) ( this.gbSFX ? 1 : 0 );
		refData[ k++ ] = ( byte ) ( this.gbBGM ? 1 : 0 );
		refData[ k++ ] = ( byte ) ( this.gbVibrator ? 1 : 0 );

		// locale.
		
		refData[ k ] = ( byte ) giLocale;
		
		// The result is passed back, but updateMenu stops the engine whether or not the save
		// succeeded.
		return engine.saveGameData( refData );
	}
		
	// log facility.
	
	private void log( String s )
	{	
	}

	private void logError( String s, Exception e )
	{	
	}

}
