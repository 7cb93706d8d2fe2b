/*
 * Runs Entry end to end in MicroEmulator through Phone. Each test gets a fresh game before it and
 * has its canvas stopped after it. Keys are pressed with real pauses, and results are read from
 * the painted screen, the record store or GameScreen's fields by reflection. Colours are scripted
 * with scriptColours before the pairs they feed are drawn. States that change over frames are
 * waited for with await, since asserting straight after a press would race the game loop.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.sound.Sound;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test a job, through Entry as MicroEmulator runs it. */
public class GameTest {
    /**
     * Replaced by restart, which keeps the record stores, so stopEntry stops whichever game ran
     * last.
     */
    private Phone phone;

    @Before
    public void startEntry() throws Exception {
        phone = Phone.start();
    }

    @After
    public void stopEntry() throws Exception {
        phone.stop();
    }

    @Test
    public void startLoadsEveryStageAndShowsTheSplash() {
        // Start has finished when the splash shows: the canvas is current, giLoadStage has reached
        // 14, and the frame's centre pixel is the background colour.
        assertSame(phone.canvas, Entry.display.getCurrent());
        assertEquals(14, Phone.get(phone.game, "giLoadStage"));
        assertEquals(Phone.BACKGROUND, Phone.pixel(phone.screen(), 88, 104));
    }

    @Test
    public void fireOpensTheMainMenuWhoseCursorMovesAndPlayStartsAGame() throws Exception {
        phone.press(Phone.FIRE);
        assertEquals(Phone.MENU, phone.state());
        // UP on entry 0 stays at 0, and five DOWNs stop at 3 instead of wrapping, which would give
        // 1. The cursor is clamped over four entries, and entry 0 starts a game.
        phone.press(Phone.UP);
        assertEquals(0, phone.cursor());
        phone.press(Phone.DOWN, 5);
        assertEquals(3, phone.cursor());
        phone.press(Phone.UP, 3);
        assertEquals(0, phone.cursor());
        phone.press(Phone.FIRE);
        assertEquals(Phone.GAME, phone.state());
    }

    @Test
    public void thePairMovesTurnsAndDropsAndGroupsOfFourVanishForTenTimesTheCombo() throws Exception {
        // pairs (left, right): B A, A A, B B, B A; the last one moved right, so A's four vanish and the B's fall into four.
        phone.scriptColours(1, 0, 0, 0, 1, 1, 1, 0);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        assertEquals(Phone.GAME, phone.state());
        // Piece 0 starts at x 3 and piece 1 at x 4, and LEFT and RIGHT move both by one column.
        Piece left = phone.piece(0);
        Piece turning = phone.piece(1);
        phone.press(Phone.LEFT);
        assertEquals(2, left.getX());
        assertEquals(3, turning.getX());
        phone.press(Phone.RIGHT);
        assertEquals(3, left.getX());
        assertEquals(4, turning.getX());
        // Turning animates over frames, hence await. DOWN puts the turning piece under the left
        // one, with y counting up from the floor, and UP brings it back to the right.
        phone.press(Phone.DOWN);
        phone.await("the pair turned upright", () -> turning.getX() == 3 && turning.getY() == left.getY() - 1);
        phone.press(Phone.UP);
        phone.await("the pair turned back", () -> turning.getX() == 4 && turning.getY() == left.getY());

        // Trace: pairs land in columns 3 and 4, leaving B, A, B and A, A, B. The last pair, moved
        // right, puts A at (5,0) beside the A's at (3,1), (4,0) and (4,1). The score gains 1 when
        // each next pair appears and 10 × combo per group: 3, then 13 when the A's are marked, 33
        // when the fallen B's chain as combo 2, and 34 with the next pair.
        phone.drop();
        assertSame(left, phone.board().getCell(3, 0));
        assertSame(turning, phone.board().getCell(4, 0));
        assertEquals(1, phone.shownScore(8));
        phone.drop();
        phone.drop();
        assertEquals(3, phone.shownScore(8));
        Piece a = phone.piece(1);
        phone.press(Phone.RIGHT);
        phone.drop();
        assertEquals(13, phone.shownScore(8));
        assertSame(a, phone.board().getCell(5, 0));
        assertEquals(Piece.VANISHING, a.getState());
        // Marked pieces flash first, and only then become REMOVAL and leave the board.
        phone.await("the A's flash and leave the board", () -> a.getState() == Piece.REMOVAL && phone.board().getCell(5, 0) == null);
        phone.await("the chained B's", () -> phone.shownScore(8) == 33);
        phone.await("an empty board and the next pair", () -> phone.shownScore(8) == 34);
        for (int x = 0; x < Board.GRID_COLUMNS; x++) {
            for (int y = 0; y < Board.GRID_ROWS; y++) {
                assertNull(phone.board().getCell(x, y));
            }
        }
    }

