// Stand-in for the app's own REST server, used by the tests and the launcher only.
package com.example.fourdliveresults.standin;

import com.google.gson.JsonObject;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The bet history (tickets, and for agents the commission/profit of their downline per draw date),
 * one ticket's detail, and the win/loss report of an account and its downline.
 */
final class HistoryRoutes {

    static final String HISTORIES_PATH = "bets/histories.json";
    static final String REPORT_PATH = "reports/win_loss.json";

    private static final DateTimeFormatter REQUEST_DATE = DateTimeFormatter.ofPattern("d-M-yyyy");
    private static final DateTimeFormatter SHOWN_DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final DateTimeFormatter SHOWN_TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final DateTimeFormatter NOTE_DATE = DateTimeFormatter.ofPattern("dd/MM");

    /** One row of the history list. */
    private record Row(String id, String drawNumber, LocalDateTime when, boolean timed, String status,
                       double total) {
    }

    private HistoryRoutes() {
    }

    static void register(StandInServer server) {
        server.route("/" + HISTORIES_PATH, form -> BuyRoutes.signedIn(server, form, HistoryRoutes::histories));
        server.route("/bets/history.json", form -> BuyRoutes.signedIn(server, form, HistoryRoutes::history));
        server.route("/bets/history_commission.json",
            form -> BuyRoutes.signedIn(server, form, HistoryRoutes::commission));
        server.route("/bets/history_commission_detail.json",
            form -> BuyRoutes.signedIn(server, form, HistoryRoutes::commissionDetail));
        server.route("/" + REPORT_PATH, form -> BuyRoutes.signedIn(server, form, HistoryRoutes::winLoss));
    }

    /**
     * Tickets bought between bet-datefrom and bet-dateto (d-M-yyyy, default the last 7 days),
     * newest first; bet-drawnumber matches the ticket number or a bet number; bet-drawstatus is a
     * status label in any language. Page from ?page=N.
     */
    private static Map<String, Object> histories(StandInServer server, Users.User user, Form form) {
        LocalDate to = requestDate(form.get("bet-dateto"), LocalDate.now());
        LocalDate from = requestDate(form.get("bet-datefrom"), to == null ? null : to.minusDays(7));
        if (from == null || to == null) {
            return Reply.fail("Invalid date.");
        }
        Tickets tickets = server.tickets();
        String status = tickets.bets().statusOf(form.get("bet-drawstatus"));
        String number = form.get("bet-drawnumber").trim();
        List<Row> rows = new ArrayList<>();
        List<Tickets.Ticket> newestFirst = tickets.ticketsOf(user.id);
        Collections.reverse(newestFirst);
        for (Tickets.Ticket ticket : newestFirst) {
            LocalDate day = ticket.created.toLocalDate();
            String ticketStatus = tickets.status(ticket);
            boolean statusOk = status.isEmpty() || status.equals(ticketStatus);
            if (inRange(day, from, to) && statusOk && matches(ticket, number)) {
                rows.add(new Row(String.valueOf(ticket.id), ticket.number, ticket.created, true, ticketStatus,
                    ticket.total()));
            }
        }
        if (number.isEmpty()) {
            addAgentRows(tickets, user, from, to, status, rows);
        }
        rows.sort(Comparator.comparing(Row::when).reversed());
        return historyPage(server, form, rows);
    }

    private static boolean matches(Tickets.Ticket ticket, String number) {
        if (number.isEmpty() || ticket.number.toLowerCase().contains(number.toLowerCase())) {
            return true;
        }
        for (Tickets.Line line : ticket.lines) {
            if (line.number.contains(number)) {
                return true;
            }
        }
        return false;
    }

    /** For each draw date with downline stakes: a "commission" and a "profit" row. */
    private static void addAgentRows(Tickets tickets, Users.User user, LocalDate from, LocalDate to, String status,
                                     List<Row> rows) {
        for (LocalDate date : downlineDates(tickets, user, from, to)) {
            List<Map<String, String>> detail = commissionRows(tickets, user, date);
            if (status.isEmpty() || status.equals("commission") || status.equals("profit")) {
                rows.add(new Row("commission-" + date, "", date.atStartOfDay(), false, "commission",
                    sum(detail, "commission")));
            }
            if (status.isEmpty() || status.equals("profit")) {
                rows.add(new Row("profit-" + date, "", date.atStartOfDay(), false, "profit", sum(detail, "total")));
            }
        }
    }

