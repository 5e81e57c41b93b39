// Stand-in for the app's own REST server, used by the tests and the launcher only.
package com.example.fourdliveresults.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Buying tickets: companies and games on sale, the server-side cart, paying for it from the balance
 * or with an invoice, the receipt, voiding, and the prize table.
 */
final class BuyRoutes {

    private static final DateTimeFormatter DATE_LABEL = DateTimeFormatter.ofPattern("EEE dd/MM", Locale.ENGLISH);
    private static final DateTimeFormatter REQUEST_DATE = DateTimeFormatter.ofPattern("d-M-yyyy");
    private static final Map<String, String> GROUP_LABELS = Map.of("default", "4D", "toto", "5D / 6D");

    private BuyRoutes() {
    }

    static void register(StandInServer server) {
        server.route("/admin/companies/index.json", form -> signedIn(server, form, BuyRoutes::companies));
        server.route("/bets/index.json", form -> signedIn(server, form, BuyRoutes::openTicket));
        server.route("/bets/buy_ticket_cart.json", form -> signedIn(server, form, BuyRoutes::addToCart));
        server.route("/bets/checkout.json", form -> signedIn(server, form, BuyRoutes::checkout));
        server.route("/bets/cart_delete.json", form -> signedIn(server, form, BuyRoutes::deleteFromCart));
        server.route("/bets/cart_void.json", form -> signedIn(server, form, BuyRoutes::voidCart));
        server.route("/bets/submit_ticket.json", form -> signedIn(server, form, BuyRoutes::submit));
        server.route("/bets/ticket_payment.json", form -> signedIn(server, form, BuyRoutes::payment));
        server.route("/bets/receipt.json", form -> signedIn(server, form, BuyRoutes::receipt));
        server.route("/bets/void.json", form -> signedIn(server, form, BuyRoutes::voidTicket));
        server.route("/packages/index.json", form -> signedIn(server, form, BuyRoutes::packages));
    }

    /** A route body that needs the signed-in user. */
    interface UserRoute {
        Map<String, Object> handle(StandInServer server, Users.User user, Form form);
    }

    /** Unknown token: session expired; an account-id other than the user's own: refused. */
    static Map<String, Object> signedIn(StandInServer server, Form form, UserRoute route) {
        Users.User user = server.users().byToken(form.get("token"));
        if (user == null) {
            return Reply.sessionExpired();
        }
        String accountId = form.get("account-id").trim();
        if (!accountId.isEmpty() && !accountId.equals(String.valueOf(user.id))) {
            return Reply.fail("Invalid account.");
        }
        return route.handle(server, user, form);
    }

    /** bet-date (yyyy-MM-dd or d-M-yyyy) keeps the companies drawing that day; "" keeps all. */
    private static Map<String, Object> companies(StandInServer server, Users.User user, Form form) {
        BetData bets = server.tickets().bets();
        LocalDate date = null;
        if (!form.get("bet-date").isBlank()) {
            date = parseDate(form.get("bet-date"));
            if (date == null || !bets.openDays().contains(date)) {
                return Reply.fail("There is no open draw on " + form.get("bet-date").trim() + ".");
            }
        }
        List<Map<String, String>> names = new ArrayList<>();
        List<Map<String, String>> logos = new ArrayList<>();
        for (JsonObject company : bets.companies()) {
            if (date == null || bets.drawsOn(company, date)) {
                String id = Data.text(company, "id");
                names.add(HomeRoutes.item(id, Data.text(company, "name")));
                logos.add(HomeRoutes.item(id, server.url(Data.text(company, "logo"))));
            }
        }
        if (names.isEmpty()) {
            return Reply.fail("No company draws on " + dateLabel(date) + ".");
        }
        Map<String, Object> reply = Reply.ok();
        reply.put("listCompany", names);
        reply.put("listImg", logos);
        return reply;
    }

