// Stand-in for the app's own REST server, used by the tests and the launcher only.
package com.example.fourdliveresults.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The reference data read from standin-data.json (path relative to the working directory, or the
 * system property standin.data). Route files read it through root() or the helpers below.
 */
public final class Data {

    public static final String DEFAULT_PATH = "stubs/server/standin-data.json";

    private final JsonObject root;

    private Data(JsonObject root) {
        this.root = root;
    }

    public static Data load() {
        Path path = Path.of(System.getProperty("standin.data", DEFAULT_PATH));
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            return new Data(JsonParser.parseReader(reader).getAsJsonObject());
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read stand-in data " + path.toAbsolutePath(), e);
        }
    }

    /** Another data file in the same folder as this one, e.g. "standin-buy.json". */
    public static Data loadSibling(String fileName) {
        Path path = Path.of(System.getProperty("standin.data", DEFAULT_PATH)).resolveSibling(fileName);
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            return new Data(JsonParser.parseReader(reader).getAsJsonObject());
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read stand-in data " + path.toAbsolutePath(), e);
        }
    }

    public JsonObject root() {
        return root;
    }

    /** A top-level array, or an empty one when the key is missing. */
    public JsonArray array(String key) {
        JsonElement element = root.get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
    }

    /** A top-level object, or an empty one when the key is missing. */
    public JsonObject object(String key) {
        JsonElement element = root.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    public String string(String key, String fallback) {
        JsonElement element = root.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : fallback;
    }

    public int integer(String key, int fallback) {
        JsonElement element = root.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsInt() : fallback;
    }

    public List<JsonObject> companies() {
        List<JsonObject> companies = new ArrayList<>();
        for (JsonElement company : array("companies")) {
            companies.add(company.getAsJsonObject());
        }
        return companies;
    }

    /** The company with this id, or null. */
    public JsonObject company(int id) {
        for (JsonObject company : companies()) {
            if (company.get("id").getAsInt() == id) {
                return company;
            }
        }
        return null;
    }

    /** Reads a string field of any JSON object, "" when missing. */
    public static String text(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element != null && !element.isJsonNull() ? element.getAsString() : "";
    }

    /** Reads an array of strings of any JSON object, empty when missing. */
    public static List<String> texts(JsonObject object, String key) {
        List<String> texts = new ArrayList<>();
        JsonElement element = object.get(key);
        if (element != null && element.isJsonArray()) {
            for (JsonElement item : element.getAsJsonArray()) {
                texts.add(item.getAsString());
            }
        }
        return texts;
    }

    /** The label of a status key in lang ("en" when it has none in lang; the key itself when unknown). */
    static String label(JsonObject labels, String status, String lang) {
        JsonObject texts = labels.getAsJsonObject(status);
        if (texts == null) {
            return status;
        }
        return texts.has(lang) ? text(texts, lang) : text(texts, "en");
    }

    /** The status key of a label in any language, or of a key itself; else the label in lower case. */
    static String statusOf(JsonObject labels, String label) {
        String wanted = label.trim();
        for (Map.Entry<String, JsonElement> entry : labels.entrySet()) {
            boolean match = entry.getKey().equalsIgnoreCase(wanted);
            for (Map.Entry<String, JsonElement> text : entry.getValue().getAsJsonObject().entrySet()) {
                match |= text.getValue().getAsString().equalsIgnoreCase(wanted);
            }
            if (match) {
                return entry.getKey();
            }
        }
        return wanted.toLowerCase(Locale.ROOT);
    }
}
