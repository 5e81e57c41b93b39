// Stand-in for the app's own REST server, used by the tests and the launcher only.
package com.example.fourdliveresults.standin;

import java.util.Map;

/** Login, registration and the two ways to reset a forgotten password. */
final class SignInRoutes {

    static final int MIN_PASSWORD = 6;

    private SignInRoutes() {
    }

    static void register(StandInServer server) {
        Users users = server.users();
        server.route("/users/login.json", form -> login(users, form));
        server.route("/accounts/register.json", form -> register(users, form));
        server.route("/users/forgot.json", form -> forgotByEmail(users, form));
        server.route("/users/forgot_by_phonenumber.json", form -> forgotByPhone(users, form));
        server.route("/users/password_reset_by_phonenumber.json", form -> checkResetCode(users, form));
        server.route("/users/reset_password.json", form -> resetPassword(users, form));
    }

    /** user-email may hold the email, the username or the phone number. */
    private static Map<String, Object> login(Users users, Form form) {
        String login = form.get("user-email").trim();
        String password = form.get("user-password");
        if (login.isEmpty() || password.isEmpty()) {
            return Reply.fail("Please enter your username and password.");
        }
        Users.User user = users.byLogin(login);
        if (user == null || !user.password.equals(password)) {
            return Reply.fail("Invalid username or password.");
        }
        return signedIn(users, user, "Login successful.");
    }

    private static Map<String, Object> register(Users users, Form form) {
        String name = form.get("user-name").trim();
        String phone = form.get("user-phone").trim();
        String email = form.get("user-email").trim();
        String password = form.get("user-password");
        String problem = registrationProblem(users, name, phone, email, password);
        if (problem != null) {
            return Reply.fail(problem);
        }
        Users.User user = new Users.User();
        user.username = phone;
        user.firstName = name;
        user.phone = phone;
        user.email = email;
        user.password = password;
        user.referenceId = referrerId(users, form.get("user-mlsid").trim());
        users.add(user);
        return signedIn(users, user, "Registration successful.");
    }

    private static String registrationProblem(Users users, String name, String phone, String email,
                                              String password) {
        if (name.isEmpty() || phone.isEmpty() || password.isEmpty()) {
            return "Name, phone number and password are required.";
        }
        if (password.length() < MIN_PASSWORD) {
            return "Password should be at least " + MIN_PASSWORD + " characters long.";
        }
        if (users.byPhone(phone) != null || users.byUsername(phone) != null) {
            return "This phone number is already registered.";
        }
        if (!email.isEmpty() && users.byEmail(email) != null) {
            return "This email is already registered.";
        }
        return null;
    }

    /** A known mls_id links the new user to its owner; an unknown one is ignored. */
    private static int referrerId(Users users, String mlsId) {
        Users.User referrer = users.byMlsId(mlsId);
        return referrer == null ? 0 : referrer.id;
    }

    private static Map<String, Object> signedIn(Users users, Users.User user, String msg) {
        String token = users.issueToken(user);
        Map<String, Object> reply = Reply.ok(msg);
        reply.put("token", token);
        reply.put("data", Users.toJson(user));
        return reply;
    }

    private static Map<String, Object> forgotByEmail(Users users, Form form) {
        String email = form.get("user-email").trim();
        if (email.isEmpty()) {
            return Reply.fail("Please enter your email.");
        }
        if (users.byEmail(email) == null) {
            return Reply.fail("No account uses this email.");
        }
        return Reply.ok("Password reset instructions have been sent to " + email + ".");
    }

    private static Map<String, Object> forgotByPhone(Users users, Form form) {
        String phone = form.get("user-phone").trim();
        if (users.byPhone(phone) == null) {
            return Reply.fail("No account uses this phone number.");
        }
        users.newResetCode(phone);
        return Reply.ok("A reset code has been sent to " + phone + " by SMS.");
    }

    private static Map<String, Object> checkResetCode(Users users, Form form) {
        if (!users.resetCodeMatches(form.get("user-phone").trim(), form.get("user-code").trim())) {
            return Reply.fail("Invalid reset code.");
        }
        return Reply.ok("Reset code accepted.");
    }

    /** Needs the code still valid for the phone; a successful reset uses it up. */
    private static Map<String, Object> resetPassword(Users users, Form form) {
        String phone = form.get("user-phone").trim();
        String password = form.get("user-newpassword");
        Users.User user = users.byPhone(phone);
        if (user == null || !users.resetCodeMatches(phone, form.get("user-code").trim())) {
            return Reply.fail("Invalid reset code.");
        }
        if (password.length() < MIN_PASSWORD) {
            return Reply.fail("Password should be at least " + MIN_PASSWORD + " characters long.");
        }
        if (!password.equals(form.get("user-confirmpassword"))) {
            return Reply.fail("Confirm password does not match.");
        }
        user.password = password;
        users.clearResetCode(phone);
        return Reply.ok("Your password has been reset. Please log in.");
    }
}