    /** Games, companies with their games and open draw dates, and the open dates by kind. */
    private static Map<String, Object> openTicket(StandInServer server, Users.User user, Form form) {
        BetData bets = server.tickets().bets();
        List<Map<String, Object>> companies = new ArrayList<>();
        List<List<Map<String, String>>> companyGames = new ArrayList<>();
        List<List<String>> companyDates = new ArrayList<>();
        Set<LocalDate> all = new LinkedHashSet<>();
        Set<LocalDate> defaults = new LinkedHashSet<>();
        Set<LocalDate> gdLotto = new LinkedHashSet<>();
        for (JsonObject company : bets.companies()) {
            int id = company.get("id").getAsInt();
            companies.add(companyJson(server, company, companies.size() + 1));
            companyGames.add(companyGamesJson(bets, id));
            List<String> dates = new ArrayList<>();
            for (LocalDate day : bets.openDays()) {
                if (bets.drawsOn(company, day)) {
                    dates.add(day.toString());
                    all.add(day);
                    (bets.isGdLotto(id) ? gdLotto : defaults).add(day);
                }
            }
            companyDates.add(dates);
        }
        Map<String, Object> reply = Reply.ok();
        reply.put("games", bets.gamesJson(null));
        reply.put("default_games", bets.gamesJson("default"));
        reply.put("toto_games", bets.gamesJson("toto"));
        reply.put("companies", companies);
        reply.put("company_games", companyGames);
        reply.put("company_dates", companyDates);
        reply.put("dates", dateItems(all));
        reply.put("default_dates", dateItems(defaults));
        reply.put("gdlotto_dates", dateItems(gdLotto));
        return reply;
    }

