// Stand-in for the app's own REST server, used by the tests and the launcher only.
package com.example.fourdliveresults.standin;

import java.util.LinkedHashMap;
import java.util.Map;

/** Builders for the inner "data" object a Route returns; add more keys with put(). */
public final class Reply {

    public static final String SESSION_EXPIRED = "Your session has expired. Please log in again.";

    private Reply() {
    }

    public static Map<String, Object> status(int status, String msg) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("msg", msg);
        data.put("status", status);
        return data;
    }

    public static Map<String, Object> ok() {
        return status(1, "");
    }

    public static Map<String, Object> ok(String msg) {
        return status(1, msg);
    }

    /** status 0: the request was refused; the app shows msg. */
    public static Map<String, Object> fail(String msg) {
        return status(0, msg);
    }

    /** status -1: the app logs out (or leaves the screen) and shows msg. */
    public static Map<String, Object> sessionExpired() {
        return status(-1, SESSION_EXPIRED);
    }
}
