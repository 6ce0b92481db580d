// Stand-in for the Wazz ad SDK's set-up; there is no service to register with.
package org.wazzapps.sdk;

import android.content.Context;

public class WazzApplication {

    public static void init(Context context, String token) {
    }
}
