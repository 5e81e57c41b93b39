// Stand-in for the app's own REST server, used by the tests and the launcher only.
package com.example.fourdliveresults.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The account screens: status and referral link, profile, password, share link, and the downline
 * settings (takings and prize amounts) kept in Commissions.
 */
final class AccountRoutes {

    static final String DOWNLINE_PATH = "accounts/list_downline.json";

    private AccountRoutes() {
    }

    static void register(StandInServer server) {
        Users users = server.users();
        server.route("/accounts/check_status.json", form -> accountStatus(users, form));
        server.route("/users/profile.json", form -> profile(users, form));
        server.route("/users/password.json", form -> password(users, form));
        server.route("/users/check_password.json", form -> checkPassword(users, form));
        server.route("/accounts/check_reference_code.json", form -> checkReferenceCode(users, form));
        server.route("/accounts/connect_reference_code.json", form -> connectReferenceCode(server, form));
        server.route("/users/share_to_friend.json", form -> shareToFriend(server, form));
        server.route("/" + DOWNLINE_PATH, form -> listDownline(server, form));
        server.route("/users/setting.json", form -> setting(server, form));
        server.route("/accounts/package_games.json", form -> packageGames(server, form));
    }

    /** The user as check_status sends it, plus "Parent" (the linked agent) when reference_id is set. */
    private static Map<String, Object> accountStatus(Users users, Form form) {
        Users.User user = users.byToken(form.get("token"));
        if (user == null) {
            return Reply.sessionExpired();
        }
        Map<String, Object> data = new LinkedHashMap<>(Users.toJson(user));
        Users.User parent = user.referenceId == 0 ? null : users.byId(user.referenceId);
        if (parent != null) {
            Map<String, Object> account = new LinkedHashMap<>(Users.account(parent));
            account.put("User", shortUser(parent));
            data.put("Parent", account);
        }
        Map<String, Object> reply = Reply.ok();
        reply.put("data", data);
        return reply;
    }

    /** A field the app leaves out (null) keeps its current value. */
    private static Map<String, Object> profile(Users users, Form form) {
        Users.User user = users.byToken(form.get("token"));
        if (user == null) {
            return Reply.sessionExpired();
        }
        String firstName = field(form, "user-firstname", user.firstName);
        String lastName = field(form, "user-lastname", user.lastName);
        String phone = field(form, "user-phone", user.phone);
        String email = field(form, "user-email", user.email);
        String problem = profileProblem(users, user, firstName, phone, email);
        if (problem != null) {
            return Reply.fail(problem);
        }
        if (user.username.equals(user.phone)) {
            user.username = phone;
        }
        user.firstName = firstName;
        user.lastName = lastName;
        user.phone = phone;
        user.email = email;
        Map<String, Object> reply = Reply.ok("Your profile has been updated.");
        reply.put("token", user.token);
        reply.put("data", Users.toJson(user));
        return reply;
    }

    private static String profileProblem(Users users, Users.User user, String firstName, String phone, String email) {
        if (firstName.isEmpty() || phone.isEmpty()) {
            return "First name and phone number are required.";
        }
        if (isOther(users.byPhone(phone), user) || isOther(users.byUsername(phone), user)) {
            return "This phone number is already registered.";
        }
        if (!email.isEmpty() && !email.contains("@")) {
            return "Please enter a valid email.";
        }
        if (!email.isEmpty() && isOther(users.byEmail(email), user)) {
            return "This email is already registered.";
        }
        return null;
    }

