package com.jallevan.cattranslator;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Utils {

    public static final String LOG_TAG = Utils.class.getSimpleName();

    /**
     * Opens the publisher's page of apps in the app store.
     */
    public static void moreGames(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:jallevan")));
    }

    /**
     * Writes pcm (16-bit mono at 44100 Hz, the rate meow converts to) to path as a WAV file with the
     * standard 44-byte header.
     */
    public static void saveToWav(byte[] pcm, String path) {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVE".getBytes());
        header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1);
        header.putInt(44100).putInt(44100 * 2).putShort((short) 2).putShort((short) 16);
        header.put("data".getBytes()).putInt(pcm.length);
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(header.array());
            out.write(pcm);
        } catch (IOException e) {
            Log.e(LOG_TAG, "saveToWav " + path, e);
        }
    }
}
