// Replaces ParamObject of the modified android-async-http: one group of fields sent as name[key]=value.
package com.loopj.android.http;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ParamObject {
    private final String mName;
    private final Map<String, String> mParams = new LinkedHashMap<String, String>();

    public ParamObject(String name) {
        mName = name;
    }

    public void put(String key, String value) {
        if (key != null && value != null) {
            mParams.put(key, value);
        }
    }

    void addPairs(List<String[]> pairs) {
        for (Map.Entry<String, String> entry : mParams.entrySet()) {
            pairs.add(new String[] {mName + "[" + entry.getKey() + "]", entry.getValue()});
        }
    }
}