    private static Map<String, Object> historyPage(StandInServer server, Form form, List<Row> rows) {
        BetData bets = server.tickets().bets();
        int pageSize = bets.pageSize();
        int page = page(form);
        int start = Math.min((page - 1) * pageSize, rows.size());
        int end = Math.min(start + pageSize, rows.size());
        List<String> ids = new ArrayList<>();
        List<String> drawNumbers = new ArrayList<>();
        List<String> dates = new ArrayList<>();
        List<String> times = new ArrayList<>();
        List<String> statuses = new ArrayList<>();
        List<String> totals = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (Row row : rows.subList(start, end)) {
            ids.add(row.id());
            drawNumbers.add(row.drawNumber());
            dates.add(row.when().format(SHOWN_DATE));
            times.add(row.timed() ? row.when().format(SHOWN_TIME) : "");
            statuses.add(row.status());
            totals.add(bets.currency() + " " + BetData.money(row.total()));
            labels.add(bets.label(row.status(), form.get("lang")));
        }
        Map<String, Object> reply = Reply.ok(rows.isEmpty() ? "No tickets in this period." : "");
        reply.put("next_url", end < rows.size() ? server.url(HISTORIES_PATH + "?page=" + (page + 1)) : "");
        reply.put("history_ids", ids);
        reply.put("draw_numbers", drawNumbers);
        reply.put("dates", dates);
        reply.put("times", times);
        reply.put("bet_status", statuses);
        reply.put("totals", totals);
        reply.put("bet_label_status", labels);
        return reply;
    }

    /** One ticket with its cart lists as HistoryResult reads them and its winning rows. */
    private static Map<String, Object> history(StandInServer server, Users.User user, Form form) {
        Tickets.Ticket ticket = BuyRoutes.ownTicket(server, user, form.get("history-id"));
        if (ticket == null) {
            return Reply.fail("Ticket not found.");
        }
        Tickets tickets = server.tickets();
        BetData bets = tickets.bets();
        String status = tickets.status(ticket);
        Map<String, Object> reply = Reply.ok();
        reply.put("buy_ticket_note", note(server, ticket, status));
        reply.put("ticket_number", ticket.number);
        reply.put("ticket_status", status);
        reply.put("ticket_created", ticket.created.format(SHOWN_DATE) + " " + ticket.created.format(SHOWN_TIME));
        reply.put("grandtotal", bets.currency() + " " + BetData.money(ticket.total()));
        reply.put("data", BuyRoutes.cartJson(server, ticket.lines, ticket));
        reply.put("terms", bets.buy().string("terms", ""));
        reply.put("session_id", ticket.sessionId);
        reply.put("label_status", bets.label(status, form.get("lang")));
        reply.put("expired_void_timer", (int) tickets.voidSecondsLeft(ticket));
        reply.put("allow_delete", false);
        addCartLists(reply, bets, ticket.lines);
        reply.put("default_games", bets.gamesJson("default"));
        reply.put("toto_games", bets.gamesJson("toto"));
        List<Map<String, Object>> companies = new ArrayList<>();
        for (JsonObject company : bets.companies()) {
            companies.add(BuyRoutes.companyJson(server, company, companies.size() + 1));
        }
        reply.put("companies", companies);
        reply.put("winning", winningJson(tickets, ticket));
        return reply;
    }