    /** The old password must match; the session goes on, and only the new password logs in. */
    private static Map<String, Object> password(Users users, Form form) {
        Users.User user = users.byToken(form.get("token"));
        if (user == null) {
            return Reply.sessionExpired();
        }
        String oldPassword = form.get("user-oldpassword");
        String newPassword = form.get("user-newpassword");
        if (oldPassword.isEmpty() || newPassword.isEmpty()) {
            return Reply.fail("Please enter your old and new password.");
        }
        if (!user.password.equals(oldPassword)) {
            return Reply.fail("Your old password is incorrect.");
        }
        if (newPassword.length() < SignInRoutes.MIN_PASSWORD) {
            return Reply.fail("Password should be at least " + SignInRoutes.MIN_PASSWORD + " characters long.");
        }
        if (newPassword.equals(oldPassword)) {
            return Reply.fail("The new password must differ from the old one.");
        }
        user.password = newPassword;
        return Reply.ok("Your password has been changed.");
    }

    /** Re-checks the logged-in user's password (before voiding a ticket). */
    private static Map<String, Object> checkPassword(Users users, Form form) {
        Users.User user = users.byToken(form.get("token"));
        if (user == null) {
            return Reply.sessionExpired();
        }
        if (form.get("user-password").isEmpty()) {
            return Reply.fail("Please enter your password.");
        }
        if (!user.password.equals(form.get("user-password"))) {
            return Reply.fail("Incorrect password.");
        }
        Map<String, Object> reply = Reply.ok("Password confirmed.");
        reply.put("data", Users.toJson(user));
        return reply;
    }

    private static Map<String, Object> checkReferenceCode(Users users, Form form) {
        if (users.byToken(form.get("token")) == null) {
            return Reply.sessionExpired();
        }
        Users.User owner = users.byMlsId(form.get("account-mlsid").trim());
        if (owner == null) {
            return Reply.fail("Invalid reference code.");
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("Account", Users.account(owner));
        data.put("User", shortUser(owner));
        Map<String, Object> reply = Reply.ok();
        reply.put("data", data);
        return reply;
    }

    /** Sets the caller's reference_id to the code's owner: once, and never to itself or below itself. */
    private static Map<String, Object> connectReferenceCode(StandInServer server, Form form) {
        Users.User user = server.users().byToken(form.get("token"));
        if (user == null) {
            return Reply.sessionExpired();
        }
        Users.User owner = server.users().byMlsId(form.get("account-mlsid").trim());
        if (owner == null) {
            return Reply.fail("Invalid reference code.");
        }
        if (owner.id == user.id) {
            return Reply.fail("You cannot link your account to your own code.");
        }
        if (user.referenceId != 0) {
            return Reply.fail("Your account is already linked to an agent.");
        }
        if (server.commissions().isBelowOrSame(owner, user)) {
            return Reply.fail("This code belongs to one of your downlines.");
        }
        user.referenceId = owner.id;
        Map<String, Object> reply = Reply.ok("Your account is now linked to " + owner.fullName() + ".");
        reply.put("id", owner.mlsId);
        return reply;
    }

    /** data.id is the link the app shows, copies and shares. */
    private static Map<String, Object> shareToFriend(StandInServer server, Form form) {
        Users.User user = server.users().byToken(form.get("token"));
        if (user == null) {
            return Reply.sessionExpired();
        }
        Map<String, Object> reply = Reply.ok();
        reply.put("id", server.url("register?mlsid=" + user.mlsId));
        return reply;
    }

    /**
     * The caller's own takings and packages (the caps), then one page of its downlines matching
     * keyword, each with its takings and packages. The page comes from ?page=N of next_url.
     */
    private static Map<String, Object> listDownline(StandInServer server, Form form) {
        Users.User user = server.users().byToken(form.get("token"));
        if (user == null) {
            return Reply.sessionExpired();
        }
        Commissions commissions = server.commissions();
        List<Users.User> matches = matching(commissions.downlines(user), form.get("keyword"));
        int pageSize = commissions.pageSize();
        int page = pageNumber(form.get("page"));
        int from = Math.min((page - 1) * pageSize, matches.size());
        int to = Math.min(from + pageSize, matches.size());
        Commissions.Taking own = commissions.taking(user.id);
        Map<String, Object> reply = Reply.ok(matches.isEmpty() ? "No downline found." : "");
        reply.put("commission", Commissions.number(own.position));
        reply.put("gdl_commission", Commissions.number(own.gdl));
        reply.put("lotto_commission", Commissions.number(own.lotto));
        for (String kind : Commissions.KINDS) {
            reply.put(kind, commissions.packagesJson(kind, user, user));
        }
        reply.put("next_url", to < matches.size() ? server.url(DOWNLINE_PATH + "?page=" + (page + 1)) : "");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Users.User downline : matches.subList(from, to)) {
            rows.add(downlineJson(commissions, user, downline));
        }
        reply.put("data", rows);
        return reply;
    }