    @Test
    public void theGameEndsWhenTheEntryCellsAreTakenAndFireGoesBackToTheSplash() throws Exception {
        // With no script the colours cycle 0 to 4, so no group forms. Each drop stacks one more
        // row in columns 3 and 4 until the entry cells in row 8 are taken.
        phone.scriptColours();
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        for (int pairs = 0; pairs < Board.GRID_ROWS; pairs++) {
            assertEquals(Phone.GAME, phone.state());
            phone.drop();
        }
        assertEquals(Phone.GAME_OVER, phone.state());
        assertTrue(phone.board().getCell(3, 8) != null && phone.board().getCell(4, 8) != null);
        assertEquals("Game Over", phone.text(18));
        phone.press(Phone.FIRE);
        assertEquals(Phone.SPLASH, phone.state());
    }

    @Test
    public void pauseOpensItsMenuWhereContinueResumesAndQuitAsksToConfirm() throws Exception {
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        // SOFT_RIGHT pauses play, and FIRE on the first pause entry resumes.
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(Phone.PAUSE_MENU, phone.state());
        phone.press(Phone.FIRE);
        assertEquals(Phone.GAME, phone.state());
        // Hiding the canvas also pauses, but on a later frame.
        phone.canvas.hideNotify();
        phone.await("the pause menu", () -> phone.state() == Phone.PAUSE_MENU);
        // Entry 3 asks to confirm quitting. The second answer returns to the pause menu, and the
        // first ends at the splash.
        phone.press(Phone.DOWN, 3);
        phone.press(Phone.FIRE);
        assertEquals(Phone.CONFIRM, phone.state());
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(Phone.PAUSE_MENU, phone.state());
        phone.press(Phone.DOWN, 3);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        assertEquals(Phone.SPLASH, phone.state());
    }

    @Test
    public void optionsSwitchLanguageMusicAndSoundAndGoBackWhereTheyCameFrom() throws Exception {
        phone.press(Phone.FIRE);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(Phone.OPTIONS, phone.state());
        phone.press(Phone.FIRE, 7);
        assertEquals(0, Phone.get(phone.game, "giLanguage"));
        phone.press(Phone.FIRE);
        assertEquals(1, Phone.get(phone.game, "giLanguage"));
        phone.press(Phone.DOWN, 2);
        // Sound on turns music off, and music on turns sound off, so only one is on at a time
        // here. A second FIRE turns music off again.
        phone.press(Phone.FIRE);
        assertEquals(true, Phone.get(phone.game, "gbSFX"));
        assertEquals(false, Phone.get(phone.game, "gbBGM"));
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        assertEquals(true, Phone.get(phone.game, "gbBGM"));
        assertEquals(false, Phone.get(phone.game, "gbSFX"));
        phone.press(Phone.FIRE);
        assertEquals(false, Phone.get(phone.game, "gbBGM"));
        phone.press(Phone.DOWN, 2);
        phone.press(Phone.FIRE);
        phone.await("the menu again", () -> phone.state() == Phone.MENU);
        assertEquals("Spielen", phone.text(5));

        // Options opened from the pause menu's entry 1 go back to the pause menu.
        phone.press(Phone.FIRE);
        phone.press(Phone.SOFT_RIGHT);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(Phone.OPTIONS, phone.state());
        phone.press(Phone.DOWN, 3);
        phone.press(Phone.FIRE);
        assertEquals(Phone.PAUSE_MENU, phone.state());
    }

    @Test
    public void instructionsTurnThreePagesAndGoBackWhereTheyCameFrom() throws Exception {
        phone.press(Phone.FIRE);
        phone.press(Phone.DOWN, 2);
        phone.press(Phone.FIRE);
        // Each FIRE turns a page while states run 9, 10, 11. The third FIRE leaves the last page
        // for the menu.
        for (int page = 0; page < 3; page++) {
            assertEquals(Phone.INSTRUCTIONS + page, phone.state());
            assertTrue(((String[][]) Phone.get(phone.game, "gasInstructions"))[page].length > 1);
            phone.press(Phone.FIRE);
        }
        assertEquals(Phone.MENU, phone.state());

        phone.press(Phone.FIRE);
        phone.press(Phone.SOFT_RIGHT);
        phone.press(Phone.DOWN, 2);
        // From the pause menu, entry 2 opens the same pages, and four FIREs (open plus three
        // pages) lead back there.
        phone.press(Phone.FIRE, 4);
        assertEquals(Phone.PAUSE_MENU, phone.state());
    }

