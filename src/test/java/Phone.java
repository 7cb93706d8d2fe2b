import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts Entry in MicroEmulator's Headless host, as the host does, and works it
 * as a player would: keys through the emulator's display, results off the screen,
 * the record store and, where nothing else shows them, GameScreen's fields.
 */
class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_RIGHT = -7;
    /**
     * These are values of GameScreen's giState; the three instruction pages run from INSTRUCTIONS
     * to INSTRUCTIONS + 2.
     */
    static final int SPLASH = 2, MENU = 3, PAUSE_MENU = 4, CONFIRM = 5, OPTIONS = 6, GAME = 8, INSTRUCTIONS = 9, GAME_OVER = 12;
    static final int BACKGROUND = 0x203060;

    SoundCanvas canvas;
    GameScreen game;

    static Phone start() throws Exception {
        // With the system class loader the MIDlet runs these very classes, so the statics and
        // fields read below are its own.
        Headless.main(new String[] {"--usesystemclassloader", "Entry", "--propertiesjad", "Program.jad"});
        return attach();
    }

    /** Starts the MIDlet again in the same host, with the same record stores. */
    static Phone restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return attach();
    }

    private static Phone attach() throws Exception {
        Phone phone = new Phone();
        // state() is read only once game is set.
        for (int i = 0; i < 200 && (phone.game == null || phone.state() != SPLASH); i++) {
            Thread.sleep(50);
            if (Entry.display.getCurrent() instanceof SoundCanvas) {
                phone.canvas = (SoundCanvas) Entry.display.getCurrent();
                phone.game = (GameScreen) get(phone.canvas, "game");
            }
        }
        if (phone.game == null || phone.state() != SPLASH) {
            throw new AssertionError("the game did not reach its splash screen");
        }
        return phone;
    }

    void stop() throws InterruptedException {
        canvas.stopRunning();
        Thread.sleep(300);
    }

    /** Holds a key across a frame, as a player does. */
    void press(int key, int times) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        for (int i = 0; i < times; i++) {
            display.keyPressed(key);
            Thread.sleep(150);
            display.keyReleased(key);
            Thread.sleep(50);
        }
    }

    void press(int key) throws InterruptedException {
        press(key, 1);
    }

    /** Drops the pair in play, then waits for the score of the next one, or for the game's end. */
    void drop() throws Exception {
        int score = shownScore(8);
        press(FIRE);
        // A drop that clears a group returns on the group's points, before the next pair; callers
        // await the rest.
        await("the next pair", () -> shownScore(8) > score || state() != GAME);
    }

    int state() {
        return (Integer) get(game, "giState");
    }

    int cursor() {
        return (Integer) get(game, "giCursor");
    }

    String text(int line) {
        return ((String[]) get(game, "gasMenu"))[line];
    }

    Board board() {
        return (Board) get(game, "goBoard");
    }

    /** Piece 0 (left) or 1 (the one that turns) of the pair in play. */
    Piece piece(int which) {
        return ((Piece[][]) get(game, "goPiece"))[(Integer) get(game, "giBlockAI")][which];
    }

    /**
     * Only draws made after this follow the script, and the game draws the pairs on entering the
     * main menu.
     */
    void scriptColours(int... colours) {
        set(game, "random", new ScriptedColours(colours));
    }

    /** Waits up to ten seconds for a condition of the game. */
    void await(String what, Check check) throws Exception {
        for (int i = 0; i < 1000; i++) {
            if (check.holds()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("waited for " + what);
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /** A frame as the game paints it. */
    Image screen() {
        Image image = Image.createImage(176, 208);
        canvas.paint(image.getGraphics());
        return image;
    }

    static int pixel(Image screen, int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops alpha so that results compare with 0xRRGGBB constants such as BACKGROUND.
        return rgb[0] & 0xffffff;
    }

    /** The score as its digit frames show it: from the left edge (step 8), or the best score from the right (step -8). */
    int shownScore(int step) {
        Image screen = screen();
        int value = 0;
        int unit = 1;
        // Reading left to right gives the most significant digit first, so greys 75 and 100 read
        // 34. Reading right to left gives the least first, so 50 at x 168 and then 25 read 12.
        for (int x = step > 0 ? 8 : 168; ; x += step) {
            int grey = pixel(screen, x, 5) & 0xff;
            // Each digit is grey 25 × its value, so 0 is black; any other colour ends the number.
            if (pixel(screen, x, 5) != grey * 0x010101 || grey % 25 != 0) {
                return value;
            }
            if (step > 0) {
                value = value * 10 + grey / 25;
            } else {
                value += unit * (grey / 25);
                unit *= 10;
            }
        }
    }

    static Object get(Object owner, String name) {
        try {
            return field(owner, name).get(owner);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object owner, String name, Object value) {
        try {
            field(owner, name).set(owner, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object owner, String name) {
        try {
            // getDeclaredField sees only fields the owner's own class declares, not inherited
            // ones.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }
}
