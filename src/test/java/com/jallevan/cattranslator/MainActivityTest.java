/*
 * Robolectric tests drive MainActivity through its screens by touch, feed the recorder from a
 * scripted ShadowAudioRecord source, and check ads, a preference and the saved WAV file.
 * openRecordScreen installs a source yielding a quiet or loud sample pattern, then taps start and
 * record. The latch fed opens once that source has handed out its chunk budget, which is when most
 * tests tap record again to stop. The saved wav.wav is then checked by assertCatClip. Ad state
 * comes from the WazzAdvertising and InterstitialAd classes here, where a load makes an ad ready
 * at once and a show uses it up.
 */
package com.jallevan.cattranslator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.wazzapps.sdk.WazzAdvertising;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Recorded bytes per peak of meow: 1024 bytes after the 11025 to 44100 conversion. */
    private static final int PEAK_BYTES = 256;
    /** The phrase: from peak 64, 59 peaks loud in runs of 5 split by single quiet peaks. */
    private static final int LOUD_FROM = 64;
    /**
     * Peaks 0-4, 6-10, ..., 54-58 are loud: ten runs of five split by nine single quiet peaks,
     * starting at recorded byte 64 * 256 = 16384.
     */
    private static final int LOUD_PEAKS = 59;
    /** meow's size: the short pauses are filled, then the span between the first and last run of ten. */
    private static final int PHRASE_SIZE = (LOUD_PEAKS - 10) * 1024;

    /**
     * JUnit makes a new instance per test, so each test gets a freshly set-up activity, controller
     * and latch.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    private final CountDownLatch fed = new CountDownLatch(1);

    @After
    public void tearDown() {
        // Clears the shared source so a recorder in a later test does not read this test's
        // pattern.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void launchShowsStartScreenFullScreenAndLoadsAds() throws Exception {
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(activity.findViewById(R.id.start_btn).isShown());
        assertTrue(activity.findViewById(R.id.more_apps_btn).isShown());
        // Both ads report ready right after launch because their loadAd sets the flag at once.
        assertTrue(activity.mInterstitialAd.isLoaded());
        assertTrue(wazz().isAdReady());
    }

    @Test
    public void startButtonDimsWhilePressedAndOpensRecordScreenOnBackStack() {
        ImageView start = activity.findViewById(R.id.start_btn);
        start.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // ACTION_DOWN alone dims the button with black at alpha 100 and does not yet change the
        // screen.
        assertEquals(Color.argb(100, 0, 0, 0), ((PorterDuffColorFilter) start.getColorFilter()).getColor());
        assertFalse(screen() instanceof RecordFragment);

        start.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // Runs the fragment transaction posted by the click before the screen is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((PorterDuffColorFilter) start.getColorFilter()).getColor());
        assertTrue(screen() instanceof RecordFragment);
        assertTrue(screen().getView().findViewById(R.id.record_btn).isShown());
        assertEquals(1, activity.getFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void moreAppsOpensStorePage() {
        tap(activity.findViewById(R.id.more_apps_btn));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market", intent.getData().getScheme());
    }

    @Test
    public void backToStartScreenShowsAd() throws Exception {
        tap(activity.findViewById(R.id.start_btn));
        activity.onBackPressed();
        // After leaving one record screen the Wazz ad has been used up by showAd, while the
        // interstitial still reports loaded.
        assertFalse(wazz().isAdReady());
        assertTrue(activity.mInterstitialAd.isLoaded());
    }

    @Test
    public void phraseStoppedByReleaseBecomesCatClipAndOpensPlayback() throws Exception {
        View record = openRecordScreen(12, LOUD_PEAKS);
        // Waits until all 12 chunks are handed out, so the recording holds the whole pattern
        // before record is tapped to stop it.
        assertTrue(fed.await(10, TimeUnit.SECONDS));
        tap(record);

        assertTrue(screen() instanceof PlaybackFragment);
        assertCatClip(wav());
    }

    @Test
    public void quietRecordingShowsHintAndSavesNothing() throws Exception {
        // loudPeaks 0 makes every sample quiet, so no phrase can be found.
        View record = openRecordScreen(12, 0);
        assertTrue(fed.await(10, TimeUnit.SECONDS));
        tap(record);

        TextView text = screen().getView().findViewById(R.id.text);
        assertEquals(activity.getString(R.string.say), text.getText().toString());
        assertTrue(screen() instanceof RecordFragment);
        assertFalse(wav().exists());
    }

    @Test
    public void leavingAndReturningKeepsRecordingWorking() throws Exception {
        View record = openRecordScreen(12, 0);
        assertTrue(fed.await(10, TimeUnit.SECONDS));
        tap(record);
        // A full leave-and-return cycle between taps; record must still end with the hint after
        // two cycles.
        controller.pause().stop().restart().resume();
        tap(record);
        controller.pause().stop().restart().resume();
        tap(record);
        TextView text = screen().getView().findViewById(R.id.text);
        assertEquals(activity.getString(R.string.say), text.getText().toString());
    }

    @Test
    @Config(shadows = NoMicrophone.class)
    public void withoutMicrophoneRecordingAndLeavingDoNotCrash() {
        tap(activity.findViewById(R.id.start_btn));
        ImageView record = screen().getView().findViewById(R.id.record_btn);
        tap(record);
        // Filter color 0 means the record button is not left dimmed when no recorder can be
        // opened.
        assertEquals(0, ((PorterDuffColorFilter) record.getColorFilter()).getColor());
        controller.pause().stop().restart().resume();
        assertTrue(record.isShown());
    }

    /** A device on which no recorder can be opened. */
    @Implements(AudioRecord.class)
    public static class NoMicrophone {
        @Implementation
        protected static int getMinBufferSize(int sampleRate, int channelConfig, int audioFormat) {
            // An error value in place of a buffer size, which keeps any recorder from being
            // opened.
            return AudioRecord.ERROR_BAD_VALUE;
        }
    }

    @Test
    public void recordingStopsItselfAtRecLength() throws Exception {
        // With Integer.MAX_VALUE chunks the source never runs dry and record is not tapped again,
        // so only the app's own time limit can end the recording.
        openRecordScreen(Integer.MAX_VALUE, LOUD_PEAKS);
        // Polls up to 500 times 20 ms apart, about 10 seconds, idling the main looper each time so
        // work posted from recording can run.
        for (int i = 0; i < 500 && !(screen() instanceof PlaybackFragment); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(screen() instanceof PlaybackFragment);
        assertCatClip(wav());
    }

    @Test
    public void playbackPlaysClipAndRestartReturnsToStartWithAd() throws Exception {
        List<byte[]> written = new ArrayList<>();
        List<AudioTrack> tracks = new ArrayList<>();
        // The listener sees every write to any AudioTrack, in order, with the track it went to.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            tracks.add(track);
            written.add(data);
        });
        View record = openRecordScreen(12, LOUD_PEAKS);
        assertTrue(fed.await(10, TimeUnit.SECONDS));
        tap(record);

        byte[] file = Files.readAllBytes(wav().toPath());
        // The first write is the file's PCM after its 44-byte header, as SoundEngine.cLoadSound
        // writes it.
        assertArrayEquals(Arrays.copyOfRange(file, 44, file.length), written.get(0));
        assertFalse(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("firstLoad", true));
        View play = screen().getView().findViewById(R.id.play_btn);
        tap(play);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, tracks.get(0).getPlayState());
        tap(play);
        // Still playing after the second tap, since cStartAllSounds stops, reloads and plays each
        // track again.
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, tracks.get(0).getPlayState());

        activity.onBackPressed();
        assertTrue("two screens on the back stack: no ad", wazz().isAdReady());
        tap(screen().getView().findViewById(R.id.restart_btn));
        assertTrue(screen() instanceof MainActivityFragment);
        assertTrue(screen().getView().findViewById(R.id.start_btn).isShown());
        // Restart leaves the back stack empty and uses up the Wazz ad.
        assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());
        assertFalse(wazz().isAdReady());
    }

    private View openRecordScreen(int chunks, int loudPeaks) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int offset;

            @Override
            public int readInByteArray(byte[] buffer, int start, int size, boolean blocking) {
                // The long cast keeps chunks * size from overflowing when chunks is
                // Integer.MAX_VALUE. The check runs only on entry, so every call that returns data
                // fills all size bytes, and offset counts bytes across all reads.
                if (offset >= (long) chunks * size) {
                    fed.countDown();
                    return 0;
                }
                for (int i = start; i < start + size; i += 2, offset += 2) {
                    // Worked: offset 16384 gives peak 0, loud; offset 17664 gives peak 69 - 64 =
                    // 5, and 5 % 6 == 5 makes it quiet.
                    int peak = offset / PEAK_BYTES - LOUD_FROM;
                    boolean loud = peak >= 0 && peak < loudPeaks && peak % 6 != 5;
                    // Little-endian samples: quiet 2, loud 4096 (over PHRASE_THRESHOLD).
                    buffer[i] = (byte) (loud ? 0 : 2);
                    buffer[i + 1] = (byte) (loud ? 16 : 0);
                }
                return size;
            }
        });
        tap(activity.findViewById(R.id.start_btn));
        View record = screen().getView().findViewById(R.id.record_btn);
        tap(record);
        return record;
    }

    private void assertCatClip(File wav) throws Exception {
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Offsets follow Utils.saveToWav: tag at 0, "WAVE" and "fmt " at 8, sample rate at 24,
        // data size at 40.
        assertEquals("RIFF", new String(bytes.array(), 0, 4));
        assertEquals("WAVEfmt ", new String(bytes.array(), 8, 8));
        assertEquals(44100, bytes.getInt(24));
        assertEquals(PHRASE_SIZE, bytes.getInt(40));
        assertEquals(44 + PHRASE_SIZE, bytes.capacity());
        boolean fromClip = false;
        // Passes if any one of assets 1.wav to 9.wav, from its byte 100 on, equals the data from
        // byte 44 for that length; a clip longer than the data is padded with zeros by copyOfRange
        // and so fails to match.
        for (int k = 1; k <= 9; k++) {
            try (InputStream in = activity.getAssets().open(k + ".wav")) {
                byte[] clip = in.readAllBytes();
                fromClip |= Arrays.equals(Arrays.copyOfRange(clip, 100, clip.length),
                        Arrays.copyOfRange(bytes.array(), 44, 44 + clip.length - 100));
            }
        }
        assertTrue("starts with a whole cat clip", fromClip);
    }

    private static void tap(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // Idles the main looper so click handlers and transactions they post run before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment screen() {
        return activity.getFragmentManager().findFragmentById(R.id.fragment);
    }

    private File wav() {
        return new File(activity.getExternalFilesDir(null), "wav.wav");
    }

    private WazzAdvertising wazz() throws Exception {
        // Reads MainActivity's private ad field by reflection; renaming that field makes this
        // throw NoSuchFieldException.
        Field field = MainActivity.class.getDeclaredField("wazzAdvertising");
        field.setAccessible(true);
        return (WazzAdvertising) field.get(activity);
    }
}