    @Test
    public void exitSavesTheSettingsAndTheNextStartReadsThem() throws Exception {
        // Two all-colour-0 pairs make one group: 1 for the second pair, 10 for the group and 1 for
        // the third pair give 12.
        phone.scriptColours(0, 0, 0, 0);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        phone.drop();
        phone.drop();
        phone.await("a group and the next pair", () -> phone.shownScore(8) == 12);
        // quit the game, then German and sound on in the options, then Exit
        phone.press(Phone.SOFT_RIGHT);
        phone.press(Phone.DOWN, 3);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        phone.press(Phone.DOWN, 2);
        phone.press(Phone.FIRE);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.await("the menu again", () -> phone.state() == Phone.MENU);
        phone.press(Phone.DOWN, 3);
        phone.press(Phone.FIRE);
        // The record is read only once the emulator no longer holds Entry as its MIDlet.
        phone.await("the MIDlet's end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof Entry));

        RecordStore store = RecordStore.openRecordStore("Program", false);
        // The exact bytes of record 1 are compared, so any change to the saved layout breaks this
        // assertion.
        assertArrayEquals(new byte[] {0, 12, 1, 0, 0, 1}, store.getRecord(1));
        store.closeRecordStore();

        // The restarted game reads them back: German text from the start, and 12 as the best score
        // read from the right edge.
        phone = Phone.restart();
        assertEquals("Spielen", phone.text(5));
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        phone.await("the best score shown", () -> phone.shownScore(-8) == 12);
    }

    @Test
    public void aScoreOfFiveDigitsIsShownAndTheNextStartReadsItAsTheBest() throws Exception {
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        // Set just below 10000 so that the next pair's point makes five digits. Both readings must
        // show it, so the best score follows the current one during play.
        Phone.set(phone.game, "giScore", 9999);
        phone.drop();
        assertEquals(10000, phone.shownScore(8));
        assertEquals(10000, phone.shownScore(-8));
        // quit the game, then Exit from the main menu
        phone.press(Phone.SOFT_RIGHT);
        phone.press(Phone.DOWN, 3);
        phone.press(Phone.FIRE, 3);
        phone.press(Phone.DOWN, 3);
        phone.press(Phone.FIRE);
        phone.await("the MIDlet's end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof Entry));

        phone = Phone.restart();
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        phone.await("the best score shown", () -> phone.shownScore(-8) == 10000);
    }

    @Test
    public void theTuneLoopsThroughAGameAndTheEffectsPlayOnTheirEvents() throws Exception {
        // tones[0] is the tune: it loops while a game runs and is stopped when the pause menu
        // opens.
        Sound tune = ((Sound[]) Phone.get(phone.canvas, "tones"))[0];
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        assertEquals(Sound.SOUND_PLAYING, tune.getState());
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(Sound.SOUND_STOPPED, tune.getState());
        phone.press(Phone.DOWN, 3);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);

        StringBuffer played = new StringBuffer();
        // Each effect is replaced by a Sound whose play only records a name. The RIFF bytes pass
        // the WAV check of the Sound class, and the names follow the array's order, as the
        // expected string requires.
        Sound[] effects = (Sound[]) Phone.get(phone.canvas, "sounds");
        for (int i = 0; i < effects.length; i++) {
            final String name = new String[] {"cleared ", "over ", "dropped ", "turned "}[i];
            effects[i] = new Sound(new byte[] {'R', 'I', 'F', 'F'}, Sound.FORMAT_WAV) {
                public void play(int loop) {
                    played.append(name);
                }
            };
        }
        // sound on in the options; going back to the menu makes the pairs, so script them first
        phone.press(Phone.FIRE);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.press(Phone.DOWN, 2);
        phone.press(Phone.FIRE);
        phone.press(Phone.DOWN);
        phone.scriptColours(0, 0, 0, 0);
        phone.press(Phone.FIRE);
        assertEquals(Phone.MENU, phone.state());
        phone.press(Phone.FIRE);
        // Sound on switched music off, so this game starts without the tune.
        assertFalse(tune.getState() == Sound.SOUND_PLAYING);
        phone.press(Phone.DOWN);
        phone.await("the pair turned", () -> played.length() > 0);
        phone.drop();
        phone.drop();
        phone.await("a group and the next pair", () -> phone.shownScore(8) == 12);
        // After the scripted group the colours cycle with no groups, so stacking ends the game.
        // Each landed pair plays dropped, and the end plays over.
        for (int pairs = 0; pairs < Board.GRID_ROWS; pairs++) {
            phone.drop();
        }
        assertEquals(Phone.GAME_OVER, phone.state());
        assertEquals("turned dropped dropped cleared " + "dropped dropped dropped dropped dropped dropped dropped dropped dropped over ", played.toString());
    }
}