    /** The listCart* lists, one entry per line; amounts per date follow default_games/toto_games. */
    private static void addCartLists(Map<String, Object> reply, BetData bets, List<Tickets.Line> lines) {
        List<String> numbers = new ArrayList<>();
        List<List<String>> companies = new ArrayList<>();
        List<List<String>> dateLabels = new ArrayList<>();
        List<List<String>> drawDates = new ArrayList<>();
        List<List<List<String>>> amounts = new ArrayList<>();
        List<List<List<String>>> zeros = new ArrayList<>();
        List<List<List<String>>> dateCompanies = new ArrayList<>();
        List<List<List<List<String>>>> dateCompanyAmounts = new ArrayList<>();
        List<String> types = new ArrayList<>();
        List<String> formats = new ArrayList<>();
        Set<String> notes = new LinkedHashSet<>();
        for (Tickets.Line line : lines) {
            numbers.add(line.number);
            List<String> ids = new ArrayList<>();
            for (int id : line.companies) {
                ids.add(String.valueOf(id));
            }
            companies.add(ids);
            List<String> labels = new ArrayList<>();
            List<String> isoDates = new ArrayList<>();
            List<List<String>> lineAmounts = new ArrayList<>();
            List<List<String>> lineZeros = new ArrayList<>();
            List<List<String>> lineCompanies = new ArrayList<>();
            List<List<List<String>>> lineCompanyAmounts = new ArrayList<>();
            for (int d = 0; d < line.dates.size(); d++) {
                labels.add(BuyRoutes.dateLabel(line.dates.get(d)));
                isoDates.add(line.dates.get(d).toString());
                notes.add(line.dates.get(d).format(NOTE_DATE));
                List<String> perGame = new ArrayList<>();
                List<String> perGameZero = new ArrayList<>();
                for (double amount : line.amounts.get(d)) {
                    perGame.add(BetData.money(amount));
                    perGameZero.add("0");
                }
                lineAmounts.add(perGame);
                lineZeros.add(perGameZero);
                lineCompanies.add(ids);
                List<List<String>> perCompany = new ArrayList<>();
                for (int i = 0; i < ids.size(); i++) {
                    perCompany.add(perGame);
                }
                lineCompanyAmounts.add(perCompany);
            }
            dateLabels.add(labels);
            drawDates.add(isoDates);
            amounts.add(lineAmounts);
            zeros.add(lineZeros);
            dateCompanies.add(lineCompanies);
            dateCompanyAmounts.add(lineCompanyAmounts);
            types.add(line.type);
            formats.add(line.format);
        }
        reply.put("listCart", numbers);
        reply.put("listCartCompany", companies);
        reply.put("listCartDate", dateLabels);
        reply.put("listDrawDate", drawDates);
        reply.put("listCartDateGame", amounts);
        reply.put("listCartDateGameSO", zeros);
        reply.put("listCartDateGameLM", zeros);
        reply.put("listCartDateCompany", dateCompanies);
        reply.put("listCartDateCompanyGame", dateCompanyAmounts);
        reply.put("listCartCompanyGameType", types);
        reply.put("listCartCompanyGameFormatType", formats);
        reply.put("listCartDateNote", new ArrayList<>(notes));
    }

    private static List<Map<String, Object>> winningJson(Tickets tickets, Tickets.Ticket ticket) {
        BetData bets = tickets.bets();
        List<Map<String, Object>> winning = new ArrayList<>();
        for (Tickets.Win win : tickets.winnings(ticket)) {
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("id", ticket.id + "-" + (winning.size() + 1));
            json.put("number", win.number);
            json.put("win_type", Data.text(bets.company(win.companyId), "code") + " "
                + BuyRoutes.dateLabel(win.date) + " " + Data.text(bets.game(win.gameId), "name") + " " + win.tier);
            json.put("total_win_price", BuyRoutes.round(win.amount));
            winning.add(json);
        }
        return winning;
    }

    /** The plain-text ticket the app prints. */
    private static String note(StandInServer server, Tickets.Ticket ticket, String status) {
        BetData bets = server.tickets().bets();
        StringBuilder note = new StringBuilder();
        note.append("Ticket ").append(ticket.number).append('\n');
        note.append(ticket.created.format(SHOWN_DATE)).append(' ').append(ticket.created.format(SHOWN_TIME))
            .append('\n');
        for (Tickets.Line line : ticket.lines) {
            List<String> codes = new ArrayList<>();
            for (int id : line.companies) {
                codes.add(Data.text(bets.company(id), "code"));
            }
            List<JsonObject> games = bets.games(line.type);
            for (int d = 0; d < line.dates.size(); d++) {
                note.append(BuyRoutes.dateLabel(line.dates.get(d))).append(' ').append(String.join(",", codes))
                    .append(' ').append(BuyRoutes.shownNumber(line));
                for (int g = 0; g < games.size(); g++) {
                    double amount = line.amounts.get(d).get(g);
                    if (amount > 0) {
                        note.append(' ').append(Data.text(games.get(g), "code")).append(BetData.money(amount));
                    }
                }
                note.append('\n');
            }
        }
        note.append("Total ").append(bets.currency()).append(' ').append(BetData.money(ticket.total())).append('\n');
        note.append("Status ").append(bets.label(status, "en"));
        if (!ticket.note.isEmpty()) {
            note.append('\n').append(ticket.note);
        }
        return note.toString();
    }

