// Stand-in for the app's own REST server, used by the tests and the launcher only.
package com.example.fourdliveresults.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Draw results for a date and the coming draw days. */
final class DrawRoutes {

    private static final DateTimeFormatter REQUEST_DATE = DateTimeFormatter.ofPattern("d-M-yyyy");
    private static final DateTimeFormatter SHOWN_DATE = DateTimeFormatter.ofPattern("d/M/yyyy");
    private static final DateTimeFormatter DAY_LABEL = DateTimeFormatter.ofPattern("EEE, d", Locale.ENGLISH);
    private static final DateTimeFormatter MONTH_LABEL = DateTimeFormatter.ofPattern("MMM", Locale.ENGLISH);
    private static final DateTimeFormatter DATE_NAME = DateTimeFormatter.ofPattern("EEE, d MMM yyyy", Locale.ENGLISH);

    private DrawRoutes() {
    }

    static void register(StandInServer server) {
        server.route("/admin/bets/draw_result_ui.json", form -> drawResult(server, form));
        server.route("/bets/next_draw.json", form -> nextDraw(server));
    }

    /** datesingle is d-m-yyyy; results are keyed yyyy-MM-dd under "draw_results" in the data. */
    private static Map<String, Object> drawResult(StandInServer server, Form form) {
        LocalDate date;
        try {
            date = LocalDate.parse(form.get("datesingle").trim(), REQUEST_DATE);
        } catch (DateTimeParseException e) {
            return withResults(Reply.fail("Invalid date."), server, LocalDate.now(), List.of());
        }
        JsonElement stored = server.data().object("draw_results").get(date.toString());
        if (stored == null || !stored.isJsonArray() || stored.getAsJsonArray().isEmpty()) {
            return withResults(Reply.fail("No results for " + date.format(SHOWN_DATE) + "."), server, date, List.of());
        }
        List<JsonObject> results = new ArrayList<>();
        for (JsonElement result : stored.getAsJsonArray()) {
            results.add(result.getAsJsonObject());
        }
        return withResults(Reply.ok(), server, date, results);
    }

    /** Every non-empty list has one row per company, in the same order (the app's tab order). */
    private static Map<String, Object> withResults(Map<String, Object> reply, StandInServer server,
                                                   LocalDate date, List<JsonObject> results) {
        List<Map<String, String>> names = new ArrayList<>();
        List<Map<String, String>> logos = new ArrayList<>();
        for (JsonObject result : results) {
            JsonObject company = server.data().company(result.get("company_id").getAsInt());
            String id = Data.text(company, "id");
            names.add(HomeRoutes.item(id, Data.text(company, "name")));
            logos.add(HomeRoutes.item(id, server.url(Data.text(company, "logo"))));
        }
        reply.put("names", names);
        reply.put("logos", logos);
        reply.put("main_prices", mainPrices(results));
        reply.put("consolation_prices", rows(results, "consolation", false));
        reply.put("special_prices", rows(results, "special", false));
        reply.put("jackpot_prices", jackpots(results));
        reply.put("draw_date", date.format(SHOWN_DATE));
        reply.put("draw_date_year", date.getYear());
        reply.put("draw_date_month", date.getMonthValue());
        reply.put("draw_date_day", date.getDayOfMonth());
        return reply;
    }

    private static Map<String, Object> mainPrices(List<JsonObject> results) {
        Map<String, Object> digit = new LinkedHashMap<>();
        digit.put("fiveD", rows(results, "five_d", true));
        digit.put("sixD", rows(results, "six_d", true));
        Map<String, Object> main = new LinkedHashMap<>();
        main.put("default", rows(results, "top", false));
        main.put("digit", digit);
        main.put("alphabet", rows(results, "letters", false));
        return main;
    }

    /**
     * One list per company. An optional block (5D/6D) is left out entirely when no company has it,
     * otherwise companies without it get an empty row.
     */
    private static List<List<String>> rows(List<JsonObject> results, String key, boolean optional) {
        List<List<String>> rows = new ArrayList<>();
        boolean anyPresent = false;
        for (JsonObject result : results) {
            List<String> row = Data.texts(result, key);
            anyPresent |= !row.isEmpty();
            rows.add(row);
        }
        return optional && !anyPresent ? List.of() : rows;
    }

    /** Empty when nobody has a jackpot; otherwise one per company, "0" meaning none. */
    private static List<Map<String, String>> jackpots(List<JsonObject> results) {
        List<Map<String, String>> jackpots = new ArrayList<>();
        boolean anyJackpot = false;
        for (JsonObject result : results) {
            JsonObject jackpot = result.has("jackpot") ? result.getAsJsonObject("jackpot") : null;
            anyJackpot |= jackpot != null;
            jackpots.add(jackpotJson(jackpot));
        }
        return anyJackpot ? jackpots : List.of();
    }

    private static Map<String, String> jackpotJson(JsonObject jackpot) {
        String[] keys = {"jackpot_prize", "jackpot_bonus", "jackpot_number", "jackpot_unit",
            "jackpot_winner", "jackpot_payout", "jp_unit"};
        Map<String, String> json = new LinkedHashMap<>();
        for (String key : keys) {
            json.put(key, jackpot == null ? "0" : Data.text(jackpot, key));
        }
        json.put("video_link", jackpot == null ? "" : Data.text(jackpot, "video_link"));
        return json;
    }

    /**
     * The draw days from today on, for "next_draw_days" days: each company draws on the weekdays
     * listed in its "draw_days".
     */
    private static Map<String, Object> nextDraw(StandInServer server) {
        List<String> dates = new ArrayList<>();
        List<String> months = new ArrayList<>();
        List<List<String>> logos = new ArrayList<>();
        List<String> dateIds = new ArrayList<>();
        List<String> dateNames = new ArrayList<>();
        List<List<String>> companyIds = new ArrayList<>();
        LocalDate today = LocalDate.now();
        int days = server.data().integer("next_draw_days", 7);
        for (LocalDate day = today; day.isBefore(today.plusDays(days)); day = day.plusDays(1)) {
            List<JsonObject> drawing = companiesDrawingOn(server.data(), day);
            if (drawing.isEmpty()) {
                continue;
            }
            dates.add(day.format(DAY_LABEL));
            months.add(day.format(MONTH_LABEL).toUpperCase(Locale.ENGLISH));
            dateIds.add(day.toString());
            dateNames.add(day.format(DATE_NAME));
            logos.add(logoUrls(server, drawing));
            companyIds.add(ids(drawing));
        }
        Map<String, Object> reply = Reply.ok();
        reply.put("dates", dates);
        reply.put("months", months);
        reply.put("companies", logos);
        reply.put("date_ids", dateIds);
        reply.put("date_names", dateNames);
        reply.put("company_ids", companyIds);
        return reply;
    }

    private static List<JsonObject> companiesDrawingOn(Data data, LocalDate day) {
        String weekday = day.getDayOfWeek().name().substring(0, 3);
        List<JsonObject> drawing = new ArrayList<>();
        for (JsonObject company : data.companies()) {
            if (Data.texts(company, "draw_days").contains(weekday)) {
                drawing.add(company);
            }
        }
        return drawing;
    }

    private static List<String> logoUrls(StandInServer server, List<JsonObject> companies) {
        List<String> urls = new ArrayList<>();
        for (JsonObject company : companies) {
            urls.add(server.url(Data.text(company, "logo")));
        }
        return urls;
    }

    private static List<String> ids(List<JsonObject> companies) {
        List<String> ids = new ArrayList<>();
        for (JsonObject company : companies) {
            ids.add(Data.text(company, "id"));
        }
        return ids;
    }
}