    private static Map<String, Object> downlineJson(Commissions commissions, Users.User upline, Users.User downline) {
        Commissions.Taking taking = commissions.taking(downline.id);
        Map<String, Object> user = new LinkedHashMap<>(Users.toJson(downline));
        user.put("token", "");
        Map<String, Object> packages = new LinkedHashMap<>();
        for (String kind : Commissions.KINDS) {
            packages.put(kind, commissions.packagesJson(kind, upline, downline));
        }
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("Account", Users.account(downline));
        row.put("User", user);
        row.put("AccountPackageCommission", commissionJson(downline, taking.position));
        row.put("AccountPackageCommissionCompany", commissionJson(downline, taking.gdl));
        row.put("AccountPackageCommissionLotto", commissionJson(downline, taking.lotto));
        row.put("AccountPackageGame", packages);
        return row;
    }

    /** A field the app leaves out keeps the downline's current taking. */
    private static Map<String, Object> setting(StandInServer server, Form form) {
        Users.User user = server.users().byToken(form.get("token"));
        if (user == null) {
            return Reply.sessionExpired();
        }
        Users.User downline = ownDownline(server, user, form.get("account-id"));
        if (downline == null) {
            return Reply.fail("Please select an account of your own downline.");
        }
        Commissions commissions = server.commissions();
        Commissions.Taking max = commissions.taking(user.id);
        Commissions.Taking current = commissions.taking(downline.id);
        double position = taking(form, "user-position_taking", current.position);
        double gdl = taking(form, "user-gdl_taking", current.gdl);
        double lotto = taking(form, "user-lotto_taking", current.lotto);
        String problem = takingProblem("Position taking", position, max.position);
        problem = problem != null ? problem : takingProblem("GD Lotto taking", gdl, max.gdl);
        problem = problem != null ? problem : takingProblem("Lotto taking", lotto, max.lotto);
        if (problem != null) {
            return Reply.fail(problem);
        }
        commissions.setTaking(downline.id, position, gdl, lotto);
        return Reply.ok("Setting saved for " + downline.fullName() + ".");
    }

    /**
     * account-amounts/games/types/packages are JSON arrays of strings, index-aligned. Every amount
     * must lie between the package min and the caller's own prize; all are checked before any is saved.
     */
    private static Map<String, Object> packageGames(StandInServer server, Form form) {
        Users.User user = server.users().byToken(form.get("token"));
        if (user == null) {
            return Reply.sessionExpired();
        }
        Users.User downline = ownDownline(server, user, form.get("account-id"));
        if (downline == null) {
            return Reply.fail("Please select an account of your own downline.");
        }
        JsonArray amounts = jsonArray(form.get("account-amounts"));
        JsonArray games = jsonArray(form.get("account-games"));
        JsonArray types = jsonArray(form.get("account-types"));
        JsonArray packages = jsonArray(form.get("account-packages"));
        if (amounts == null || games == null || types == null || packages == null || amounts.isEmpty()
                || amounts.size() != games.size() || games.size() != types.size() || types.size() != packages.size()) {
            return Reply.fail("Invalid prize amounts.");
        }
        Commissions commissions = server.commissions();
        for (int i = 0; i < amounts.size(); i++) {
            String problem = prizeProblem(commissions, user, packages.get(i), games.get(i), types.get(i), amounts.get(i));
            if (problem != null) {
                return Reply.fail(problem);
            }
        }
        for (int i = 0; i < amounts.size(); i++) {
            commissions.setPrize(downline.id, packages.get(i).getAsInt(), games.get(i).getAsInt(),
                types.get(i).getAsString(), amounts.get(i).getAsDouble());
        }
        return Reply.ok("Prize amounts saved for " + downline.fullName() + ".");
    }

