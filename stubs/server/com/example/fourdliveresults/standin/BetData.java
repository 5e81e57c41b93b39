// Stand-in for the app's own REST server, used by the tests and the launcher only.
package com.example.fourdliveresults.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The reference data for bets, read from standin-buy.json (games, the games each company offers,
 * prize tables, status labels) joined with the companies and draw results of standin-data.json.
 */
public final class BetData {

    public static final String FILE = "standin-buy.json";

    private static final String[] TOP_TIERS = {"1st", "2nd", "3rd"};
    private static final String[] DIGIT_TIERS = {"1st", "2nd", "3rd", "4th", "5th", "6th"};

    private final Data data;
    private final Data buy;

    public BetData(Data data, Data buy) {
        this.data = data;
        this.buy = buy;
    }

    public Data buy() {
        return buy;
    }

    public String currency() {
        return buy.string("currency", "MYR");
    }

    public int voidSeconds() {
        return buy.integer("void_seconds", 300);
    }

    public int pageSize() {
        return Math.max(1, buy.integer("page_size", 10));
    }

    public double commissionRate() {
        return buy.integer("commission_percent", 0) / 100.0;
    }

    /** All games, or those of one type ("default" for 4 digits, "toto" for 5-6 digits). */
    public List<JsonObject> games(String type) {
        List<JsonObject> games = new ArrayList<>();
        for (JsonElement game : buy.array("games")) {
            if (type == null || type.equals(Data.text(game.getAsJsonObject(), "type"))) {
                games.add(game.getAsJsonObject());
            }
        }
        return games;
    }

    public JsonObject game(int id) {
        for (JsonObject game : games(null)) {
            if (game.get("id").getAsInt() == id) {
                return game;
            }
        }
        return null;
    }

