// Stand-in for the app's own REST server, used by the tests and the launcher only.
package com.example.fourdliveresults.standin;

import java.util.Map;

/** Version check, session check and the notification poll. */
final class SessionRoutes {

    private SessionRoutes() {
    }

    static void register(StandInServer server) {
        Users users = server.users();
        server.route("/users/check_version.json", form -> checkVersion(users, form));
        server.route("/users/check_status.json", form -> checkStatus(users, form));
        server.route("/users/notifications.json", form -> notifications(server));
    }

    /** Logged out (token "") is fine; a token the server does not know is an ended session. */
    private static Map<String, Object> checkVersion(Users users, Form form) {
        String token = form.get("token");
        if (token.isEmpty()) {
            return Reply.ok();
        }
        Users.User user = users.byToken(token);
        if (user == null) {
            return Reply.sessionExpired();
        }
        Map<String, Object> reply = Reply.ok();
        reply.put("data", Users.toJson(user));
        return reply;
    }

    private static Map<String, Object> checkStatus(Users users, Form form) {
        Users.User user = users.byToken(form.get("token"));
        if (user == null) {
            return Reply.sessionExpired();
        }
        Map<String, Object> reply = Reply.ok();
        reply.put("data", Users.toJson(user));
        return reply;
    }

    private static Map<String, Object> notifications(StandInServer server) {
        String notice = server.notice();
        if (notice == null || notice.isEmpty()) {
            Map<String, Object> reply = Reply.fail("No notification.");
            reply.put("id", "");
            return reply;
        }
        Map<String, Object> reply = Reply.ok(notice);
        reply.put("id", Integer.toHexString(notice.hashCode()));
        return reply;
    }
}
