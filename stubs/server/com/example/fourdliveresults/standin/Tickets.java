// Stand-in for the app's own REST server, used by the tests and the launcher only.
package com.example.fourdliveresults.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The carts being filled and the tickets bought, kept in memory. Seeds the downline users and the
 * past tickets listed in standin-buy.json. A ticket's status follows the draw results of its dates.
 */
public final class Tickets {

    public static final String OPEN = "open";
    public static final String INVOICED = "invoiced";
    public static final String SUBMITTED = "submitted";
    public static final String VOID = "void";

    private static final DateTimeFormatter SEED_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final SecureRandom RANDOM = new SecureRandom();

    /** One number of a cart or ticket, bet on some companies and dates. */
    public static final class Line {
        public String number = "";
        /** "default" (4 digits) or "toto" (5-6 digits). */
        public String type = "default";
        /** "", "Box", "iBox" or "RVRS". */
        public String format = "";
        public List<Integer> companies = new ArrayList<>();
        public List<LocalDate> dates = new ArrayList<>();
        /** Per date, one amount per game of the type, in BetData.games(type) order. */
        public List<List<Double>> amounts = new ArrayList<>();

        /** Box and iBox bet every distinct permutation, RVRS the number and its reverse. */
        public List<String> numbers() {
            Set<String> numbers = new LinkedHashSet<>();
            if ("Box".equals(format) || "iBox".equals(format)) {
                permute("", number, numbers);
            } else {
                numbers.add(number);
                if ("RVRS".equals(format)) {
                    numbers.add(new StringBuilder(number).reverse().toString());
                }
            }
            return new ArrayList<>(numbers);
        }

        /** iBox splits the amount over its numbers; the other formats stake it on each number. */
        public int multiplier() {
            return "iBox".equals(format) ? 1 : numbers().size();
        }

        /** The stake for one company on the date at this index. */
        public double stake(int dateIndex) {
            double sum = 0;
            for (double amount : amounts.get(dateIndex)) {
                sum += amount;
            }
            return sum * multiplier();
        }

        public double total() {
            double total = 0;
            for (int d = 0; d < dates.size(); d++) {
                total += stake(d) * companies.size();
            }
            return total;
        }

        private static void permute(String prefix, String rest, Set<String> out) {
            if (rest.isEmpty()) {
                out.add(prefix);
            }
            for (int i = 0; i < rest.length(); i++) {
                permute(prefix + rest.charAt(i), rest.substring(0, i) + rest.substring(i + 1), out);
            }
        }
    }

    /** The lines a user has sent with /bets/buy_ticket_cart.json under one session id. */
    public static final class Cart {
        public final String sessionId;
        public final int userId;
        public final List<Line> lines = new ArrayList<>();
        public String note = "";
        /** OPEN, INVOICED (waiting for payment), SUBMITTED (bought) or VOID. */
        public String state = OPEN;

        Cart(String sessionId, int userId) {
            this.sessionId = sessionId;
            this.userId = userId;
        }

        public double total() {
            return Tickets.total(lines);
        }
    }

    /** A bought ticket; its id is the history id the app uses. */
    public static final class Ticket {
        public int id;
        public String number = "";
        public int userId;
        public String sessionId = "";
        public LocalDateTime created;
        public List<Line> lines = new ArrayList<>();
        public String note = "";
        public boolean voided;

        public double total() {
            return Tickets.total(lines);
        }
    }

    /** One prize won by a ticket. */
    public static final class Win {
        public int lineIndex;
        public String number;
        public int companyId;
        public LocalDate date;
        public int gameId;
        public String tier;
        public double amount;
    }

    private final BetData bets;
    private final Users users;
    private final Map<String, Cart> carts = new LinkedHashMap<>();
    private final List<Ticket> tickets = new ArrayList<>();
    private int lastTicketId;

    public Tickets(BetData bets, Users users) {
        this.bets = bets;
        this.users = users;
        for (JsonElement seed : bets.buy().array("downline")) {
            seedUser(seed.getAsJsonObject());
        }
        for (JsonElement seed : bets.buy().array("tickets")) {
            seedTicket(seed.getAsJsonObject());
        }
    }

    public BetData bets() {
        return bets;
    }

    public static double total(List<Line> lines) {
        double total = 0;
        for (Line line : lines) {
            total += line.total();
        }
        return total;
    }

    /** The cart with this session id, or null. */
    public synchronized Cart cart(String sessionId) {
        return carts.get(sessionId);
    }

    /** The user's cart still being filled, or null. */
    public synchronized Cart openCart(int userId) {
        for (Cart cart : carts.values()) {
            if (cart.userId == userId && OPEN.equals(cart.state)) {
                return cart;
            }
        }
        return null;
    }

    /** Adds the lines to the user's open cart; a user without one gets a new session id. */
    public synchronized Cart addToCart(int userId, List<Line> lines, String note) {
        Cart cart = openCart(userId);
        if (cart == null) {
            cart = new Cart(randomHex(16), userId);
            carts.put(cart.sessionId, cart);
        }
        cart.lines.addAll(lines);
        if (!note.isEmpty()) {
            cart.note = cart.note.isEmpty() ? note : cart.note + "\n" + note;
        }
        return cart;
    }

