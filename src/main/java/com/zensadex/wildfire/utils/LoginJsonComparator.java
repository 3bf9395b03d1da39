/*
 * Orders JSON objects by their "timeStamp" long value in ascending order; if either object has no
 * readable timeStamp, the stack trace is printed and the two are treated as equal.
 */
package com.zensadex.wildfire.utils;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginJsonComparator implements Comparator<JSONObject> {

    @Override
    public int compare(JSONObject jsonObject1, JSONObject jsonObject2) {
        long x,y;
        try {
            x = jsonObject1.getLong("timeStamp");
            y = jsonObject2.getLong("timeStamp");
            if(x>y) return 1;
            if(x<y) return -1;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }
}
