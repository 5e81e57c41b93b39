// Stand-in for the app's own REST server, used by the tests and the launcher only.
package com.example.fourdliveresults.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Banners, the guideline page and the number-meaning search. */
final class HomeRoutes {

    static final String MEANING_PATH = "reports/bet_number_meaning.json";

    private HomeRoutes() {
    }

    static void register(StandInServer server) {
        server.route("/setting/banners.json", form -> banners(server, form));
        server.route("/setting/guideline.json", form -> guideline(server, form));
        server.route("/" + MEANING_PATH, form -> meaning(server, form));
    }

    private static Map<String, Object> banners(StandInServer server, Form form) {
        String type = form.get("banner-type").isEmpty() ? "main" : form.get("banner-type");
        List<Map<String, Object>> banners = new ArrayList<>();
        for (JsonElement element : server.data().array("banners")) {
            JsonObject banner = element.getAsJsonObject();
            if (type.equals(Data.text(banner, "type"))) {
                banners.add(bannerJson(server, banner));
            }
        }
        if (banners.isEmpty()) {
            return Reply.fail("No banners.");
        }
        Map<String, Object> reply = Reply.ok();
        reply.put("data", banners);
        return reply;
    }

    private static Map<String, Object> bannerJson(StandInServer server, JsonObject banner) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", banner.get("id").getAsInt());
        json.put("url", Data.text(banner, "url"));
        json.put("banner", server.url(Data.text(banner, "image")));
        return json;
    }

    /** The HTML for the request's language (falls back to "en"); {base_url} is filled in. */
    private static Map<String, Object> guideline(StandInServer server, Form form) {
        JsonObject pages = server.data().object("guideline");
        String lang = pages.has(form.get("lang")) ? form.get("lang") : "en";
        String html = Data.text(pages, lang).replace("{base_url}", server.baseUrl());
        if (html.isEmpty()) {
            return Reply.fail("No guideline yet.");
        }
        Map<String, Object> reply = Reply.ok();
        reply.put("data", Map.of("Setting", item("1", html)));
        return reply;
    }

    /**
     * Matches betkeyword against the number or the description (case-insensitive); betnumber and
     * betdescription narrow further when given. The page comes from ?page=N of next_url.
     */
    private static Map<String, Object> meaning(StandInServer server, Form form) {
        List<JsonObject> matches = matchingMeanings(server.data(), form);
        int pageSize = Math.max(1, server.data().integer("meaning_page_size", 10));
        int page = pageNumber(form.get("page"));
        int from = Math.min((page - 1) * pageSize, matches.size());
        int to = Math.min(from + pageSize, matches.size());
        Map<String, Object> reply = Reply.ok(matches.isEmpty() ? "No number found." : "");
        addMeaningLists(reply, matches.subList(from, to));
        reply.put("next_url", to < matches.size() ? server.url(MEANING_PATH + "?page=" + (page + 1)) : "");
        return reply;
    }

    private static List<JsonObject> matchingMeanings(Data data, Form form) {
        List<JsonObject> matches = new ArrayList<>();
        for (JsonElement element : data.array("meanings")) {
            JsonObject meaning = element.getAsJsonObject();
            String number = Data.text(meaning, "number");
            String description = Data.text(meaning, "description");
            String keyword = form.get("betkeyword");
            boolean keywordOk = contains(number, keyword) || contains(description, keyword);
            if (keywordOk && contains(number, form.get("betnumber"))
                    && contains(description, form.get("betdescription"))) {
                matches.add(meaning);
            }
        }
        return matches;
    }

    private static void addMeaningLists(Map<String, Object> reply, List<JsonObject> meanings) {
        List<Map<String, String>> numbers = new ArrayList<>();
        List<Map<String, String>> descriptions = new ArrayList<>();
        List<Map<String, String>> images = new ArrayList<>();
        for (JsonObject meaning : meanings) {
            String id = Data.text(meaning, "number");
            numbers.add(item(id, Data.text(meaning, "number")));
            descriptions.add(item(id, Data.text(meaning, "description")));
            images.add(item(id, Data.text(meaning, "image")));
        }
        reply.put("listNumber", numbers);
        reply.put("listDesc", descriptions);
        reply.put("listImg", images);
    }

    /** An empty needle matches everything. */
    private static boolean contains(String text, String needle) {
        String trimmed = needle.trim();
        return trimmed.isEmpty() || text.toLowerCase(Locale.ROOT).contains(trimmed.toLowerCase(Locale.ROOT));
    }

    private static int pageNumber(String text) {
        try {
            return Math.max(1, Integer.parseInt(text));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /** The {id, name} pair the app's ListResponse reads. */
    static Map<String, String> item(String id, String name) {
        Map<String, String> item = new LinkedHashMap<>();
        item.put("id", id);
        item.put("name", name);
        return item;
    }
}