    /** Takes the company off every line of the number; lines left without a company go. */
    public synchronized boolean removeFromCart(Cart cart, int companyId, String number) {
        boolean removed = false;
        for (Line line : cart.lines) {
            if (line.number.equals(number)) {
                removed |= line.companies.remove(Integer.valueOf(companyId));
            }
        }
        cart.lines.removeIf(line -> line.companies.isEmpty());
        return removed;
    }

    /** Records a bought ticket in the user's history. */
    public synchronized Ticket place(int userId, List<Line> lines, String sessionId, String note,
                                     LocalDateTime created) {
        Ticket ticket = new Ticket();
        ticket.id = ++lastTicketId;
        ticket.number = String.format("TK%06d", ticket.id);
        ticket.userId = userId;
        ticket.sessionId = sessionId;
        ticket.created = created;
        ticket.lines = new ArrayList<>(lines);
        ticket.note = note;
        tickets.add(ticket);
        return ticket;
    }

    /** The ticket with this history id, or null. */
    public synchronized Ticket ticket(int id) {
        for (Ticket ticket : tickets) {
            if (ticket.id == id) {
                return ticket;
            }
        }
        return null;
    }

    public synchronized List<Ticket> ticketsOf(int userId) {
        List<Ticket> own = new ArrayList<>();
        for (Ticket ticket : tickets) {
            if (ticket.userId == userId) {
                own.add(ticket);
            }
        }
        return own;
    }

    /** "void", "won" (any prize so far), "lose" (every draw done, no prize) or "outstanding". */
    public String status(Ticket ticket) {
        if (ticket.voided) {
            return "void";
        }
        if (!winnings(ticket).isEmpty()) {
            return "won";
        }
        for (Line line : ticket.lines) {
            for (LocalDate date : line.dates) {
                for (int companyId : line.companies) {
                    if (bets.result(date, companyId) == null) {
                        return "outstanding";
                    }
                }
            }
        }
        return "lose";
    }

    /** The prizes the ticket's numbers win in the draw results of its dates. */
    public List<Win> winnings(Ticket ticket) {
        List<Win> wins = new ArrayList<>();
        if (ticket.voided) {
            return wins;
        }
        for (int l = 0; l < ticket.lines.size(); l++) {
            Line line = ticket.lines.get(l);
            for (int d = 0; d < line.dates.size(); d++) {
                for (int companyId : line.companies) {
                    JsonObject result = bets.result(line.dates.get(d), companyId);
                    if (result != null) {
                        addWins(wins, l, line, d, companyId, result);
                    }
                }
            }
        }
        return wins;
    }

    private void addWins(List<Win> wins, int lineIndex, Line line, int d, int companyId, JsonObject result) {
        List<String> numbers = line.numbers();
        List<JsonObject> games = bets.games(line.type);
        for (String number : numbers) {
            String tier = BetData.tier(number, result);
            for (int g = 0; tier != null && g < games.size(); g++) {
                double amount = line.amounts.get(d).get(g);
                double unit = "iBox".equals(line.format) ? amount / numbers.size() : amount;
                int gameId = games.get(g).get("id").getAsInt();
                double prize = unit * bets.unitPrize(bets.packageKind(companyId, line.type), gameId, tier);
                if (prize > 0) {
                    Win win = new Win();
                    win.lineIndex = lineIndex;
                    win.number = number;
                    win.companyId = companyId;
                    win.date = line.dates.get(d);
                    win.gameId = gameId;
                    win.tier = tier;
                    win.amount = prize;
                    wins.add(win);
                }
            }
        }
    }

    public double winTotal(Ticket ticket) {
        double total = 0;
        for (Win win : winnings(ticket)) {
            total += win.amount;
        }
        return total;
    }

    /** The stake of a ticket on one draw date (0 for a void ticket). */
    public static double stakeOn(Ticket ticket, LocalDate date) {
        double stake = 0;
        for (Line line : ticket.voided ? List.<Line>of() : ticket.lines) {
            int d = line.dates.indexOf(date);
            stake += d < 0 ? 0 : line.stake(d) * line.companies.size();
        }
        return stake;
    }

    /** The prizes a ticket won on one draw date. */
    public double winOn(Ticket ticket, LocalDate date) {
        double won = 0;
        for (Win win : winnings(ticket)) {
            won += win.date.equals(date) ? win.amount : 0;
        }
        return won;
    }

    /** Seconds left to void an outstanding ticket; 0 once its void window has passed. */
    public long voidSecondsLeft(Ticket ticket) {
        if (!"outstanding".equals(status(ticket))) {
            return 0;
        }
        long passed = Duration.between(ticket.created, LocalDateTime.now()).getSeconds();
        return Math.max(0, bets.voidSeconds() - passed);
    }