    /** history-id "commission-yyyy-MM-dd" or "profit-yyyy-MM-dd": the commission of that draw. */
    private static Map<String, Object> commission(StandInServer server, Users.User user, Form form) {
        LocalDate date = agentDate(form.get("history-id"));
        if (date == null) {
            return Reply.fail("Commission record not found.");
        }
        BetData bets = server.tickets().bets();
        List<Map<String, String>> detail = commissionRows(server.tickets(), user, date);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("date", date.format(SHOWN_DATE));
        data.put("name", user.fullName());
        data.put("title", bets.label("commission", form.get("lang")) + " " + date.format(SHOWN_DATE));
        data.put("total", bets.currency() + " " + BetData.money(sum(detail, "commission")));
        Map<String, Object> reply = Reply.ok();
        reply.put("data", data);
        return reply;
    }

    /** One row per direct downline: commission, win/profit (stake - prizes) and their total. */
    private static Map<String, Object> commissionDetail(StandInServer server, Users.User user, Form form) {
        LocalDate date = agentDate(form.get("history-id"));
        if (date == null) {
            return Reply.fail("Commission record not found.");
        }
        BetData bets = server.tickets().bets();
        List<Map<String, String>> detail = commissionRows(server.tickets(), user, date);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("date", date.format(SHOWN_DATE));
        data.put("title", bets.label("profit", form.get("lang")) + " " + date.format(SHOWN_DATE));
        data.put("grandtotal", bets.currency() + " " + BetData.money(sum(detail, "total")));
        data.put("Detail", detail);
        Map<String, Object> reply = Reply.ok();
        reply.put("data", data);
        return reply;
    }

