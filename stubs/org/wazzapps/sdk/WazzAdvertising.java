// Stand-in for the Wazz ad SDK's ad: a load makes it ready at once, a show uses it up; nothing is
// fetched or drawn.
package org.wazzapps.sdk;

import android.app.Activity;

public class WazzAdvertising {

    private boolean ready;

    public WazzAdvertising(Activity activity) {
    }

    public void loadAd() {
        ready = true;
    }

    public boolean isAdReady() {
        return ready;
    }

    public void showAd() {
        ready = false;
    }
}