    private static String prizeProblem(Commissions commissions, Users.User upline, JsonElement packageId,
                                       JsonElement gameId, JsonElement type, JsonElement amount) {
        double[] cell;
        double value;
        try {
            cell = commissions.cell(packageId.getAsInt(), gameId.getAsInt(), type.getAsString());
            value = amount.getAsDouble();
        } catch (RuntimeException e) {
            return "Invalid prize amounts.";
        }
        if (cell == null) {
            return "Unknown prize: package " + packageId.getAsString() + ", game " + gameId.getAsString()
                + ", " + type.getAsString() + ".";
        }
        double cap = commissions.prize(upline, packageId.getAsInt(), gameId.getAsInt(), type.getAsString());
        if (value < cell[1] - 0.001 || value > cap + 0.001) {
            return commissions.gameName(gameId.getAsInt()) + " " + type.getAsString() + " prize must be between "
                + Commissions.number(cell[1]) + " and " + Commissions.number(cap) + ".";
        }
        return null;
    }

    /** The user with this account id (= user id) when it is the caller's direct downline, else null. */
    private static Users.User ownDownline(StandInServer server, Users.User upline, String accountId) {
        try {
            Users.User user = server.users().byId(Integer.parseInt(accountId.trim()));
            return user != null && user.referenceId == upline.id && user.id != upline.id ? user : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** NaN when the field is there but not a number. */
    private static double taking(Form form, String name, double current) {
        if (!form.has(name)) {
            return current;
        }
        try {
            return Double.parseDouble(form.get(name).trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /** Takings go from 0 to the caller's own, in steps of 0.5 like the app's spinners. */
    private static String takingProblem(String label, double value, double max) {
        boolean onStep = Math.abs(value * 2 - Math.rint(value * 2)) < 1e-9;
        if (Double.isNaN(value) || value < 0 || value > max + 1e-9 || !onStep) {
            return label + " must be between 0% and " + Commissions.number(max) + "% in steps of 0.5.";
        }
        return null;
    }

    private static JsonArray jsonArray(String text) {
        try {
            JsonElement element = JsonParser.parseString(text);
            return element.isJsonArray() ? element.getAsJsonArray() : null;
        } catch (JsonParseException e) {
            return null;
        }
    }

    private static Map<String, Object> commissionJson(Users.User downline, double commission) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", downline.id);
        json.put("commission", Commissions.number(commission));
        return json;
    }

    private static Map<String, Object> shortUser(Users.User user) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", user.id);
        json.put("full_name", user.fullName());
        return json;
    }

    /** An empty keyword matches everyone; otherwise name, username, phone, email or mls_id. */
    private static List<Users.User> matching(List<Users.User> users, String keyword) {
        String needle = keyword.trim().toLowerCase(Locale.ROOT);
        List<Users.User> matches = new ArrayList<>();
        for (Users.User user : users) {
            String text = String.join(" ", user.fullName(), user.username, user.phone, user.email, user.mlsId);
            if (text.toLowerCase(Locale.ROOT).contains(needle)) {
                matches.add(user);
            }
        }
        return matches;
    }

    private static String field(Form form, String name, String current) {
        return form.has(name) ? form.get(name).trim() : current;
    }

    private static boolean isOther(Users.User found, Users.User user) {
        return found != null && found.id != user.id;
    }

    private static int pageNumber(String text) {
        try {
            return Math.max(1, Integer.parseInt(text));
        } catch (NumberFormatException e) {
            return 1;
        }
    }
}
