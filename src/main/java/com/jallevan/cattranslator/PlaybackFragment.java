/*
 * Playback screen shown after a successful recording. When its view is created it stores firstLoad
 * as false in the activity's private preferences, and it gives SoundEngine's cLoadSound the
 * wav.wav path that RecordFragment saves to just before it switches here. The play button calls
 * cStartAllSounds. The restart button clears the back stack back to the start screen and then asks
 * the activity to show an ad.
 */
package com.jallevan.cattranslator;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class PlaybackFragment extends Fragment {

    public static final String LOG_TAG = PlaybackFragment.class.getSimpleName();
    SharedPreferences sharedPreferences;
    private InteractiveImageView playButton;
    private InteractiveImageView restartButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreateView");
        return inflater.inflate(R.layout.activity_play, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        sharedPreferences = getActivity().getPreferences(Context.MODE_PRIVATE);
        // commit writes synchronously, so the flag is stored before the method goes on.
        sharedPreferences.edit().putBoolean("firstLoad", false).commit();

        SoundEngine.getInstance().cBegin(1);
        SoundEngine.getInstance().cLoadSound(0, getActivity().getExternalFilesDir(null).getAbsolutePath() + "/wav.wav");

        playButton = view.findViewById(R.id.play_btn);
        playButton.setOnClickListener(new InteractiveImageView.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundEngine.getInstance().cStartAllSounds();
            }
        });


        restartButton = view.findViewById(R.id.restart_btn);
        restartButton.setOnClickListener(new InteractiveImageView.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).setFragment(0);
                ((MainActivity) getActivity()).showAd();
            }
        });
    }
}
