/*
 * Stand-in for the Nokia UI API's Sound, which no package registry serves. The phone's speaker is
 * a device that is not rebuilt here: this sound prints one line when it plays or stops.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;

    private final int size;

    public Sound(byte[] data, int type) {
        size = data.length;
    }

    /**
     * Unlike the Nokia class, which plays the tone on the speaker, this only prints a line. The
     * data and type are not checked.
     */
    public void play(int loop) {
        System.out.println("Sound: play " + size + " bytes " + loop + " time(s)");
    }

    public void stop() {
        System.out.println("Sound: stop");
    }
}