    private static LocalDate agentDate(String historyId) {
        String id = historyId.trim();
        int dash = id.indexOf('-');
        String kind = dash < 0 ? "" : id.substring(0, dash);
        if (!kind.equals("commission") && !kind.equals("profit")) {
            return null;
        }
        try {
            return LocalDate.parse(id.substring(dash + 1));
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static List<Map<String, String>> commissionRows(Tickets tickets, Users.User agent, LocalDate date) {
        double rate = tickets.bets().commissionRate();
        List<Map<String, String>> rows = new ArrayList<>();
        for (Users.User child : tickets.children(agent.id)) {
            double[] stakeWon = stakeAndWon(tickets, subtree(tickets, child), date, date);
            if (stakeWon[0] > 0) {
                double commission = stakeWon[0] * rate;
                double winProfit = stakeWon[0] - stakeWon[1];
                Map<String, String> row = new LinkedHashMap<>();
                row.put("name", child.fullName());
                row.put("commission", BetData.money(commission));
                row.put("win_profit", BetData.money(winProfit));
                row.put("total", BetData.money(commission + winProfit));
                rows.add(row);
            }
        }
        return rows;
    }

    private static double sum(List<Map<String, String>> rows, String key) {
        double sum = 0;
        for (Map<String, String> row : rows) {
            sum += Double.parseDouble(row.get(key));
        }
        return sum;
    }

    /** The draw dates in the range on which the user's downline has stakes. */
    private static Set<LocalDate> downlineDates(Tickets tickets, Users.User user, LocalDate from, LocalDate to) {
        Set<LocalDate> dates = new TreeSet<>();
        for (Users.User member : tickets.descendants(user.id)) {
            for (Tickets.Ticket ticket : tickets.ticketsOf(member.id)) {
                for (LocalDate date : drawDates(ticket)) {
                    if (inRange(date, from, to) && Tickets.stakeOn(ticket, date) > 0) {
                        dates.add(date);
                    }
                }
            }
        }
        return dates;
    }

    /**
     * The account of report-parent ("" = the user; else the user or one of its downline) and its
     * direct downline, each with its W/L over draw dates report-datefrom..report-dateto (d-M-yyyy,
     * default today). Figures cover the account's own tickets plus its whole downline; commission
     * is commission_percent of the downline's stake; total_profit = total_ticket - wins - commission.
     */
    private static Map<String, Object> winLoss(StandInServer server, Users.User user, Form form) {
        LocalDate from = requestDate(form.get("report-datefrom"), LocalDate.now());
        LocalDate to = requestDate(form.get("report-dateto"), LocalDate.now());
        if (from == null || to == null) {
            return Reply.fail("Invalid date.");
        }
        Tickets tickets = server.tickets();
        Users.User parent = reportAccount(server, user, form.get("report-parent").trim());
        if (parent == null) {
            return Reply.fail("Account not found.");
        }
        List<Users.User> accounts = new ArrayList<>();
        accounts.add(parent);
        accounts.addAll(tickets.children(parent.id));
        int pageSize = tickets.bets().pageSize();
        int page = page(form);
        int start = Math.min((page - 1) * pageSize, accounts.size());
        int end = Math.min(start + pageSize, accounts.size());
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Users.User account : accounts.subList(start, end)) {
            rows.add(wlJson(tickets, account, from, to));
        }
        Map<String, Object> parentJson = publicJson(parent);
        Map<String, Object> reply = Reply.ok();
        reply.put("next_url", end < accounts.size() ? server.url(REPORT_PATH + "?page=" + (page + 1)) : "");
        reply.put("account", parentJson.get("Account"));
        reply.put("user", parentJson);
        reply.put("summary", wlJson(tickets, parent, from, to));
        reply.put("data", rows);
        return reply;
    }

    private static Users.User reportAccount(StandInServer server, Users.User user, String parentId) {
        if (parentId.isEmpty() || parentId.equals(String.valueOf(user.id))) {
            return user;
        }
        for (Users.User member : server.tickets().descendants(user.id)) {
            if (String.valueOf(member.id).equals(parentId)) {
                return member;
            }
        }
        return null;
    }

    private static Map<String, Object> wlJson(Tickets tickets, Users.User account, LocalDate from, LocalDate to) {
        double[] mine = stakeAndWon(tickets, List.of(account), from, to);
        double[] downline = stakeAndWon(tickets, tickets.descendants(account.id), from, to);
        double commission = downline[0] * tickets.bets().commissionRate();
        double totalTicket = mine[0] + downline[0];
        double won = mine[1] + downline[1];
        Map<String, Object> profit = new LinkedHashMap<>();
        profit.put("total_ticket", BetData.money(totalTicket));
        profit.put("my_ticket", BetData.money(mine[0]));
        profit.put("my_commission", BetData.money(commission));
        profit.put("my_win_price", BetData.money(won));
        profit.put("total_profit", BetData.money(totalTicket - won - commission));
        profit.put("downline_ticket", BetData.money(downline[0]));
        Map<String, Object> transfer = new LinkedHashMap<>();
        transfer.put("transfer", BetData.money(0));
        transfer.put("receive", BetData.money(0));
        transfer.put("transfer_calc", 0);
        Map<String, Object> userJson = publicJson(account);
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("Account", userJson.get("Account"));
        row.put("User", userJson);
        row.put("MyProfit", profit);
        row.put("MyTransfer", transfer);
        return row;
    }

    /** Users.toJson without the session token, for reports about other accounts. */
    private static Map<String, Object> publicJson(Users.User user) {
        Map<String, Object> json = Users.toJson(user);
        json.put("token", "");
        return json;
    }

    private static List<Users.User> subtree(Tickets tickets, Users.User root) {
        List<Users.User> users = new ArrayList<>();
        users.add(root);
        users.addAll(tickets.descendants(root.id));
        return users;
    }

    /** {stake, prizes} of the users' tickets on draw dates in the range (void tickets count 0). */
    private static double[] stakeAndWon(Tickets tickets, List<Users.User> users, LocalDate from, LocalDate to) {
        double[] stakeWon = new double[2];
        for (Users.User user : users) {
            for (Tickets.Ticket ticket : tickets.ticketsOf(user.id)) {
                for (LocalDate date : drawDates(ticket)) {
                    if (inRange(date, from, to)) {
                        stakeWon[0] += Tickets.stakeOn(ticket, date);
                        stakeWon[1] += tickets.winOn(ticket, date);
                    }
                }
            }
        }
        return stakeWon;
    }

    private static Set<LocalDate> drawDates(Tickets.Ticket ticket) {
        Set<LocalDate> dates = new LinkedHashSet<>();
        for (Tickets.Line line : ticket.lines) {
            dates.addAll(line.dates);
        }
        return dates;
    }

    private static boolean inRange(LocalDate date, LocalDate from, LocalDate to) {
        return !date.isBefore(from) && !date.isAfter(to);
    }

    /** d-M-yyyy; a blank field gives the fallback, a bad one null. */
    private static LocalDate requestDate(String text, LocalDate fallback) {
        if (text.isBlank()) {
            return fallback;
        }
        try {
            return LocalDate.parse(text.trim(), REQUEST_DATE);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static int page(Form form) {
        try {
            return Math.max(1, Integer.parseInt(form.get("page")));
        } catch (NumberFormatException e) {
            return 1;
        }
    }
}
