// Stand-in for the app's own REST server, used by the tests and the launcher only.
package com.example.fourdliveresults.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What uplines set for their downlines, kept in memory: each user's takings (position, GD Lotto,
 * lotto, in percent; also the most it may give its own downlines) and prize amounts. A downline is
 * a user whose reference_id is the upline's id. Packages, takings and downlines are seeded from
 * standin-account.json.
 */
public final class Commissions {

    public static final String FILE = "standin-account.json";

    /** The three package lists, by the keys the app reads them under. */
    public static final List<String> KINDS = List.of("Package", "PackageGDL", "PackageLotto");

    /** One user's takings, in percent. */
    public static final class Taking {
        public double position;
        public double gdl;
        public double lotto;
    }

    private final Data data;
    private final Users users;
    private final Map<Integer, Taking> takings = new HashMap<>();
    private final Map<Integer, Map<String, Double>> prizes = new HashMap<>();

    public Commissions(Data data, Users users) {
        this.data = data;
        this.users = users;
        for (Map.Entry<String, JsonElement> entry : data.object("takings").entrySet()) {
            Users.User user = users.byUsername(entry.getKey());
            if (user != null) {
                seedTaking(user, entry.getValue().getAsJsonObject());
            }
        }
        for (JsonElement seed : data.array("downlines")) {
            seedDownline(seed.getAsJsonObject());
        }
    }

    public int pageSize() {
        return Math.max(1, data.integer("downline_page_size", 10));
    }

    /** The user's takings, all 0 until set. */
    public synchronized Taking taking(int userId) {
        return takings.computeIfAbsent(userId, id -> new Taking());
    }

    public synchronized void setTaking(int userId, double position, double gdl, double lotto) {
        Taking taking = taking(userId);
        taking.position = position;
        taking.gdl = gdl;
        taking.lotto = lotto;
    }

    /** The users whose reference_id is the upline's id, by id. */
    public List<Users.User> downlines(Users.User upline) {
        List<Users.User> downlines = new ArrayList<>();
        for (Users.User user : users.all()) {
            if (user.referenceId == upline.id && user.id != upline.id) {
                downlines.add(user);
            }
        }
        return downlines;
    }

    /** True when the user is the upline itself or somewhere below it. */
    public boolean isBelowOrSame(Users.User user, Users.User upline) {
        Users.User current = user;
        for (int depth = 0; current != null && depth < 100; depth++) {
            if (current.id == upline.id) {
                return true;
            }
            current = current.referenceId == 0 ? null : users.byId(current.referenceId);
        }
        return false;
    }

    /** The user's prize for one cell: its own, else its upline's, else the package max. */
    public synchronized double prize(Users.User user, int packageId, int gameId, String type) {
        Users.User current = user;
        for (int depth = 0; current != null && depth < 100; depth++) {
            Double own = prizes.getOrDefault(current.id, Map.of()).get(key(packageId, gameId, type));
            if (own != null) {
                return own;
            }
            current = current.referenceId == 0 ? null : users.byId(current.referenceId);
        }
        double[] cell = cell(packageId, gameId, type);
        return cell == null ? 0 : cell[0];
    }

    public synchronized void setPrize(int userId, int packageId, int gameId, String type, double amount) {
        prizes.computeIfAbsent(userId, id -> new HashMap<>()).put(key(packageId, gameId, type), amount);
    }

    /** {max, min} of a package cell, or null when that game pays nothing on that tier. */
    public double[] cell(int packageId, int gameId, String type) {
        for (String kind : KINDS) {
            for (JsonElement element : data.object("packages").getAsJsonArray(kind)) {
                JsonObject pack = element.getAsJsonObject();
                int at = ints(pack.getAsJsonArray("games")).indexOf(gameId);
                JsonArray tier = pack.getAsJsonObject("tiers").getAsJsonArray(type);
                if (pack.get("id").getAsInt() == packageId && at >= 0 && tier != null
                        && tier.get(at).isJsonArray()) {
                    JsonArray pair = tier.get(at).getAsJsonArray();
                    return new double[] {pair.get(0).getAsDouble(), pair.get(1).getAsDouble()};
                }
            }
        }
        return null;
    }