    /** The game as the app's Game model reads it: {id, code, name, alias, digit}. */
    public static Map<String, Object> gameJson(JsonObject game) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", game.get("id").getAsInt());
        json.put("code", Data.text(game, "code"));
        json.put("name", Data.text(game, "name"));
        json.put("alias", Data.text(game, "alias"));
        json.put("digit", Data.text(game, "digit"));
        return json;
    }

    public List<Map<String, Object>> gamesJson(String type) {
        List<Map<String, Object>> json = new ArrayList<>();
        for (JsonObject game : games(type)) {
            json.add(gameJson(game));
        }
        return json;
    }

    public List<JsonObject> companies() {
        return data.companies();
    }

    public JsonObject company(int id) {
        return data.company(id);
    }

    public List<Integer> gameIdsOf(int companyId) {
        List<Integer> ids = new ArrayList<>();
        JsonElement offered = buy.object("company_games").get(String.valueOf(companyId));
        if (offered != null && offered.isJsonArray()) {
            for (JsonElement id : offered.getAsJsonArray()) {
                ids.add(id.getAsInt());
            }
        }
        return ids;
    }

    public boolean isGdLotto(int companyId) {
        for (JsonElement id : buy.array("gdlotto_companies")) {
            if (id.getAsInt() == companyId) {
                return true;
            }
        }
        return false;
    }

    public boolean drawsOn(JsonObject company, LocalDate day) {
        return Data.texts(company, "draw_days").contains(day.getDayOfWeek().name().substring(0, 3));
    }

    /** The days tickets are sold for: today and the next open_days - 1 days. */
    public List<LocalDate> openDays() {
        List<LocalDate> days = new ArrayList<>();
        LocalDate today = LocalDate.now();
        for (int i = 0; i < buy.integer("open_days", 7); i++) {
            days.add(today.plusDays(i));
        }
        return days;
    }

    /** The label of a status key (outstanding, won, lose, void, profit, commission, all). */
    public String label(String status, String lang) {
        return Data.label(buy.object("status_labels"), status, lang);
    }

    /** The status key for a label in any language (or for a key itself); "" for none or "all". */
    public String statusOf(String label) {
        String key = Data.statusOf(buy.object("status_labels"), label);
        return key.equals("all") ? "" : key;
    }

    /** The draw result of a company on a day, or null while it has not been drawn. */
    public JsonObject result(LocalDate day, int companyId) {
        JsonElement results = data.object("draw_results").get(day.toString());
        if (results == null || !results.isJsonArray()) {
            return null;
        }
        for (JsonElement result : results.getAsJsonArray()) {
            if (result.getAsJsonObject().get("company_id").getAsInt() == companyId) {
                return result.getAsJsonObject();
            }
        }
        return null;
    }

    /** The prize tier a number wins in a draw result ("1st"... "Consolation"), or null. */
    public static String tier(String number, JsonObject result) {
        if (number.length() == 4) {
            List<String> top = Data.texts(result, "top");
            for (int i = 0; i < top.size() && i < TOP_TIERS.length; i++) {
                if (top.get(i).equals(number)) {
                    return TOP_TIERS[i];
                }
            }
            if (Data.texts(result, "special").contains(number)) {
                return "Special";
            }
            return Data.texts(result, "consolation").contains(number) ? "Consolation" : null;
        }
        List<String> drawn = Data.texts(result, number.length() == 5 ? "five_d" : "six_d");
        int at = drawn.indexOf(number);
        return at >= 0 && at < DIGIT_TIERS.length ? DIGIT_TIERS[at] : null;
    }

    /** "lotto" for 5D/6D, "gdl" for a GD Lotto company, otherwise "package". */
    public String packageKind(int companyId, String type) {
        if ("toto".equals(type)) {
            return "lotto";
        }
        return isGdLotto(companyId) ? "gdl" : "package";
    }

    /** The prize for RM1 on a game and tier in a package kind; 0 when it pays nothing. */
    public double unitPrize(String kind, int gameId, String tier) {
        for (JsonObject group : groups(kind)) {
            List<Integer> games = ints(group.getAsJsonArray("games"));
            JsonArray amounts = group.getAsJsonObject("tiers").getAsJsonArray(tier);
            int at = games.indexOf(gameId);
            if (at >= 0 && amounts != null && at < amounts.size()) {
                return amounts.get(at).getAsDouble();
            }
        }
        return 0;
    }

    /** The title of a package kind, e.g. "GD Lotto". */
    public String packageTitle(String kind) {
        for (JsonElement element : buy.array("packages")) {
            if (kind.equals(Data.text(element.getAsJsonObject(), "kind"))) {
                return Data.text(element.getAsJsonObject(), "title");
            }
        }
        return "";
    }

    /** One kind as a list of the app's PrizePackages: {name, PackageType, PackageGame}. */
    public List<Map<String, Object>> packagesJson(String kind, int packageId) {
        List<Map<String, Object>> packages = new ArrayList<>();
        for (JsonObject group : groups(kind)) {
            List<Integer> games = ints(group.getAsJsonArray("games"));
            List<Map<String, Object>> types = new ArrayList<>();
            for (Map.Entry<String, JsonElement> tier : group.getAsJsonObject("tiers").entrySet()) {
                List<Map<String, String>> cells = new ArrayList<>();
                for (int i = 0; i < games.size(); i++) {
                    cells.add(packageGame(games.get(i), packageId, tier.getKey(),
                        tier.getValue().getAsJsonArray().get(i).getAsDouble()));
                }
                Map<String, Object> type = new LinkedHashMap<>();
                type.put("name", tier.getKey());
                type.put("PackageGame", cells);
                types.add(type);
            }
            List<Map<String, String>> header = new ArrayList<>();
            for (int id : games) {
                header.add(packageGame(id, packageId, "", 0));
            }
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("name", Data.text(group, "name"));
            json.put("PackageType", types);
            json.put("PackageGame", header);
            packages.add(json);
        }
        return packages;
    }

    private Map<String, String> packageGame(int gameId, int packageId, String type, double amount) {
        Map<String, String> json = new LinkedHashMap<>();
        json.put("game_id", String.valueOf(gameId));
        json.put("game_name", Data.text(game(gameId), "name"));
        json.put("package_id", String.valueOf(packageId));
        json.put("type", type);
        json.put("amount", money(amount));
        json.put("min_amount", money(amount * buy.integer("min_amount_percent", 100) / 100.0));
        json.put("current_value", money(amount));
        return json;
    }

    private List<JsonObject> groups(String kind) {
        List<JsonObject> groups = new ArrayList<>();
        for (JsonElement element : buy.array("packages")) {
            JsonObject pack = element.getAsJsonObject();
            if (kind.equals(Data.text(pack, "kind"))) {
                for (JsonElement group : pack.getAsJsonArray("groups")) {
                    groups.add(group.getAsJsonObject());
                }
            }
        }
        return groups;
    }

    private static List<Integer> ints(JsonArray array) {
        List<Integer> ints = new ArrayList<>();
        for (JsonElement element : array) {
            ints.add(element.getAsInt());
        }
        return ints;
    }

    /** Two decimals, e.g. "12.50". */
    public static String money(double amount) {
        return String.format(Locale.ROOT, "%.2f", amount);
    }
}
