/*
 * Start screen: inflates fragment_main and wires its two image buttons, one opening the record
 * screen through the host's setFragment(1) and one handing the activity to Utils.moreGames.
 */
package com.jallevan.cattranslator;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MainActivityFragment extends Fragment {

    private InteractiveImageView startButton;
    private InteractiveImageView moreAppsButton;

    public MainActivityFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The buttons are looked up here because the views exist only once onCreateView has
        // inflated the layout; the handler's cast requires the host to be MainActivity.
        startButton = view.findViewById(R.id.start_btn);
        startButton.setOnClickListener(new InteractiveImageView.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).setFragment(1);
            }
        });

        moreAppsButton = view.findViewById(R.id.more_apps_btn);
        moreAppsButton.setOnClickListener(new InteractiveImageView.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.moreGames(getActivity());
            }
        });
        super.onViewCreated(view, savedInstanceState);
    }
}
