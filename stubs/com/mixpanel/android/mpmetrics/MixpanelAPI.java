// Plain stand-in for the Mixpanel SDK's MixpanelAPI: events are dropped, nothing is sent.
package com.mixpanel.android.mpmetrics;

import android.content.Context;

import org.json.JSONObject;

public class MixpanelAPI {

    public static MixpanelAPI getInstance(Context context, String token) {
        return new MixpanelAPI();
    }

    public void track(String eventName, JSONObject properties) {
    }

    public void flush() {
    }
}
