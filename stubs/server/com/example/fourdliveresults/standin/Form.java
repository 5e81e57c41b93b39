// Stand-in for the app's own REST server, used by the tests and the launcher only.
package com.example.fourdliveresults.standin;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** The fields of one request: the query string plus an application/x-www-form-urlencoded body. */
public final class Form {

    private final Map<String, String> fields = new LinkedHashMap<>();

    /** Body fields win over query fields of the same name. */
    public static Form parse(String query, String body) {
        Form form = new Form();
        form.addAll(query);
        form.addAll(body);
        return form;
    }

    /** The field's value, or "" when it is absent. */
    public String get(String name) {
        return fields.getOrDefault(name, "");
    }

    public boolean has(String name) {
        return fields.containsKey(name);
    }

    public Map<String, String> asMap() {
        return Map.copyOf(fields);
    }

    private void addAll(String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(decode(name), decode(value));
        }
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return fields.toString();
    }
}