    /** The app's Company model: {id, code, name, logo, number}; number is the company's position. */
    static Map<String, Object> companyJson(StandInServer server, JsonObject company, int position) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", company.get("id").getAsInt());
        json.put("code", Data.text(company, "code"));
        json.put("name", Data.text(company, "name"));
        json.put("logo", server.url(Data.text(company, "logo")));
        json.put("number", String.valueOf(position));
        return json;
    }

    private static List<Map<String, String>> companyGamesJson(BetData bets, int companyId) {
        List<Map<String, String>> games = new ArrayList<>();
        for (int gameId : bets.gameIdsOf(companyId)) {
            JsonObject game = bets.game(gameId);
            Map<String, String> json = new LinkedHashMap<>();
            json.put("game_id", String.valueOf(gameId));
            json.put("company_id", String.valueOf(companyId));
            json.put("slug", Data.text(game, "code"));
            json.put("digit", Data.text(game, "digit"));
            games.add(json);
        }
        return games;
    }

    private static List<Map<String, String>> dateItems(Set<LocalDate> dates) {
        List<Map<String, String>> items = new ArrayList<>();
        for (LocalDate date : new TreeSet<>(dates)) {
            items.add(HomeRoutes.item(date.toString(), dateLabel(date)));
        }
        return items;
    }

    /** Checks every line; all go into the user's open cart or none does. */
    private static Map<String, Object> addToCart(StandInServer server, Users.User user, Form form) {
        Tickets tickets = server.tickets();
        List<Tickets.Line> lines;
        try {
            lines = parseLines(tickets.bets(), form);
        } catch (RuntimeException e) {
            return Reply.fail("Invalid cart: " + e.getMessage());
        }
        if (lines.isEmpty()) {
            return Reply.fail("Please add a number to your ticket.");
        }
        for (Tickets.Line line : lines) {
            String problem = tickets.problem(line);
            if (problem != null) {
                return Reply.fail(problem);
            }
        }
        Tickets.Cart cart = tickets.addToCart(user.id, lines, form.get("bet-note").trim());
        String msg = lines.size() + (lines.size() == 1 ? " number" : " numbers") + " added to your cart.";
        Map<String, Object> reply = Reply.ok(msg);
        reply.put("messages", msg);
        reply.put("id", cart.sessionId);
        reply.put("session_id", cart.sessionId);
        reply.put("history_id", "");
        reply.put("invoice_id", "");
        return reply;
    }

    /** The bet-listcart* fields: JSON strings of lists, one entry per cart line. */
    private static List<Tickets.Line> parseLines(BetData bets, Form form) {
        JsonArray numbers = jsonArray(form, "bet-listcart");
        JsonArray companies = jsonArray(form, "bet-listcartcompany");
        JsonArray dates = jsonArray(form, "bet-listcartdate");
        JsonArray amounts = jsonArray(form, "bet-listcartdategame");
        JsonArray types = jsonArray(form, "bet-listcartcompanygametype");
        JsonArray formats = jsonArray(form, "bet-listCartCompanyGameFormatType");
        List<Tickets.Line> lines = new ArrayList<>();
        for (int i = 0; i < numbers.size(); i++) {
            Tickets.Line line = new Tickets.Line();
            line.number = text(numbers.get(i)).trim();
            String type = i < types.size() ? text(types.get(i)) : "";
            boolean known = type.equals("toto") || type.equals("default");
            line.type = known ? type : line.number.length() > 4 ? "toto" : "default";
            line.format = i < formats.size() ? text(formats.get(i)) : "";
            for (JsonElement id : companies.get(i).getAsJsonArray()) {
                int companyId = Integer.parseInt(text(id).trim());
                if (!line.companies.contains(companyId)) {
                    line.companies.add(companyId);
                }
            }
            for (JsonElement date : dates.get(i).getAsJsonArray()) {
                line.dates.add(LocalDate.parse(text(date).trim()));
            }
            for (JsonElement perDate : amounts.get(i).getAsJsonArray()) {
                line.amounts.add(amounts(perDate.getAsJsonArray(), bets.games(line.type).size()));
            }
            lines.add(line);
        }
        return lines;
    }

    /** Pads to one amount per game of the line's type ("" counts as 0). */
    private static List<Double> amounts(JsonArray texts, int games) {
        List<Double> amounts = new ArrayList<>();
        for (JsonElement amount : texts) {
            String value = text(amount).trim();
            amounts.add(value.isEmpty() ? 0 : Double.parseDouble(value));
        }
        while (amounts.size() < games) {
            amounts.add(0.0);
        }
        return amounts;
    }

    private static JsonArray jsonArray(Form form, String field) {
        String value = form.get(field).trim();
        return value.isEmpty() ? new JsonArray() : JsonParser.parseString(value).getAsJsonArray();
    }

    private static String text(JsonElement element) {
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    /** The user's own cart of bet-sessionid, or null when it is unknown. */
    private static Tickets.Cart ownCart(StandInServer server, Users.User user, Form form) {
        Tickets.Cart cart = server.tickets().cart(form.get("bet-sessionid").trim());
        return cart != null && cart.userId == user.id ? cart : null;
    }

    /** An unknown, finished or empty cart comes back with currency "" (the app's empty cart). */
    private static Map<String, Object> checkout(StandInServer server, Users.User user, Form form) {
        Tickets.Cart cart = ownCart(server, user, form);
        boolean empty = cart == null || !Tickets.OPEN.equals(cart.state) || cart.lines.isEmpty();
        List<Tickets.Line> lines = empty ? List.of() : cart.lines;
        Set<String> numbers = new LinkedHashSet<>();
        Set<String> dates = new LinkedHashSet<>();
        for (Tickets.Line line : lines) {
            numbers.add(shownNumber(line));
            for (LocalDate date : line.dates) {
                dates.add(dateLabel(date));
            }
        }
        Map<String, Object> reply = Reply.ok(empty ? "Your cart is empty." : "");
        reply.put("data", cartJson(server, lines, null));
        reply.put("bet_numbers", String.join(", ", numbers));
        reply.put("bet_dates", String.join(", ", dates));
        return reply;
    }

    private static Map<String, Object> deleteFromCart(StandInServer server, Users.User user, Form form) {
        Tickets.Cart cart = ownCart(server, user, form);
        if (cart == null || !Tickets.OPEN.equals(cart.state)) {
            return Reply.fail("Your cart is empty.");
        }
        int companyId;
        try {
            companyId = Integer.parseInt(form.get("bet-companyid").trim());
        } catch (NumberFormatException e) {
            return Reply.fail("Invalid company.");
        }
        if (!server.tickets().removeFromCart(cart, companyId, form.get("bet-number").trim())) {
            return Reply.fail("This number is not in your cart.");
        }
        Map<String, Object> reply = Reply.ok("The number has been removed from your cart.");
        reply.put("grandtotal", round(cart.total()));
        return reply;
    }

    /** Cancels an open cart, or one waiting for payment together with its invoice. */
    private static Map<String, Object> voidCart(StandInServer server, Users.User user, Form form) {
        Tickets.Cart cart = ownCart(server, user, form);
        if (cart == null || !(Tickets.OPEN.equals(cart.state) || Tickets.INVOICED.equals(cart.state))) {
            return Reply.fail("There is no cart to cancel.");
        }
        Invoices.Invoice invoice = server.invoices().pendingFor(cart.sessionId);
        if (invoice != null) {
            server.invoices().voidInvoice(invoice.id);
        }
        cart.state = Tickets.VOID;
        return Reply.ok("Your cart has been cancelled.");
    }

    /** Pays from the balance (status 1 + history_id) or asks for a payment (status 2). */
    private static Map<String, Object> submit(StandInServer server, Users.User user, Form form) {
        Tickets tickets = server.tickets();
        Tickets.Cart cart = ownCart(server, user, form);
        if (cart == null || !Tickets.OPEN.equals(cart.state) || cart.lines.isEmpty()) {
            return Reply.fail("Your cart is empty.");
        }
        for (Tickets.Line line : cart.lines) {
            String problem = tickets.problem(line);
            if (problem != null) {
                return Reply.fail(problem);
            }
        }
        double total = cart.total();
        String currency = tickets.bets().currency();
        synchronized (user) {
            if (user.balance < total) {
                Map<String, Object> reply = Reply.status(2, "Your balance of " + currency + " "
                    + BetData.money(user.balance) + " does not cover " + currency + " " + BetData.money(total)
                    + ". Please pay for your ticket.");
                reply.put("history_id", "");
                return reply;
            }
            user.balance -= total;
        }
        cart.state = Tickets.SUBMITTED;
        Tickets.Ticket ticket = tickets.place(user.id, cart.lines, cart.sessionId, cart.note, LocalDateTime.now());
        Map<String, Object> reply = Reply.ok("Your ticket " + ticket.number + " has been placed.");
        reply.put("history_id", String.valueOf(ticket.id));
        return reply;
    }

    /**
     * The banks to pay with (standin-data.json), the total of the user's cart of bet-sessionid (0
     * without one) and min_deposit: a smaller total is paid as min_deposit, the rest topping up.
     */
    static double minDeposit(StandInServer server) {
        return server.wallet().minDeposit();
    }

    /** Makes (or returns) the unpaid invoice of a cart, keeping the bank picked last; it is paid outside the app. */
    private static Map<String, Object> payment(StandInServer server, Users.User user, Form form) {
        Tickets.Cart cart = ownCart(server, user, form);
        Invoices.Invoice invoice = cart == null ? null : server.invoices().pendingFor(cart.sessionId);
        if (invoice == null) {
            if (cart == null || !Tickets.OPEN.equals(cart.state) || cart.lines.isEmpty()) {
                return Reply.fail("Your cart is empty.");
            }
            invoice = new Invoices.Invoice();
            invoice.userId = user.id;
            invoice.type = "ticket";
            invoice.amount = Math.max(cart.total(), minDeposit(server));
            invoice.sessionId = cart.sessionId;
            invoice.lines = new ArrayList<>(cart.lines);
            invoice.note = cart.note;
            server.invoices().add(invoice);
            cart.state = Tickets.INVOICED;
        }
        invoice.bankCode = form.get("bet-bankcode").trim();
        invoice.ipAddress = form.get("bet-ipaddress").trim();
        return paymentReply(server, user, invoice);
    }

    /** The app's PaymentListResponse for an invoice (all strings). */
    static Map<String, Object> paymentReply(StandInServer server, Users.User user, Invoices.Invoice invoice) {
        String currency = server.tickets().bets().currency();
        Map<String, Object> reply = Reply.ok("Invoice " + invoice.number + " is waiting for payment.");
        reply.put("payment_url", server.url("pay?invoice_id=" + invoice.id));
        reply.put("invoice_id", String.valueOf(invoice.id));
        reply.put("version", "1.0");
        reply.put("partner_code", "STANDIN");
        reply.put("order_id", invoice.number);
        reply.put("member_id", user.mlsId);
        reply.put("currency", currency);
        reply.put("amount", BetData.money(invoice.amount));
        reply.put("backend_url", server.url("pay/notify"));
        reply.put("redirect_url", server.url("pay/return"));
        reply.put("sign", Integer.toHexString((invoice.number + invoice.amount + user.mlsId).hashCode()));
        reply.put("remarks", ("ticket".equals(invoice.type) ? "Ticket " : "Top up ") + invoice.number);
        return reply;
    }

    /** bet-id is the history id; one row per number, company and game. */
    private static Map<String, Object> receipt(StandInServer server, Users.User user, Form form) {
        Tickets.Ticket ticket = ownTicket(server, user, form.get("bet-id"));
        if (ticket == null) {
            return Reply.fail("Ticket not found.");
        }
        BetData bets = server.tickets().bets();
        List<String> logos = new ArrayList<>();
        List<String> numbers = new ArrayList<>();
        List<String> dates = new ArrayList<>();
        List<String> gameNames = new ArrayList<>();
        List<String> gameTotals = new ArrayList<>();
        for (Tickets.Line line : ticket.lines) {
            List<JsonObject> games = bets.games(line.type);
            for (int companyId : line.companies) {
                for (int g = 0; g < games.size(); g++) {
                    double total = 0;
                    for (int d = 0; d < line.dates.size(); d++) {
                        total += line.amounts.get(d).get(g) * line.multiplier();
                    }
                    if (total > 0) {
                        logos.add("/" + Data.text(bets.company(companyId), "logo"));
                        numbers.add(shownNumber(line));
                        dates.add(dateLabels(line.dates));
                        gameNames.add(Data.text(games.get(g), "name"));
                        gameTotals.add(BetData.money(total));
                    }
                }
            }
        }
        Map<String, Object> reply = Reply.ok();
        reply.put("company_logos", logos);
        reply.put("numbers", numbers);
        reply.put("dates", dates);
        reply.put("game_names", gameNames);
        reply.put("game_totals", gameTotals);
        reply.put("all_total", bets.currency() + " " + BetData.money(ticket.total()));
        return reply;
    }

    /** history-id (and bet-sessionid when sent) pick the ticket; refunds it inside the void window. */
    private static Map<String, Object> voidTicket(StandInServer server, Users.User user, Form form) {
        Tickets.Ticket ticket = ownTicket(server, user, form.get("history-id"));
        String session = form.get("bet-sessionid").trim();
        if (ticket == null || (!session.isEmpty() && !session.equals(ticket.sessionId))) {
            return Reply.fail("Ticket not found.");
        }
        if (!server.tickets().voidTicket(ticket)) {
            return Reply.fail("Ticket " + ticket.number + " can no longer be voided.");
        }
        return Reply.ok("Ticket " + ticket.number + " has been voided and " + server.tickets().bets().currency()
            + " " + BetData.money(ticket.total()) + " refunded.");
    }

    /** The three prize tables: the 4D package, GD Lotto and 5D/6D. */
    private static Map<String, Object> packages(StandInServer server, Users.User user, Form form) {
        BetData bets = server.tickets().bets();
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("package_name", bets.packageTitle("package"));
        data.put("package_gdl", bets.packageTitle("gdl"));
        data.put("package_lotto", bets.packageTitle("lotto"));
        data.put("Package", bets.packagesJson("package", user.packageId));
        data.put("PackageGDL", bets.packagesJson("gdl", user.packageId));
        data.put("PackageLotto", bets.packagesJson("lotto", user.packageId));
        Map<String, Object> reply = Reply.ok();
        reply.put("data", data);
        return reply;
    }

    /** The user's ticket with this history id, or null. */
    static Tickets.Ticket ownTicket(StandInServer server, Users.User user, String historyId) {
        try {
            Tickets.Ticket ticket = server.tickets().ticket(Integer.parseInt(historyId.trim()));
            return ticket != null && ticket.userId == user.id ? ticket : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The app's BetCheckoutDataListResponse: {currency ("" when empty), grandtotal, data: one group
     * per type with its games, one Bet per number and company, one Date per draw date}. With a
     * ticket, bet_status says won/lose/"" per game and date.
     */
    static Map<String, Object> cartJson(StandInServer server, List<Tickets.Line> lines, Tickets.Ticket ticket) {
        BetData bets = server.tickets().bets();
        List<Tickets.Win> wins = ticket == null ? List.of() : server.tickets().winnings(ticket);
        List<Map<String, Object>> groups = new ArrayList<>();
        for (String type : List.of("default", "toto")) {
            List<Map<String, Object>> rows = new ArrayList<>();
            double total = 0;
            for (int l = 0; l < lines.size(); l++) {
                Tickets.Line line = lines.get(l);
                for (int companyId : type.equals(line.type) ? line.companies : List.<Integer>of()) {
                    rows.add(betJson(server, line, l, companyId, ticket, wins));
                    total += line.total() / line.companies.size();
                }
            }
            if (!rows.isEmpty()) {
                Map<String, Object> group = new LinkedHashMap<>();
                group.put("label", GROUP_LABELS.get(type));
                group.put("list_game", bets.gamesJson(type));
                group.put("Bet", rows);
                group.put("total", round(total));
                groups.add(group);
            }
        }
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("currency", lines.isEmpty() ? "" : bets.currency());
        json.put("grandtotal", round(Tickets.total(lines)));
        json.put("data", groups);
        return json;
    }

    private static Map<String, Object> betJson(StandInServer server, Tickets.Line line, int lineIndex, int companyId,
                                               Tickets.Ticket ticket, List<Tickets.Win> wins) {
        BetData bets = server.tickets().bets();
        List<JsonObject> games = bets.games(line.type);
        List<Map<String, Object>> dates = new ArrayList<>();
        Set<String> played = new LinkedHashSet<>();
        Set<String> seen = new LinkedHashSet<>();
        for (int d = 0; d < line.dates.size(); d++) {
            List<Double> totals = new ArrayList<>();
            List<String> statuses = new ArrayList<>();
            for (int g = 0; g < games.size(); g++) {
                double amount = line.amounts.get(d).get(g);
                totals.add(round(amount * line.multiplier()));
                String status = gameStatus(server, ticket, wins, lineIndex, companyId, line.dates.get(d),
                    games.get(g).get("id").getAsInt());
                statuses.add(status);
                seen.add(status);
                if (amount > 0) {
                    played.add(Data.text(games.get(g), "code"));
                }
            }
            Map<String, Object> date = new LinkedHashMap<>();
            date.put("name", dateLabel(line.dates.get(d)));
            date.put("total", totals);
            date.put("bet_status", statuses);
            dates.add(date);
        }
        Map<String, Object> detail = new LinkedHashMap<>();
        detail.put("logo", server.url(Data.text(bets.company(companyId), "logo")));
        detail.put("number", line.number);
        detail.put("game", String.join(",", played));
        detail.put("date", dateLabels(line.dates));
        detail.put("company_id", companyId);
        detail.put("bet_status", ticket == null ? "" : numberStatus(seen));
        detail.put("total", round(line.total() / line.companies.size()));
        Map<String, Object> bet = new LinkedHashMap<>();
        bet.put("data", detail);
        bet.put("Date", dates);
        return bet;
    }

    /** A number's status at one company from its games' statuses. */
    private static String numberStatus(Set<String> seen) {
        for (String status : List.of("void", "won", "")) {
            if (seen.contains(status)) {
                return status.isEmpty() ? "outstanding" : status;
            }
        }
        return "lose";
    }

    /** "" in a cart or before the draw, "won" when the game won there, else "lose" (or "void"). */
    private static String gameStatus(StandInServer server, Tickets.Ticket ticket, List<Tickets.Win> wins,
                                     int lineIndex, int companyId, LocalDate date, int gameId) {
        if (ticket == null) {
            return "";
        }
        if (ticket.voided) {
            return "void";
        }
        for (Tickets.Win win : wins) {
            if (win.lineIndex == lineIndex && win.companyId == companyId && win.date.equals(date)
                    && win.gameId == gameId) {
                return "won";
            }
        }
        return server.tickets().bets().result(date, companyId) == null ? "" : "lose";
    }

    /** The BetDetailNumber rows of some lines (one per number and company), e.g. for an invoice. */
    static List<Map<String, Object>> detailRows(StandInServer server, List<Tickets.Line> lines) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int l = 0; l < lines.size(); l++) {
            for (int companyId : lines.get(l).companies) {
                @SuppressWarnings("unchecked")
                Map<String, Object> detail = (Map<String, Object>) betJson(server, lines.get(l), l, companyId, null,
                    List.of()).get("data");
                rows.add(detail);
            }
        }
        return rows;
    }

    /** The number as the app shows it: Box(1234), iB(1234), Reverse(1234) or 1234. */
    static String shownNumber(Tickets.Line line) {
        switch (line.format) {
            case "Box":
                return "Box(" + line.number + ")";
            case "iBox":
                return "iB(" + line.number + ")";
            case "RVRS":
                return "Reverse(" + line.number + ")";
            default:
                return line.number;
        }
    }

    /** e.g. "Sat 04/01". */
    static String dateLabel(LocalDate date) {
        return date == null ? "" : date.format(DATE_LABEL);
    }

    static String dateLabels(List<LocalDate> dates) {
        List<String> labels = new ArrayList<>();
        for (LocalDate date : dates) {
            labels.add(dateLabel(date));
        }
        return String.join(", ", labels);
    }

    /** yyyy-MM-dd or d-M-yyyy, else null. */
    static LocalDate parseDate(String text) {
        String trimmed = text.trim();
        try {
            return trimmed.contains("-") && trimmed.indexOf('-') == 4
                ? LocalDate.parse(trimmed) : LocalDate.parse(trimmed, REQUEST_DATE);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    static double round(double amount) {
        return Math.round(amount * 100) / 100.0;
    }
}