    public String gameName(int gameId) {
        return Data.text(data.object("games"), String.valueOf(gameId));
    }

    /**
     * One kind as the app's PrizePackages list. In each cell amount is the cap user's prize (the
     * most the owner may get), min_amount the package min and current_value the owner's prize; a
     * game that pays nothing on a tier gets game_id "0", which the app leaves out when saving.
     */
    public synchronized List<Map<String, Object>> packagesJson(String kind, Users.User cap, Users.User owner) {
        List<Map<String, Object>> packages = new ArrayList<>();
        for (JsonElement element : data.object("packages").getAsJsonArray(kind)) {
            JsonObject pack = element.getAsJsonObject();
            int packageId = pack.get("id").getAsInt();
            List<Integer> games = ints(pack.getAsJsonArray("games"));
            List<Map<String, Object>> types = new ArrayList<>();
            for (String type : pack.getAsJsonObject("tiers").keySet()) {
                List<Map<String, String>> cells = new ArrayList<>();
                for (int gameId : games) {
                    cells.add(cellJson(cap, owner, packageId, gameId, type));
                }
                Map<String, Object> json = new LinkedHashMap<>();
                json.put("name", type);
                json.put("PackageGame", cells);
                types.add(json);
            }
            List<Map<String, String>> header = new ArrayList<>();
            for (int gameId : games) {
                header.add(gameJson(String.valueOf(gameId), gameId, packageId, "", "0", "0", "0"));
            }
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("name", Data.text(pack, "name"));
            json.put("PackageType", types);
            json.put("PackageGame", header);
            packages.add(json);
        }
        return packages;
    }

    /** Whole numbers without decimals ("2500"), others as they are ("58.5"). */
    public static String number(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    private Map<String, String> cellJson(Users.User cap, Users.User owner, int packageId, int gameId, String type) {
        double[] cell = cell(packageId, gameId, type);
        if (cell == null) {
            return gameJson("0", gameId, packageId, type, "0", "0", "0");
        }
        return gameJson(String.valueOf(gameId), gameId, packageId, type, number(prize(cap, packageId, gameId, type)),
            number(cell[1]), number(prize(owner, packageId, gameId, type)));
    }

    private Map<String, String> gameJson(String id, int gameId, int packageId, String type, String amount,
                                         String min, String current) {
        Map<String, String> json = new LinkedHashMap<>();
        json.put("game_id", id);
        json.put("game_name", gameName(gameId));
        json.put("package_id", String.valueOf(packageId));
        json.put("type", type);
        json.put("amount", amount);
        json.put("min_amount", min);
        json.put("current_value", current);
        return json;
    }

    /** Finds the downline by username (adding it when missing) and gives it its takings and prizes. */
    private void seedDownline(JsonObject seed) {
        Users.User user = users.byUsername(Data.text(seed, "username"));
        if (user == null) {
            user = users.addSeed(seed);
        }
        Users.User upline = users.byUsername(Data.text(seed, "upline"));
        if (upline != null && user.referenceId == 0) {
            user.referenceId = upline.id;
            user.parentId = upline.id;
        }
        if (seed.has("taking")) {
            seedTaking(user, seed.getAsJsonObject("taking"));
        }
        for (JsonElement element : seed.has("prizes") ? seed.getAsJsonArray("prizes") : new JsonArray()) {
            JsonObject prize = element.getAsJsonObject();
            setPrize(user.id, prize.get("package_id").getAsInt(), prize.get("game_id").getAsInt(),
                Data.text(prize, "type"), prize.get("amount").getAsDouble());
        }
    }

    private void seedTaking(Users.User user, JsonObject taking) {
        setTaking(user.id, taking.get("position").getAsDouble(), taking.get("gdl").getAsDouble(),
            taking.get("lotto").getAsDouble());
    }

    private static String key(int packageId, int gameId, String type) {
        return packageId + "/" + gameId + "/" + type;
    }

    private static List<Integer> ints(JsonArray array) {
        List<Integer> ints = new ArrayList<>();
        for (JsonElement element : array) {
            ints.add(element.getAsInt());
        }
        return ints;
    }
}
