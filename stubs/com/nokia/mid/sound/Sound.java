/*
 * Stand-in for Nokia's com.nokia.mid.sound.Sound, which no registry serves.
 * There is no speaker: each play and stop writes one line to standard output,
 * and a play that does not loop has ended when play returns.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;
    public static final int FORMAT_WAV = 5;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private final int type;
    private final int size;
    private int gain = 255;
    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
        if (data == null || data.length == 0) {
            throw new IllegalArgumentException("no sound data");
        }
        if (type == FORMAT_WAV && (data.length < 4 || data[0] != 'R' || data[1] != 'I' || data[2] != 'F' || data[3] != 'F')) {
            throw new IllegalArgumentException("WAV data without a RIFF header");
        }
        this.type = type;
        this.size = data.length;
    }

    public void play(int loop) {
        System.out.println("Sound: play " + describe() + (loop == 0 ? ", looping" : ", once") + ", gain " + this.gain);
        this.state = loop == 0 ? SOUND_PLAYING : SOUND_STOPPED;
    }

    public void stop() {
        System.out.println("Sound: stop " + describe());
        this.state = SOUND_STOPPED;
    }

    public int getState() {
        return this.state;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    private String describe() {
        return (this.type == FORMAT_TONE ? "tone" : "WAV") + " (" + this.size + " bytes)";
    }
}
