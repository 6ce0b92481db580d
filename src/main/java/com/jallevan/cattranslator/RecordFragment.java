/*
 * Records the microphone while the record toggle is on and turns the take into a random string of
 * bundled sound clips. A background thread keeps the newest REC_LENGTH bytes in wav. When the
 * toggle goes off, or REC_LENGTH bytes have been read, meow measures loudness per 1024-byte block
 * and finds the span of speech, and createWav fills that many bytes from the asset clips. The
 * result is saved as wav.wav and the playback screen opens; when no speech is found, a prompt is
 * shown. wav, isReading, isChecked and lastId are shared by the UI and recording threads.
 */
package com.jallevan.cattranslator;

import android.app.Fragment;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class RecordFragment extends Fragment {

    public static final String LOG_TAG = RecordFragment.class.getSimpleName();
    public static Random random = new Random(System.currentTimeMillis());
    private static int BUF_SIZE = 4096;
    private static int MIN_PHRASE_LENGTH = 10;
    /**
     * A 1024-byte block whose peak is above this counts as sound in meow.
     */
    private static int PHRASE_THRESHOLD = 1000;
    /**
     * 524288 bytes: the size of the rolling buffer wav and the byte count after which the
     * recording thread stops by itself.
     */
    private static int REC_LENGTH = 1024 * 1024 / 2;
    private static final String[] files = new String[]{
            "1.wav",
            "2.wav",
            "3.wav",
            "4.wav",
            "5.wav",
            "6.wav",
            "7.wav",
            "8.wav",
            "9.wav",
    };
    private static int[] mSampleRates = new int[]{11025, 8000, 22050, 44100};
    private ImageView recToggle;
    private TextView text;
    private Animation anim;
    private volatile boolean isReading = false;
    /**
     * Toggle state; set from touch events, cleared by the recording thread when it stops itself,
     * and read by onResume to restart.
     */
    private boolean isChecked = false;
    private byte[] wav = new byte[REC_LENGTH];
    private AudioRecord audioRecord;
    private Thread recThread;
    int sampleRate = 44100;
    /**
     * Rate of the active recorder, set by findAudioRecord; meow passes it to convertWav, and the
     * default 44100 means no conversion.
     */
    int sampleRateRec = 44100;
    /**
     * Index of the last clip picked; getNextSample never returns it twice in a row, and createWav
     * resets it to 0 after each run.
     */
    private int lastId = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_record, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recToggle = view.findViewById(R.id.record_btn);
        text = view.findViewById(R.id.text);
        anim = AnimationUtils.loadAnimation(getActivity(), R.anim.scale);
        view.findViewById(R.id.record_back).setOnClickListener(new View.OnClickListener() {
                                                                   @Override
                                                                   public void onClick(View view) {
                                                                   }
                                                               }
        );
        // May be null when no rate and channel setting initialises; startRecording then tries
        // again.
        audioRecord = findAudioRecord();
        recToggle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ImageView img = (ImageView) v;
                // On press the tint previews the state the release will switch to: dark when
                // turning on, clear when turning off.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (isChecked) {
                        img.setColorFilter(0);
                    } else {
                        img.setColorFilter(getResources().getColor(R.color.dark));
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    isChecked = !isChecked;
                    if (isChecked) {
                        startRecording();
                    } else {
                        img.setColorFilter(0);
                        stopRecording();
                        // Waits for the recording thread's last pass, so meow reads a settled buffer.
                        try {
                            recThread.join();
                        } catch (InterruptedException e) {
                        }
                        // In this path meow runs on the UI thread; when the buffer fills, the
                        // recording thread calls it instead.
                        meow();

                    }
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // A cancelled gesture leaves isChecked unchanged, so the tint goes back to
                    // match it.
                    img.setColorFilter(isChecked ? getResources().getColor(R.color.dark) : 0);
                }
                return true;
            }
        });

    }

    /**
     * Reads the block as little-endian 16-bit samples, low byte plus high byte times 256, and
     * returns the largest; bytes 0x10, 0x02 give 16 + 512 = 528. max starts at 0, so a block with
     * no positive sample gives 0, and a trailing odd byte is skipped.
     */
    private int getPeak(byte[] x) {
        int max = 0;
        for (int i = 0; i < x.length - 1; i += 2) {
            int peak = x[i] + x[i + 1] * 256;
            if (peak > max) {
                max = peak;
            }
        }
        return max;
    }

    /**
     * Returns slice ind of partSize bytes, the last one shorter. For a 2048-byte source and
     * partSize 1024, ind 0 and 1 give full slices and ind 2 gives an empty array because both
     * bounds equal 2048. At ind 3 copyOfRange throws, and the catch turns that into null, the
     * value meow's loop stops on.
     */
    private byte[] getPart(int ind, byte[] source, int partSize) {

        byte[] bs = null;
        try {
            if ((ind + 1) * partSize < source.length) {
                bs = Arrays.copyOfRange(source, ind * partSize, (ind + 1) * partSize);
            } else {
                bs = Arrays.copyOfRange(source, ind * partSize, source.length);
            }
        } catch (Exception e) {
        }
        return bs;
    }

    /**
     * Brings the recording to 44100 by repeating each 2-byte sample: twice for 22050, four times
     * for 11025 and eight times for 8000, so [a, b] at 22050 becomes [a, b, a, b]. A 44100 input
     * is returned as is, and any other rate gives null.
     */
    private byte[] convertWav(byte[] w, int rateSrc) {
        byte[] result = null;
        if (44100 == rateSrc) {
            result = w;
        } else if (22050 == rateSrc) {
            result = new byte[w.length * 2];
            for (int i = 0; i < w.length - 1; i += 2) {
                try {
                    result[i * 2] = w[i];
                    result[i * 2 + 1] = w[i + 1];

                    result[i * 2 + 2] = w[i];
                    result[i * 2 + 3] = w[i + 1];
                } catch (Exception e) {

                }
            }
        } else if (11025 == rateSrc) {
            result = new byte[w.length * 4];

            for (int i = 0; i < w.length - 1; i += 2) {
                try {
                    result[i * 4] = w[i];
                    result[i * 4 + 1] = w[i + 1];

                    result[i * 4 + 2] = w[i];
                    result[i * 4 + 3] = w[i + 1];

                    result[i * 4 + 4] = w[i];
                    result[i * 4 + 5] = w[i + 1];

                    result[i * 4 + 6] = w[i];
                    result[i * 4 + 7] = w[i + 1];
                } catch (Exception e) {

                }
            }
        } else if (8000 == rateSrc) {
            result = new byte[w.length * 8];

            for (int i = 0; i < w.length - 1; i += 2) {
                try {
                    result[i * 8] = w[i];
                    result[i * 8 + 1] = w[i + 1];

                    result[i * 8 + 2] = w[i];
                    result[i * 8 + 3] = w[i + 1];

                    result[i * 8 + 4] = w[i];
                    result[i * 8 + 5] = w[i + 1];

                    result[i * 8 + 6] = w[i];
                    result[i * 8 + 7] = w[i + 1];

                    result[i * 8 + 8] = w[i];
                    result[i * 8 + 9] = w[i + 1];

                    result[i * 8 + 10] = w[i];
                    result[i * 8 + 11] = w[i + 1];

                    result[i * 8 + 12] = w[i];
                    result[i * 8 + 13] = w[i + 1];

                    result[i * 8 + 14] = w[i];
                    result[i * 8 + 15] = w[i + 1];
                } catch (Exception e) {

                }
            }
        }

        return result;
    }

    private void meow() {
        byte[] sourceWav = wav;

        // cut from the first non-zero even byte
        int i;
        // When every byte is zero or odd, nothing is cut and the whole buffer is used.
        for (i = 0; i < wav.length; i++) {
            if ((wav[i] != 0) && (wav[i] % 2 == 0)) {
                sourceWav = Arrays.copyOfRange(wav, i, wav.length);
                break;
            }
        }

        // up to 44100 rate
        sourceWav = convertWav(sourceWav, sampleRateRec);


        // define peaks
        i = 0;
        // One peak per 1024-byte block, including the empty final block that getPart returns when
        // the length is a multiple of 1024, whose peak is 0.
        byte[] buf = getPart(i, sourceWav, 1024);
        List<Integer> peaks = new ArrayList<>();
        while (buf != null) {
            peaks.add(getPeak(buf));
            i++;
            buf = getPart(i, sourceWav, 1024);
        }

        {
            StringBuilder sb = new StringBuilder();
            for (Integer peak : peaks) {
                sb.append(peak + " ");
            }
            String peaksStr = sb.toString();
            Log.d(LOG_TAG, "peaks: " + peaksStr);
        }

        //get rid of pauses
        // Peaks become 1 for sound and 0 for quiet.
        for (i = 0; i < peaks.size(); i++) {
            if (peaks.get(i) > PHRASE_THRESHOLD) {
                peaks.set(i, 1);
            } else {
                peaks.set(i, 0);
            }
        }
        // Bridges short pauses: a quiet block right after a loud one becomes loud, together with
        // the next two, if either of those is loud, so 1,0,0,1 becomes 1,1,1,1. No bridging
        // happens at index 0 or in the last two positions, because a lookup there is out of range
        // and the catch ends the check.
        for (i = 0; i < peaks.size(); i++) {
            try {
                if ((peaks.get(i - 1) == 1) && (peaks.get(i) == 0) && ((peaks.get(i + 2) == 1) || (peaks.get(i + 1) == 1))) {
                    peaks.set(i, 1);
                    peaks.set(i + 1, 1);
                    peaks.set(i + 2, 1);
                }
            } catch (Exception e) {
            }

        }

        {
            StringBuilder sb = new StringBuilder();
            for (Integer peak : peaks) {
                sb.append(peak);
            }
            String peaksStr = sb.toString();
            Log.d(LOG_TAG, "peaks: " + peaksStr);

            // size is the distance in blocks between the starts of the first and last runs of ten
            // loud blocks, times 1024. With twelve 1s from index 1 to 12, first is 1 and last is
            // 3, giving 2048 bytes. With no such run both are -1 and size is 0, and a single run
            // of exactly ten also gives 0.
            int first = peaksStr.indexOf("1111111111");
            int last = peaksStr.lastIndexOf("1111111111");
            int size = (last - first) * 1024;
            Log.d(LOG_TAG, "size: " + size);
            byte[] newWav = createWav(size);
            if (size == 0) {
                // meow can run on the recording thread, so the prompt is posted to the UI thread.
                text.post(new Runnable() {
                    @Override
                    public void run() {
                        text.setText(R.string.say);
                        text.startAnimation(anim);
                    }
                });
            } else {
                Utils.saveToWav(newWav,
                        getActivity().getExternalFilesDir(null).getAbsolutePath() + "/wav" + ".wav");
                ((MainActivity) getActivity()).setFragment(2);
            }
        }

    }

    /**
     * Reads each asset clip whole, into a buffer sized by available() and filled by one read, and
     * drops its first 100 bytes. It then fills len bytes by copying random clips end to end,
     * moving to a new clip whenever the current one runs out. With len 2048 and 1500-byte clips,
     * bytes 0 to 1499 come from one clip and the other 548 from the start of another.
     */
    private byte[] createWav(int len) {
        InputStream is = null;
        byte[][] samples = new byte[files.length][];
        for (int i = 0; i < files.length; i++) {
            try {
                try {
                    is = getActivity().getAssets().open(files[i]);
                    byte[] s = new byte[is.available()];
                    is.read(s);
                    samples[i] = Arrays.copyOfRange(s, 100, s.length);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } finally {
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        byte[] resultWav = new byte[len];
        Arrays.fill(resultWav, (byte) 0);
        int j = 0;
        byte[] cur = getNextSample(samples);
        for (int i = 0; i < resultWav.length; i++) {
            resultWav[i] = cur[j];
            j++;
            if (j >= cur.length) {
                j = 0;
                cur = getNextSample(samples);
            }
        }

        lastId = 0;

        return resultWav;
    }

    /**
     * Draws until the index differs from lastId, so it needs at least two clips or the loop never
     * ends.
     */
    private byte[] getNextSample(byte[][] samples) {
        // each sample differs from the previous one
        int id = random.nextInt(samples.length);
        while (id == lastId) {
            id = random.nextInt(samples.length);
        }

        lastId = id;
        return samples[id];
    }

    private void startRecording() {
        // If no recorder can be made, the toggle is reset to off and no thread starts.
        if (audioRecord == null) {
            Log.d(LOG_TAG, "another try to findRec");
            audioRecord = findAudioRecord();
            if (audioRecord == null) {
                isChecked = false;
                recToggle.setColorFilter(0);
                return;
            }
        }
        audioRecord.startRecording();
        isReading = true;
        recThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (audioRecord != null) {

                    Arrays.fill(wav, (byte) 0);
                    byte[] myBuffer = new byte[BUF_SIZE];
                    int totalCount = 0;
                    while (isReading) {

                        int readCount = audioRecord.read(myBuffer, 0, BUF_SIZE);


                        // Once the total read reaches REC_LENGTH, the thread stops the recorder,
                        // resets the toggle and runs meow itself. The shift below still runs for
                        // that last chunk, and then the loop ends because stopRecording cleared
                        // isReading.
                        totalCount += readCount;
                        if (totalCount >= REC_LENGTH) {
                            stopRecording();
                            recToggle.post(new Runnable() {
                                @Override
                                public void run() {
                                    recToggle.setColorFilter(0);
                                }
                            });
                            isChecked = false;
                            meow();
                        }

                        // Shifts wav left by readCount and appends the new chunk at the end, so it
                        // holds the newest REC_LENGTH bytes; with readCount 4096, wav[0] takes the
                        // old wav[4096] and the last 4096 bytes come from myBuffer.
                        for (int i = 0; i < REC_LENGTH; i++) {
                            try {
                                if (i < REC_LENGTH - readCount) {
                                    wav[i] = wav[i + readCount];
                                } else {
                                    wav[i] = myBuffer[i - REC_LENGTH + readCount];
                                }

                            } catch (Exception e) {
                            }

                        }
                    }
                }
            }
        });
        recThread.start();
    }

    /**
     * Tries each rate in mSampleRates order, 16-bit only, mono before stereo. It returns the first
     * recorder whose state is STATE_INITIALIZED and saves that rate in sampleRateRec. Recorders
     * that fail to initialise are released, and null means nothing worked.
     */
    public AudioRecord findAudioRecord() {
        Log.d(LOG_TAG, "findAudioRecord");
        for (int rate : mSampleRates) {
            for (short audioFormat : new short[]{AudioFormat.ENCODING_PCM_16BIT}) {
                for (short channelConfig : new short[]{AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO}) {
                    try {
                        int bufferSize = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);

                        if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
                            // check if we can instantiate and have a success
                            AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, channelConfig, audioFormat, bufferSize);

                            if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                                sampleRateRec = rate;
                                Log.d(LOG_TAG, "samplerate: " + sampleRateRec);
                                return recorder;
                            }
                            recorder.release();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    private void stopRecording() {
        // The flag is cleared first, so the recording thread leaves its loop after its current
        // read; audioRecord must be non-null here.
        isReading = false;
        audioRecord.stop();
    }

    @Override
    public void onPause() {
        // Stops reading but keeps isChecked, which is what lets onResume restart the take.
        if (audioRecord != null) {
            stopRecording();
        }
        super.onPause();

    }

    /**
     * A recording that onPause ended starts again, on a new recorder if onStop released the old one.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isChecked) {
            startRecording();
        }
    }

    @Override
    public void onStop() {
        // Releasing the recorder and setting it to null makes the next startRecording build a new
        // one through findAudioRecord.
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
        super.onStop();

    }
}
