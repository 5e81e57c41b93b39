// Stand-in for the app's own REST server, used by the tests and the launcher only.
package com.example.fourdliveresults.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A small working replacement for the app's REST server, bound to 127.0.0.1 on a free port. Every
 * reply is HTTP 200 (unless a test sets failWith), application/json, shaped {"data": {msg, status, link, appversion, device, ...}}.
 * Route files add paths with route(path, handler) from their register(server) method.
 */
public final class StandInServer {

    /** The version the app itself reports (GlobalData.appversion). */
    public static final String APP_VERSION = "2.0";

    private final HttpServer http;
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Data data;
    private final Users users;
    private final Tickets tickets;
    private final Invoices invoices;
    private final Commissions commissions;
    private final Wallet wallet;
    private volatile String appVersion = APP_VERSION;
    private volatile String notice;
    private final Map<String, Integer> errors = new ConcurrentHashMap<>();

    private StandInServer(HttpServer http, Data data) {
        this.http = http;
        this.data = data;
        this.users = new Users(data);
        this.tickets = new Tickets(new BetData(data, Data.loadSibling(BetData.FILE)), users);
        this.invoices = new Invoices(users, tickets);
        this.commissions = new Commissions(Data.loadSibling(Commissions.FILE), users);
        this.wallet = new Wallet(Data.loadSibling(Wallet.FILE), users);
    }

    public static StandInServer start() {
        try {
            InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
            StandInServer server = new StandInServer(HttpServer.create(address, 0), Data.load());
            server.http.createContext("/", server::dispatch);
            server.registerRoutes();
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the stand-in server", e);
        }
    }

    /** Each route file registers its paths here; add yours to this list. */
    private void registerRoutes() {
        SessionRoutes.register(this);
        SignInRoutes.register(this);
        HomeRoutes.register(this);
        DrawRoutes.register(this);
        BuyRoutes.register(this);
        HistoryRoutes.register(this);
        AccountRoutes.register(this);
        WalletRoutes.register(this);
    }

    public static void main(String[] args) {
        StandInServer server = start();
        System.out.println("Stand-in server running at " + server.baseUrl());
    }

    /** "http://127.0.0.1:PORT/" */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** An absolute URL for a path relative to the base URL (a leading "/" is allowed). */
    public String url(String path) {
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return baseUrl() + (path.startsWith("/") ? path.substring(1) : path);
    }

    public void stop() {
        http.stop(0);
    }

    public void route(String path, Route route) {
        routes.put(path.startsWith("/") ? path : "/" + path, route);
    }

    public Data data() {
        return data;
    }

    public Users users() {
        return users;
    }

    /** Carts, bought tickets and the bet reference data (standin-buy.json). */
    public Tickets tickets() {
        return tickets;
    }

    /** Ticket and top-up invoices; tests pay one with invoices().markInvoicePaid(id). */
    public Invoices invoices() {
        return invoices;
    }

    /** Takings and prize amounts uplines set for their downlines (the account screens). */
    public Commissions commissions() {
        return commissions;
    }

    /** Withdrawals, transfers, saved bank accounts and deleted invoices (the wallet screens). */
    public Wallet wallet() {
        return wallet;
    }

    public String appVersion() {
        return appVersion;
    }

    /** Any value other than "2.0" makes the app open its forced-update screen. */
    public void setAppVersion(String version) {
        appVersion = version;
    }

    /** Makes /users/notifications.json return this HTML (status 1) until clearNotice(). */
    public void notify(String html) {
        notice = html;
    }

    public void clearNotice() {
        notice = null;
    }

    /** The notice set by notify(), or null. */
    public String notice() {
        return notice;
    }

    /** Makes this path answer with this HTTP error status and no body, until clearErrors(). */
    public void failWith(String path, int httpStatus) {
        errors.put(path.startsWith("/") ? path : "/" + path, httpStatus);
    }

    public void clearErrors() {
        errors.clear();
    }

    /** The 6-digit code last "sent by SMS" to this phone, or null. */
    public String resetCodeFor(String phone) {
        return users.resetCodeFor(phone);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/img/")) {
                send(exchange, "image/png", Images.pngFor(path));
                return;
            }
            Integer error = errors.get(path);
            if (error != null) {
                exchange.sendResponseHeaders(error, -1);
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Form form = Form.parse(exchange.getRequestURI().getRawQuery(), body);
            Map<String, Object> reply = Map.of("data", envelope(form, answer(path, form)));
            send(exchange, "application/json; charset=utf-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private Map<String, Object> answer(String path, Form form) {
        Route route = routes.get(path);
        if (route == null) {
            System.err.println("[stand-in] unknown path: " + path);
            return Reply.fail("Unknown path " + path);
        }
        if (form.get("passkey").isEmpty()) {
            return Reply.status(-1, "Invalid request.");
        }
        try {
            return route.handle(form);
        } catch (RuntimeException e) {
            System.err.println("[stand-in] " + path + " failed: " + e);
            e.printStackTrace();
            return Reply.fail("Server error: " + e.getMessage());
        }
    }

    /** The common fields first, then what the route returned. */
    private Map<String, Object> envelope(Form form, Map<String, Object> inner) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("msg", inner.getOrDefault("msg", ""));
        data.put("status", inner.getOrDefault("status", 0));
        data.put("link", url(this.data.string("download_link", "download/app.apk")));
        data.put("appversion", appVersion);
        data.put("device", form.get("device").isEmpty() ? "android" : form.get("device"));
        data.putAll(inner);
        return data;
    }

    private static void send(HttpExchange exchange, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