    /** Voids the ticket while its window is open and gives the stake back to its owner. */
    public synchronized boolean voidTicket(Ticket ticket) {
        if (voidSecondsLeft(ticket) <= 0) {
            return false;
        }
        ticket.voided = true;
        Users.User owner = users.byId(ticket.userId);
        if (owner != null) {
            owner.balance += ticket.total();
        }
        return true;
    }

    /** The users directly under this one: those whose reference_id is its id (as for the account routes). */
    public List<Users.User> children(int userId) {
        List<Users.User> children = new ArrayList<>();
        for (Users.User user : users.all()) {
            if (user.referenceId == userId && user.id != userId) {
                children.add(user);
            }
        }
        return children;
    }

    /** Every user below this one, at any depth. */
    public List<Users.User> descendants(int userId) {
        List<Users.User> all = new ArrayList<>();
        for (Users.User child : children(userId)) {
            all.add(child);
            all.addAll(descendants(child.id));
        }
        return all;
    }

    /** Why a line cannot be sold (checked against today's open draw days), or null. */
    public String problem(Line line) {
        boolean toto = "toto".equals(line.type);
        if (!line.number.matches(toto ? "\\d{5,6}" : "\\d{4}")) {
            return "Invalid number " + line.number + ": use 4 digits, or 5-6 digits for 5D/6D.";
        }
        if (line.companies.isEmpty() || line.dates.isEmpty()) {
            return line.number + ": please choose a company and a draw date.";
        }
        if (line.amounts.size() != line.dates.size()) {
            return line.number + ": one set of amounts is needed per draw date.";
        }
        for (int companyId : line.companies) {
            String problem = companyProblem(line, companyId);
            if (problem != null) {
                return problem;
            }
        }
        return line.total() > 0 ? null : line.number + ": please enter an amount.";
    }

    private String companyProblem(Line line, int companyId) {
        JsonObject company = bets.company(companyId);
        if (company == null) {
            return line.number + ": unknown company " + companyId + ".";
        }
        String name = Data.text(company, "name");
        for (LocalDate date : line.dates) {
            if (!bets.openDays().contains(date) || !bets.drawsOn(company, date)) {
                return line.number + ": " + name + " has no open draw on " + BuyRoutes.dateLabel(date) + ".";
            }
        }
        List<JsonObject> games = bets.games(line.type);
        for (List<Double> amounts : line.amounts) {
            for (int g = 0; g < amounts.size(); g++) {
                if (g >= games.size() || amounts.get(g) < 0) {
                    return line.number + ": invalid amounts.";
                }
                JsonObject game = games.get(g);
                boolean fits = Data.text(game, "digit").equals(String.valueOf(line.number.length()))
                    && bets.gameIdsOf(companyId).contains(game.get("id").getAsInt());
                if (amounts.get(g) > 0 && !fits) {
                    return line.number + ": " + name + " does not sell " + Data.text(game, "name")
                        + " for this number.";
                }
            }
        }
        return null;
    }

    /** A downline user (kept if it already exists) under its "parent" username. */
    private void seedUser(JsonObject seed) {
        Users.User user = users.byUsername(Data.text(seed, "username"));
        if (user == null) {
            user = users.addSeed(seed);
        }
        Users.User parent = users.byUsername(Data.text(seed, "parent"));
        if (parent != null && user.referenceId == 0) {
            user.parentId = parent.id;
            user.referenceId = parent.id;
        }
    }

    /** Seed lines give "bets" by game code, e.g. {"B": 1, "S": 1}, the same on every date. */
    private void seedTicket(JsonObject seed) {
        Users.User user = users.byUsername(Data.text(seed, "user"));
        List<Line> lines = new ArrayList<>();
        for (JsonElement element : seed.getAsJsonArray("lines")) {
            JsonObject json = element.getAsJsonObject();
            Line line = new Line();
            line.number = Data.text(json, "number");
            line.type = line.number.length() > 4 ? "toto" : "default";
            line.format = Data.text(json, "format");
            for (JsonElement id : json.getAsJsonArray("companies")) {
                line.companies.add(id.getAsInt());
            }
            for (String date : Data.texts(json, "dates")) {
                line.dates.add(LocalDate.parse(date));
                line.amounts.add(seedAmounts(json.getAsJsonObject("bets"), line.type));
            }
            lines.add(line);
        }
        LocalDateTime created = LocalDateTime.parse(Data.text(seed, "created"), SEED_TIME);
        place(user.id, lines, randomHex(16), "", created);
    }

    private List<Double> seedAmounts(JsonObject byCode, String type) {
        List<Double> amounts = new ArrayList<>();
        for (JsonObject game : bets.games(type)) {
            JsonElement amount = byCode.get(Data.text(game, "code"));
            amounts.add(amount == null ? 0 : amount.getAsDouble());
        }
        return amounts;
    }

    static String randomHex(int bytes) {
        byte[] buffer = new byte[bytes];
        RANDOM.nextBytes(buffer);
        StringBuilder hex = new StringBuilder();
        for (byte b : buffer) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
