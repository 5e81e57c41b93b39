// Stand-in for the app's own REST server, used by the tests and the launcher only.
package com.example.fourdliveresults.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** The users the stand-in knows, kept in memory: seeded from the data file, added by register. */
public final class Users {

    /** One user with its profile, group and account, flattened. Fields are open for route files. */
    public static final class User {
        public int id;
        public String username = "";
        public String password = "";
        public String firstName = "";
        public String lastName = "";
        public String email = "";
        public String phone = "";
        public String token = "";
        public int groupId = 3;
        public String groupSlug = "member";
        public String groupName = "Member";
        public int parentId;
        public int packageId = 1;
        public String mlsId = "";
        /** Id of the user whose code was given at sign-up; 0 means no referrer. */
        public int referenceId;
        public double creditLimit;
        public double balance;
        public int gameFormatId = 1;
        public double checkCommission;

        public String fullName() {
            return (firstName + " " + lastName).trim();
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final List<User> users = new ArrayList<>();
    private final Map<String, String> resetCodes = new HashMap<>();
    private int lastId;

    /** Seeds the users listed under "users" in the data file. */
    public Users(Data data) {
        for (JsonElement seed : data.array("users")) {
            add(fromSeed(seed.getAsJsonObject()));
        }
    }

    /** Gives the user the next id (and an mls_id when it has none) and stores it. */
    public synchronized User add(User user) {
        user.id = ++lastId;
        if (user.mlsId.isEmpty()) {
            user.mlsId = String.format("MLS%06d", user.id);
        }
        users.add(user);
        return user;
    }

    /** Adds a user given in the data-file format (see standin-data.json "users"). */
    public synchronized User addSeed(JsonObject seed) {
        return add(fromSeed(seed));
    }

    public synchronized List<User> all() {
        return List.copyOf(users);
    }

    public synchronized User byId(int id) {
        return find(user -> user.id == id);
    }

    /** The user holding this session token, or null (also for ""). */
    public synchronized User byToken(String token) {
        if (token == null || token.isEmpty()) {
            return null;
        }
        return find(user -> token.equals(user.token));
    }

    public synchronized User byUsername(String username) {
        return find(user -> user.username.equalsIgnoreCase(username));
    }

    public synchronized User byEmail(String email) {
        if (email == null || email.isEmpty()) {
            return null;
        }
        return find(user -> user.email.equalsIgnoreCase(email));
    }

    public synchronized User byPhone(String phone) {
        if (phone == null || phone.isEmpty()) {
            return null;
        }
        return find(user -> user.phone.equals(phone));
    }

    public synchronized User byMlsId(String mlsId) {
        if (mlsId == null || mlsId.isEmpty()) {
            return null;
        }
        return find(user -> user.mlsId.equalsIgnoreCase(mlsId));
    }

    /** What the login form accepts: email, username or phone number. */
    public synchronized User byLogin(String login) {
        if (login == null || login.isEmpty()) {
            return null;
        }
        User user = byEmail(login);
        if (user == null) {
            user = byUsername(login);
        }
        return user != null ? user : byPhone(login);
    }

    /** Starts a new session for the user; the previous token stops working. */
    public synchronized String issueToken(User user) {
        user.token = randomHex(16);
        return user.token;
    }

    /** Makes and keeps a new 6-digit reset code for the phone number (the "SMS"). */
    public synchronized String newResetCode(String phone) {
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        resetCodes.put(phone, code);
        return code;
    }

    /** The reset code last sent to this phone, or null. */
    public synchronized String resetCodeFor(String phone) {
        return resetCodes.get(phone);
    }

    public synchronized boolean resetCodeMatches(String phone, String code) {
        String expected = resetCodes.get(phone);
        return expected != null && expected.equals(code);
    }

    public synchronized void clearResetCode(String phone) {
        resetCodes.remove(phone);
    }

    /** The User object as SharedPrefManager.saveUser reads it (all three nested objects). */
    public static Map<String, Object> toJson(User user) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", user.id);
        json.put("group_id", user.groupId);
        json.put("username", user.username);
        json.put("first_name", user.firstName);
        json.put("last_name", user.lastName);
        json.put("gender_id", 0);
        json.put("email", user.email);
        json.put("photo", "");
        json.put("token", user.token);
        json.put("full_name", user.fullName());
        json.put("UserProfile", profileJson(user));
        json.put("Group", groupJson(user));
        json.put("Account", accountJson(user));
        return json;
    }

    private static Map<String, Object> profileJson(User user) {
        Map<String, Object> profile = new LinkedHashMap<>();
        profile.put("id", user.id);
        profile.put("user_id", user.id);
        profile.put("address", "");
        profile.put("birthday", "");
        profile.put("no_hp", user.phone);
        profile.put("no_hp_2", "");
        profile.put("no_hp_is_whatsapp", "0");
        profile.put("no_hp_2_is_whatsapp", "0");
        return profile;
    }

    private static Map<String, Object> groupJson(User user) {
        Map<String, Object> group = new LinkedHashMap<>();
        group.put("id", user.groupId);
        group.put("slug", user.groupSlug);
        group.put("name", user.groupName);
        return group;
    }

    /** The Account object alone, as in toJson. */
    public static Map<String, Object> account(User user) {
        return accountJson(user);
    }

    /** The account shares the user's id. */
    private static Map<String, Object> accountJson(User user) {
        Map<String, Object> account = new LinkedHashMap<>();
        account.put("id", user.id);
        account.put("parent_id", user.parentId);
        account.put("user_id", user.id);
        account.put("package_id", user.packageId);
        account.put("mls_id", user.mlsId);
        account.put("reference_id", user.referenceId);
        account.put("credit_limit", user.creditLimit);
        account.put("balance", user.balance);
        account.put("game_format_id", user.gameFormatId);
        account.put("check_commission", user.checkCommission);
        return account;
    }

    private static User fromSeed(JsonObject seed) {
        User user = new User();
        user.username = Data.text(seed, "username");
        user.password = Data.text(seed, "password");
        user.firstName = Data.text(seed, "first_name");
        user.lastName = Data.text(seed, "last_name");
        user.email = Data.text(seed, "email");
        user.phone = Data.text(seed, "phone");
        user.mlsId = Data.text(seed, "mls_id");
        user.balance = number(seed, "balance");
        user.creditLimit = number(seed, "credit_limit");
        user.checkCommission = number(seed, "check_commission");
        user.packageId = seed.has("package_id") ? seed.get("package_id").getAsInt() : user.packageId;
        if (seed.has("group")) {
            JsonObject group = seed.getAsJsonObject("group");
            user.groupId = group.get("id").getAsInt();
            user.groupSlug = Data.text(group, "slug");
            user.groupName = Data.text(group, "name");
        }
        return user;
    }

    private static double number(JsonObject object, String key) {
        return object.has(key) ? object.get(key).getAsDouble() : 0;
    }

    private User find(Predicate<User> test) {
        for (User user : users) {
            if (test.test(user)) {
                return user;
            }
        }
        return null;
    }

    private static String randomHex(int bytes) {
        byte[] buffer = new byte[bytes];
        RANDOM.nextBytes(buffer);
        StringBuilder hex = new StringBuilder();
        for (byte b : buffer) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
