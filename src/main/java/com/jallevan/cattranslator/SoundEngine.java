package com.jallevan.cattranslator;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Plays WAV files (16-bit mono PCM at 44100 Hz, as Utils.saveToWav writes them) from numbered slots.
 */
public class SoundEngine {

    public static final String LOG_TAG = SoundEngine.class.getSimpleName();
    private static final int HEADER_SIZE = 44;
    private static SoundEngine instance;
    private AudioTrack[] tracks = new AudioTrack[0];

    public static synchronized SoundEngine getInstance() {
        if (instance == null) {
            instance = new SoundEngine();
        }
        return instance;
    }

    /**
     * Makes count empty slots, releasing what was loaded before.
     */
    public void cBegin(int count) {
        for (AudioTrack track : tracks) {
            if (track != null) {
                track.release();
            }
        }
        tracks = new AudioTrack[count];
    }

    /**
     * Reads the WAV file at path and writes its PCM data once into a static track in slot.
     */
    public void cLoadSound(int slot, String path) {
        try {
            byte[] file = Files.readAllBytes(Paths.get(path));
            byte[] pcm = Arrays.copyOfRange(file, HEADER_SIZE, file.length);
            AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, pcm.length, AudioTrack.MODE_STATIC);
            track.write(pcm, 0, pcm.length);
            tracks[slot] = track;
        } catch (IOException e) {
            Log.e(LOG_TAG, "cLoadSound " + path, e);
        }
    }

    /**
     * Plays every loaded slot from its beginning.
     */
    public void cStartAllSounds() {
        for (AudioTrack track : tracks) {
            if (track != null) {
                track.stop();
                track.reloadStaticData();
                track.play();
            }
        }
    }
}
