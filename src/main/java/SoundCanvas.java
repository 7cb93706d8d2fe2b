/*
 * Drives a Nokia full-screen game canvas and offers it audio, image, storage, input and drawing
 * helpers. The constructor starts a maximum-priority loop thread. That thread waits until
 * setMidlet supplies the MIDlet, then opens the record store, creates the GameScreen and updates
 * and repaints it on a 66 ms frame budget until stopRunning clears the flag. Resources come from
 * one stream opened by loadResource, and each readResource call takes its next length-prefixed
 * entry into resourceData, which loadImage, loadSound and getResourceData then use. Sounds are
 * addressed by ids whose thousands band picks the slot array, so the same id works with playSound,
 * stopSound and setVolume.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class SoundCanvas extends FullCanvas implements Runnable {
    /**
     * Set by loadResource and read forward by every readResource call, so each call consumes one
     * entry in order.
     */
    private InputStream resourceStream;
    /**
     * Holds only the most recently read entry; each readResource call replaces it.
     */
    private byte[] resourceData;
    private RecordStore recordStore;
    private int soundCount;
    private int maxSounds;
    private int toneCount;
    private int maxTones;
    private int effectCount;
    private int maxEffects;
    private Sound[] sounds;
    private Sound[] tones;
    private Sound[] effects;
    private MIDlet midlet;
    private Thread thread;
    private Display display;
    private GameScreen game;
    /**
     * Both timing fields are rewritten every frame of run and are not read elsewhere in this
     * class.
     */
    private long sleepDelay;
    private long frameTime;
    private boolean running = true;

    public SoundCanvas() {
        // The thread starts here, but run only proceeds once setMidlet has been called, because
        // the record store name comes from the MIDlet's properties.
        this.thread = new Thread(this);
        this.thread.setPriority(Thread.MAX_PRIORITY);
        this.thread.start();
    }

    private void logError(String label, Exception e) {
    }

    /**
     * A count of zero or less leaves that category's existing array and counter untouched; a
     * positive count discards any sounds already loaded there and restarts its ids at slot 0.
     */
    public void allocateSlots(int type, int numSounds, int numTones, int numEffects) {
        if (numSounds > 0) {
            this.soundCount = 0;
            this.maxSounds = numSounds;
            this.sounds = new Sound[numSounds];
        }
        if (numTones > 0) {
            this.toneCount = 0;
            this.maxTones = numTones;
            this.tones = new Sound[numTones];
        }
        if (numEffects > 0) {
            this.effectCount = 0;
            this.maxEffects = numEffects;
            this.effects = new Sound[numEffects];
        }
    }

    /**
     * Only opens the stream; no data is read until readResource or a loader that calls it.
     */
    public boolean loadResource(String path) {
        this.resourceStream = getClass().getResourceAsStream(path);
        if (this.resourceStream == null) {
            return false;
        }
        return true;
    }

    public void releaseResource() {
        this.resourceStream = null;
        this.resourceData = null;
        System.gc();
    }

    /**
     * Consumes the next entry and decodes it, so with a zero length no image is made and null is
     * returned.
     */
    public Image loadImage() {
        int length = readResource();
        if (length == 0) {
            return null;
        }
        return Image.createImage(this.resourceData, 0, length);
    }

    // Returns an id of 2000+ for WAV sounds and 3000+ for tones, or -1 on failure.
    public int loadSound(int type) {
        // Type 1 takes the WAV path; every other type that passes these checks takes the tone
        // path.
        if (type == 3 || type == 0) {
            return -1;
        }
        if (type == 1 && this.soundCount == this.maxSounds) {
            return -1;
        }
        if (type == 2 && this.toneCount == this.maxTones) {
            return -1;
        }
        if (readResource() == 0) {
            return -1;
        }
        // The slot's counter advances only once a Sound exists, so a rejected clip leaves its slot
        // free for the next load; for example, the third WAV loaded (slot 2) gets id 2002.
        if (type == 1) {
            try {
                this.sounds[this.soundCount] = new Sound(this.resourceData, Sound.FORMAT_WAV);
            } catch (IllegalArgumentException e) {
                logError("getResourceSound() : new Sound( FORMAT_WAV )", e);
            }
            if (this.sounds[this.soundCount] == null) {
                return -1;
            }
            this.soundCount++;
            return (this.soundCount - 1) + 2000;
        }
        try {
            this.tones[this.toneCount] = new Sound(this.resourceData, Sound.FORMAT_TONE);
        } catch (IllegalArgumentException e2) {
            logError("getResourceSound() : new Sound( FORMAT_TONE )", e2);
        }
        if (this.tones[this.toneCount] == null) {
            return -1;
        }
        this.toneCount++;
        return (this.toneCount - 1) + 3000;
    }

    /**
     * This consumes the entry it checks, leaving its bytes in resourceData for getResourceData.
     */
    public boolean hasResource() {
        return readResource() > 0;
    }

    public byte[] getResourceData() {
        return this.resourceData;
    }

    // Reads a 4-byte little-endian length followed by that many bytes of data.
    public int readResource() {
        byte[] lengthBytes = new byte[4];
        int length = 0;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if (baos == null) {
            return 0;
        }
        try {
            this.resourceStream.read(lengthBytes, 0, 4);
            // Each byte is made unsigned and shifted by its position, so header bytes 0x10, 0x01,
            // 0, 0 give 16 + 256 = 272; a byte read as -1 counts as 255.
            for (int i = 0; i < 4; i++) {
                int b = lengthBytes[i];
                if (b < 0) {
                    b += 256;
                }
                length += b << (i * 8);
            }
            // A zero length leaves resourceData holding the previous entry.
            if (length == 0) {
                return 0;
            }
            try {
                for (int i = 0; i < length; i++) {
                    // Bytes are copied one read() call at a time into the buffer until the
                    // header's count is reached.
                    baos.write(this.resourceStream.read());
                }
                this.resourceData = baos.toByteArray();
                lengthBytes = null;
                baos = null;
                System.gc();
                return length;
            } catch (IOException e) {
                logError("load resource bytes", e);
                return 0;
            }
        } catch (IOException e2) {
            logError("load resource header", e2);
            return 0;
        }
    }

    public boolean playSound(int id, boolean loop) {
        // Ids are checked from the highest band down: 4000 and up are effects, 3000 to 3999 tones,
        // 2000 to 2999 WAV sounds, and anything below 2000 is rejected. For example, id 3002 plays
        // tone slot 2.
        if (id >= 4000) {
            int slot = id - 4000;
            // A sound that is already playing is not restarted, and false is returned instead.
            if (slot >= this.maxEffects || this.effects[slot] == null || this.effects[slot].getState() == Sound.SOUND_PLAYING) {
                return false;
            }
            // With the Nokia Sound API a count of 0 repeats continuously and 1 plays the clip
            // once.
            this.effects[slot].play(loop ? 0 : 1);
            return true;
        } else if (id >= 3000) {
            int slot = id - 3000;
            if (slot >= this.maxTones || this.tones[slot] == null || this.tones[slot].getState() == Sound.SOUND_PLAYING) {
                return false;
            }
            this.tones[slot].play(loop ? 0 : 1);
            return true;
        } else if (id < 2000) {
            return false;
        } else {
            int slot = id - 2000;
            if (slot >= this.maxSounds || this.sounds[slot] == null || this.sounds[slot].getState() == Sound.SOUND_PLAYING) {
                return false;
            }
            this.sounds[slot].play(loop ? 0 : 1);
            return true;
        }
    }

    public boolean stopSound(int id) {
        if (id >= 4000) {
            int slot = id - 4000;
            // Mirrors playSound: it returns true only when the addressed sound exists and is
            // currently playing.
            if (slot >= this.maxEffects || this.effects[slot] == null || this.effects[slot].getState() != Sound.SOUND_PLAYING) {
                return false;
            }
            this.effects[slot].stop();
            return true;
        } else if (id >= 3000) {
            int slot = id - 3000;
            if (slot >= this.maxTones || this.tones[slot] == null || this.tones[slot].getState() != Sound.SOUND_PLAYING) {
                return false;
            }
            this.tones[slot].stop();
            return true;
        } else if (id < 2000) {
            return false;
        } else {
            int slot = id - 2000;
            if (slot >= this.maxSounds || this.sounds[slot] == null || this.sounds[slot].getState() != Sound.SOUND_PLAYING) {
                return false;
            }
            this.sounds[slot].stop();
            return true;
        }
    }

    public boolean setVolume(int id, int percent) {
        // Scales a percentage onto the 0 to 255 gain range with integer division, so 50 gives
        // 12750 / 100 = 127 and 100 gives 255.
        int value = (percent * 255) / 100;
        if (id >= 4000) {
            int slot = id - 4000;
            if (slot >= this.maxEffects || this.effects[slot] == null) {
                return false;
            }
            this.effects[slot].setGain(value);
            return true;
        } else if (id >= 3000) {
            int slot = id - 3000;
            if (slot >= this.maxTones || this.tones[slot] == null) {
                return false;
            }
            this.tones[slot].setGain(value);
            return true;
        } else if (id < 2000) {
            return false;
        } else {
            int slot = id - 2000;
            if (slot >= this.maxSounds || this.sounds[slot] == null) {
                return false;
            }
            this.sounds[slot].setGain(value);
            return true;
        }
    }

    private void openRecordStore() {
        try {
            // The store is named after the MIDlet-Name property and is created if it does not
            // exist yet.
            this.recordStore = RecordStore.openRecordStore(this.midlet.getAppProperty("MIDlet-Name"), true);
        } catch (Exception e) {
            logError("openRecordStore", e);
            e.printStackTrace();
        }
    }

    private void closeRecordStore() {
        if (this.recordStore == null) {
            return;
        }
        try {
            this.recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
            logError("closeRecordStore", e);
            e.printStackTrace();
        }
    }

    public byte[] loadGameData(int bufferSize) {
        try {
            // Saved data always lives in record 1; any failure, including a missing record,
            // returns null.
            return this.recordStore.getRecord(1);
        } catch (Exception e) {
            return null;
        }
    }

    public boolean saveGameData(byte[] data) {
        try {
            // Overwrites record 1; if that fails, for example because the store is still empty,
            // the data is added as a new record, which in a fresh store receives id 1.
            this.recordStore.setRecord(1, data, 0, data.length);
            return true;
        } catch (Exception e) {
            try {
                this.recordStore.addRecord(data, 0, data.length);
                return true;
            } catch (Exception e2) {
                // Only the first failure, from setRecord, is logged.
                logError("saveGameData", e);
                e.printStackTrace();
                return false;
            }
        }
    }

    public void setMidlet(MIDlet m) {
        this.midlet = m;
    }

    public void setDisplay(Display d) {
        this.display = d;
    }

    public void vibrate(int frequency, int duration) {
        // Needs setDisplay to have been called first, and only the duration reaches the device.
        this.display.vibrate(duration);
    }

    public int getImageWidth(Image image) {
        return image.getWidth();
    }

    public int getImageHeight(Image image) {
        return image.getHeight();
    }

    public void refresh() {
        // serviceRepaints blocks until the pending paint has run, so the frame is on screen when
        // this returns.
        repaint();
        serviceRepaints();
    }

    public void onSizeChanged(int newWidth, int newHeight) {
    }

    /**
     * Translates device keys into the game's action codes 1 to 6, with 8008 marking keys to be
     * ignored.
     */
    private int mapKeyCode(int keyCode) {
        switch (keyCode) {
            case -7:
                return 6;
            case -6:
                return 5;
            // These keys are ignored even if the device also assigns them a game action.
            case KEY_POUND:
            case KEY_STAR:
            case KEY_NUM0:
            case KEY_NUM1:
            case KEY_NUM3:
            case KEY_NUM7:
            case KEY_NUM9:
                return 8008;
            default:
                // The remaining keys use the device's game-action mapping, so a key the device
                // reports as FIRE becomes 5, the same code as key -6.
                switch (getGameAction(keyCode)) {
                    case UP:
                        return 1;
                    case LEFT:
                        return 3;
                    case RIGHT:
                        return 4;
                    case DOWN:
                        return 2;
                    case FIRE:
                        return 5;
                    default:
                        return 8008;
                }
        }
    }

    public void keyPressed(int keyCode) {
        int action = mapKeyCode(keyCode);
        // Ignored keys never reach the game.
        if (action != 8008) {
            this.game.setKeyPressed(action, true);
        }
    }

    public void keyReleased(int keyCode) {
        int action = mapKeyCode(keyCode);
        if (action != 8008) {
            this.game.setKeyPressed(action, false);
        }
    }

    public void stopRunning() {
        this.running = false;
    }

    public void run() {
        // Polls every 100 ms until setMidlet has been called, since openRecordStore reads the
        // MIDlet's properties.
        while (this.midlet == null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                logError("run - sleep", e);
            }
        }
        openRecordStore();
        // The game is created on this thread, so paint draws nothing until this line has run.
        this.game = new GameScreen(this);
        // 66 ms per frame gives roughly 15 frames per second when updates are fast enough.
        long timePerFrame = 66;
        while (this.running) {
            long start = System.currentTimeMillis();
            this.game.update();
            repaint();
            serviceRepaints();
            this.frameTime = System.currentTimeMillis() - start;
            this.sleepDelay = timePerFrame - this.frameTime;
            // An overrunning frame, for example 80 ms of work giving a delay of -14, only yields
            // and starts the next frame at once.
            if (this.sleepDelay <= 0) {
                Thread.yield();
                this.frameTime = System.currentTimeMillis() - start;
                this.sleepDelay = 0;
            } else {
                try {
                    Thread.sleep(this.sleepDelay);
                } catch (InterruptedException e2) {
                    logError("run - sleep", e2);
                }
            }
        }
        // The store is closed and the MIDlet is destroyed only after the loop ends, which happens
        // once stopRunning has been called.
        closeRecordStore();
        this.midlet.notifyDestroyed();
    }

    public void paint(Graphics g) {
        if (this.game != null) {
            this.game.render(g);
        }
    }

    public void drawImage(Graphics g, Image image, int x, int y) {
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The clip is narrowed to the w by h target rectangle and the whole image is shifted so that
     * source point (sx, sy) lands on (dx, dy). For example, sx=16, sy=0, dx=40, dy=10 draws the
     * image at (24, 10), showing its columns 16 to 31. The previous clip is then restored.
     */
    public void drawImageRegion(Graphics g, Image image, int sx, int sy, int w, int h, int trans, int dx, int dy) {
        int ox = g.getClipX();
        int oy = g.getClipY();
        int ow = g.getClipWidth();
        int oh = g.getClipHeight();
        g.setClip(dx, dy, w, h);
        g.drawImage(image, dx - sx, dy - sy, Graphics.TOP | Graphics.LEFT);
        g.setClip(ox, oy, ow, oh);
    }

    public void setColor(Graphics g, int color) {
        g.setColor(color);
    }

    public static Font getFont(int face, int style, int size) {
        return Font.getFont(face, style, size);
    }

    public int getFontHeight(Graphics g, Font font) {
        return font.getHeight();
    }

    public int getStringWidth(Font font, String text) {
        return font.stringWidth(text);
    }

    public void drawOutlinedString(Graphics g, String text, int x, int y, int anchor, int textColour, boolean isOutlined) {
        // Four black copies offset by one pixel in each direction form the outline under the final
        // text.
        if (isOutlined) {
            g.setColor(0);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x, y - 1, anchor);
            g.drawString(text, x, y + 1, anchor);
        }
        // This leaves the Graphics colour set to textColour after the call.
        g.setColor(textColour);
        g.drawString(text, x, y, anchor);
    }

    public static String getLocale() {
        // Returns null if the device does not define this property.
        return System.getProperty("microedition.locale");
    }

    public void hideNotify() {
        // The game is told to pause whenever the canvas is hidden, as long as it has been created.
        if (this.game != null) {
            this.game.requestPause();
        }
    }
}
