// Stand-in for the app's own REST server, used by the tests and the launcher only.
package com.example.fourdliveresults.standin;

import com.google.gson.JsonObject;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The wallet: banks and top-up invoices, withdrawals, transfers between users and the invoice
 * list. Lists are filtered by date (d-M-yyyy), number and status label, newest first, and paged
 * through next_url (?page=N).
 */
final class WalletRoutes {

    private static final DateTimeFormatter REQUEST_DATE = DateTimeFormatter.ofPattern("d-M-yyyy");
    private static final DateTimeFormatter SHOWN_DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm", Locale.ENGLISH);
    private static final String WITHDRAWS_PATH = "transactions/withdraws.json";
    private static final String TRANSFERS_PATH = "transactions/transfers.json";
    private static final String INVOICES_PATH = "transactions/invoices.json";

    private WalletRoutes() {
    }

    static void register(StandInServer server) {
        server.route("/banks/index.json", form -> BuyRoutes.signedIn(server, form, WalletRoutes::banks));
        server.route("/banks/topup_checkout.json", form -> BuyRoutes.signedIn(server, form, WalletRoutes::topupCheckout));
        server.route("/banks/topup_payment.json", form -> BuyRoutes.signedIn(server, form, WalletRoutes::topupPayment));
        server.route("/transactions/withdraw_add.json", form -> BuyRoutes.signedIn(server, form, WalletRoutes::withdrawForm));
        server.route("/withdraws/add.json", form -> BuyRoutes.signedIn(server, form, WalletRoutes::addWithdrawal));
        server.route("/" + WITHDRAWS_PATH, form -> BuyRoutes.signedIn(server, form, WalletRoutes::withdrawals));
        server.route("/transactions/withdraw.json", form -> BuyRoutes.signedIn(server, form, WalletRoutes::withdrawal));
        server.route("/withdraws/void.json", form -> BuyRoutes.signedIn(server, form, WalletRoutes::voidWithdrawal));
        server.route("/transactions/withdraw_void.json", form -> BuyRoutes.signedIn(server, form, WalletRoutes::voidWithdrawal));
        server.route("/transactions/withdraw_delete.json", form -> BuyRoutes.signedIn(server, form, WalletRoutes::deleteWithdrawal));
        server.route("/" + TRANSFERS_PATH, form -> BuyRoutes.signedIn(server, form, WalletRoutes::transfers));
        server.route("/transactions/transfer_add.json", form -> BuyRoutes.signedIn(server, form, WalletRoutes::addTransfer));
        server.route("/transactions/transfer.json", form -> BuyRoutes.signedIn(server, form, WalletRoutes::transfer));
        server.route("/transactions/transfer_receive.json", form -> BuyRoutes.signedIn(server, form, WalletRoutes::receiveTransfer));
        server.route("/transactions/transfer_void.json", form -> BuyRoutes.signedIn(server, form, WalletRoutes::voidTransfer));
        server.route("/transactions/transfer_delete.json", form -> BuyRoutes.signedIn(server, form, WalletRoutes::deleteTransfer));
        server.route("/" + INVOICES_PATH, form -> BuyRoutes.signedIn(server, form, WalletRoutes::invoices));
        server.route("/transactions/invoice.json", form -> BuyRoutes.signedIn(server, form, WalletRoutes::invoice));
        server.route("/transactions/invoice_detail.json", form -> BuyRoutes.signedIn(server, form, WalletRoutes::invoiceDetail));
        server.route("/transactions/invoice_change_bank.json", form -> BuyRoutes.signedIn(server, form, WalletRoutes::invoiceBanks));
        server.route("/transactions/invoice_void.json", form -> BuyRoutes.signedIn(server, form, WalletRoutes::voidInvoice));
        server.route("/transactions/invoice_delete.json", form -> BuyRoutes.signedIn(server, form, WalletRoutes::deleteInvoice));
    }

    // ---- banks and top-up

    /** The banks; total is the open cart's when bet-sessionid names one of the user's carts, else 0. */
    private static Map<String, Object> banks(StandInServer server, Users.User user, Form form) {
        Tickets.Cart cart = server.tickets().cart(form.get("bet-sessionid").trim());
        double total = cart != null && cart.userId == user.id ? cart.total() : 0;
        Map<String, Object> reply = Reply.ok();
        reply.put("data", banksJson(server));
        reply.put("currency", currency(server));
        reply.put("total", BuyRoutes.round(total));
        reply.put("min_deposit", server.wallet().minDeposit());
        reply.put("date", LocalDateTime.now().format(SHOWN_DATE));
        return reply;
    }

    /** A new unpaid top-up invoice for invoice-amount; it is paid outside the app. */
    private static Map<String, Object> topupCheckout(StandInServer server, Users.User user, Form form) {
        double amount = amount(form.get("invoice-amount"));
        double min = server.wallet().minDeposit();
        if (amount < min || amount <= 0) {
            return Reply.fail("The minimum top-up is " + currency(server) + " " + BetData.money(min) + ".");
        }
        String method = form.get("invoice-payment_method").trim();
        if (!method.equals("bank_transfer") && !method.equals("ewallet")) {
            return Reply.fail("Please choose a payment method.");
        }
        Invoices.Invoice invoice = new Invoices.Invoice();
        invoice.userId = user.id;
        invoice.type = "topup";
        invoice.amount = amount;
        invoice.note = method;
        invoice.ipAddress = form.get("invoice-ipaddress").trim();
        server.invoices().add(invoice);
        return BuyRoutes.paymentReply(server, user, invoice);
    }

    /** Pays the user's pending top-up invoice-id through invoice-bankcode. */
    private static Map<String, Object> topupPayment(StandInServer server, Users.User user, Form form) {
        Invoices.Invoice invoice = ownInvoice(server, user, form.get("invoice-id"));
        if (invoice == null || !"topup".equals(invoice.type)) {
            return Reply.fail("Invoice not found.");
        }
        if (!Invoices.PENDING.equals(invoice.status)) {
            return Reply.fail("Invoice " + invoice.number + " is no longer waiting for payment.");
        }
        if (server.wallet().bankByCode(form.get("invoice-bankcode")) == null) {
            return Reply.fail("Please choose a bank.");
        }
        invoice.bankCode = form.get("invoice-bankcode").trim();
        invoice.ipAddress = form.get("invoice-ipaddress").trim();
        return BuyRoutes.paymentReply(server, user, invoice);
    }

    // ---- withdrawals

    /** The withdraw form: currency, balance, the banks and the user's saved accounts. */
    private static Map<String, Object> withdrawForm(StandInServer server, Users.User user, Form form) {
        List<Map<String, Object>> banks = new ArrayList<>();
        for (JsonObject bank : server.wallet().banks()) {
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("id", Data.text(bank, "id"));
            json.put("name", Data.text(bank, "name"));
            banks.add(json);
        }
        List<Map<String, Object>> accounts = new ArrayList<>();
        for (Wallet.AccountBank account : server.wallet().accountsOf(user.id)) {
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("id", account.id);
            json.put("bank_option_id", account.bankOptionId);
            json.put("account_name", account.accountName);
            json.put("account_number", account.accountNumber);
            accounts.add(json);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("currency", currency(server));
        data.put("balance", BetData.money(user.balance));
        data.put("banks", banks);
        data.put("account_banks", accounts);
        Map<String, Object> reply = Reply.ok();
        reply.put("data", data);
        return reply;
    }

    /** Takes the amount from the balance at once and saves the account for the bank. */
    private static Map<String, Object> addWithdrawal(StandInServer server, Users.User user, Form form) {
        Wallet wallet = server.wallet();
        int bankId = integer(form.get("withdraw-bank_option_id"));
        String name = form.get("withdraw-account_name").trim();
        String number = form.get("withdraw-account_number").trim();
        double amount = amount(form.get("withdraw-amount"));
        if (wallet.bankById(bankId) == null) {
            return Reply.fail("Please select your bank.");
        }
        if (name.isEmpty() || number.isEmpty()) {
            return Reply.fail("Please enter the account name and number.");
        }
        if (amount < wallet.minWithdraw()) {
            return Reply.fail("The minimum withdrawal is " + currency(server) + " " + BetData.money(wallet.minWithdraw()) + ".");
        }
        Wallet.Withdrawal withdrawal = new Wallet.Withdrawal();
        withdrawal.bankOptionId = bankId;
        withdrawal.accountName = name;
        withdrawal.accountNumber = number;
        withdrawal.amount = amount;
        withdrawal.ipAddress = form.get("withdraw-ip_address").trim();
        if (wallet.withdraw(user, withdrawal) == null) {
            return Reply.fail("Your balance of " + currency(server) + " " + BetData.money(user.balance)
                + " does not cover this withdrawal.");
        }
        wallet.saveAccount(user.id, bankId, name, number);
        Map<String, Object> reply = Reply.ok("Withdrawal " + withdrawal.number + " has been requested.");
        reply.put("id", String.valueOf(withdrawal.id));
        return reply;
    }

    private static Map<String, Object> withdrawals(StandInServer server, Users.User user, Form form) {
        Filter filter = filter(server, form, "withdraw-");
        if (filter == null) {
            return Reply.fail("Invalid date.");
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Wallet.Withdrawal withdrawal : server.wallet().withdrawalsOf(user.id)) {
            if (filter.keeps(withdrawal.created, withdrawal.number, withdrawal.status)) {
                rows.add(withdrawalJson(server, withdrawal, form.get("lang")));
            }
        }
        return page(server, form, WITHDRAWS_PATH, rows);
    }

    private static Map<String, Object> withdrawal(StandInServer server, Users.User user, Form form) {
        Wallet.Withdrawal withdrawal = server.wallet().withdrawal(user.id, form.get("withdraw-id"));
        if (withdrawal == null) {
            return Reply.fail("Withdrawal not found.");
        }
        Map<String, Object> reply = Reply.ok();
        reply.put("data", withdrawalJson(server, withdrawal, form.get("lang")));
        return reply;
    }

    private static Map<String, Object> voidWithdrawal(StandInServer server, Users.User user, Form form) {
        Wallet.Withdrawal withdrawal = server.wallet().withdrawal(user.id, form.get("withdraw-id"));
        if (withdrawal == null) {
            return Reply.fail("Withdrawal not found.");
        }
        if (!server.wallet().voidWithdrawal(withdrawal)) {
            return Reply.fail("Withdrawal " + withdrawal.number + " can no longer be cancelled.");
        }
        return Reply.ok("Withdrawal " + withdrawal.number + " has been cancelled and " + currency(server) + " "
            + BetData.money(withdrawal.amount) + " returned to your balance.");
    }

    private static Map<String, Object> deleteWithdrawal(StandInServer server, Users.User user, Form form) {
        Wallet.Withdrawal withdrawal = server.wallet().withdrawal(user.id, form.get("withdraw-id"));
        if (withdrawal == null) {
            return Reply.fail("Withdrawal not found.");
        }
        if (Wallet.PENDING.equals(withdrawal.status)) {
            return Reply.fail("A pending withdrawal cannot be deleted.");
        }
        withdrawal.deleted = true;
        return Reply.ok("Withdrawal " + withdrawal.number + " has been deleted.");
    }

    /** The app's Withdraw model; expired_void_timer is the seconds left to cancel. */
    private static Map<String, Object> withdrawalJson(StandInServer server, Wallet.Withdrawal withdrawal, String lang) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", withdrawal.id);
        json.put("withdraw_number", withdrawal.number);
        json.put("date", withdrawal.created.format(SHOWN_DATE));
        json.put("status", server.wallet().label(withdrawal.status, lang));
        json.put("status_color", color(withdrawal.status));
        json.put("currency", currency(server));
        json.put("amount", BetData.money(withdrawal.amount));
        json.put("transaction_status", withdrawal.status);
        json.put("expired_void_timer", server.wallet().voidSecondsLeft(withdrawal));
        return json;
    }

    // ---- transfers

    private static Map<String, Object> transfers(StandInServer server, Users.User user, Form form) {
        Filter filter = filter(server, form, "transfer-");
        if (filter == null) {
            return Reply.fail("Invalid date.");
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Wallet.Transfer transfer : server.wallet().transfersOf(user.id)) {
            if (filter.keeps(transfer.created, transfer.number, transfer.status)) {
                rows.add(transferJson(server, transfer, user, form.get("lang")));
            }
        }
        return page(server, form, TRANSFERS_PATH, rows);
    }

    /** Sends to the member using transfer-phonenumber; the amount leaves the balance at once. */
    private static Map<String, Object> addTransfer(StandInServer server, Users.User user, Form form) {
        Wallet wallet = server.wallet();
        double amount = amount(form.get("transfer-amount"));
        String phone = form.get("transfer-phonenumber").replaceAll("[^0-9+]", "");
        if (amount < wallet.minTransfer()) {
            return Reply.fail("The minimum transfer is " + currency(server) + " " + BetData.money(wallet.minTransfer()) + ".");
        }
        Users.User receiver = server.users().byPhone(phone);
        if (receiver == null) {
            return Reply.fail("No member uses the phone number " + phone + ".");
        }
        if (receiver.id == user.id) {
            return Reply.fail("You cannot transfer to yourself.");
        }
        Wallet.Transfer transfer = new Wallet.Transfer();
        transfer.phone = phone;
        transfer.amount = amount;
        transfer.remark = form.get("transfer-remark").trim();
        transfer.ipAddress = form.get("transfer-ipaddress").trim();
        if (wallet.send(user, transfer) == null) {
            return Reply.fail("Your balance of " + currency(server) + " " + BetData.money(user.balance)
                + " does not cover this transfer.");
        }
        Map<String, Object> reply = Reply.ok("Transfer " + transfer.number + " has been sent.");
        reply.put("id", String.valueOf(transfer.id));
        return reply;
    }

    /** By transfer-id: one of the user's own transfers; by transfer-mlsid: a pending transfer to receive. */
    private static Map<String, Object> transfer(StandInServer server, Users.User user, Form form) {
        Wallet.Transfer transfer;
        if (form.has("transfer-mlsid")) {
            transfer = server.wallet().transferByCode(form.get("transfer-mlsid"));
            String problem = receiveProblem(transfer, user, form.get("transfer-mlsid").trim());
            if (problem != null) {
                return Reply.fail(problem);
            }
        } else {
            transfer = server.wallet().transfer(user.id, form.get("transfer-id"));
            if (transfer == null) {
                return Reply.fail("Transfer not found.");
            }
        }
        Map<String, Object> reply = Reply.ok();
        reply.put("data", transferJson(server, transfer, user, form.get("lang")));
        return reply;
    }

    private static Map<String, Object> receiveTransfer(StandInServer server, Users.User user, Form form) {
        String code = form.get("transfer-mlsid").trim();
        Wallet.Transfer transfer = server.wallet().transferByCode(code);
        String problem = receiveProblem(transfer, user, code);
        if (problem != null || !server.wallet().receive(transfer, user)) {
            return Reply.fail(problem != null ? problem : "This transfer can no longer be received.");
        }
        Map<String, Object> reply = Reply.ok("You received " + currency(server) + " " + BetData.money(transfer.amount)
            + " from " + senderName(server, transfer) + ".");
        reply.put("id", String.valueOf(transfer.id));
        return reply;
    }

    /** Why this user cannot receive the transfer of this code, or null. */
    private static String receiveProblem(Wallet.Transfer transfer, Users.User user, String code) {
        if (transfer == null) {
            return "Transfer code " + code + " does not exist.";
        }
        if (!Wallet.PENDING.equals(transfer.status)) {
            return "Transfer " + transfer.number + " can no longer be received.";
        }
        if (transfer.senderId == user.id) {
            return "You cannot receive your own transfer.";
        }
        if (!transfer.phone.equals(user.phone)) {
            return "Transfer " + transfer.number + " was sent to another phone number.";
        }
        return null;
    }

    /** Only the sender cancels, while it is pending; the amount goes back to the sender. */
    private static Map<String, Object> voidTransfer(StandInServer server, Users.User user, Form form) {
        Wallet.Transfer transfer = server.wallet().transfer(user.id, form.get("transfer-id"));
        if (transfer == null || transfer.senderId != user.id) {
            return Reply.fail("Transfer not found.");
        }
        if (!server.wallet().voidTransfer(transfer)) {
            return Reply.fail("Transfer " + transfer.number + " can no longer be cancelled.");
        }
        return Reply.ok("Transfer " + transfer.number + " has been cancelled and " + currency(server) + " "
            + BetData.money(transfer.amount) + " returned to your balance.");
    }

    /** Removes a finished transfer from the user's own list. */
    private static Map<String, Object> deleteTransfer(StandInServer server, Users.User user, Form form) {
        Wallet.Transfer transfer = server.wallet().transfer(user.id, form.get("transfer-id"));
        if (transfer == null) {
            return Reply.fail("Transfer not found.");
        }
        if (Wallet.PENDING.equals(transfer.status)) {
            return Reply.fail("A pending transfer cannot be deleted.");
        }
        transfer.deletedBy.add(user.id);
        return Reply.ok("Transfer " + transfer.number + " has been deleted.");
    }

    /** The app's Transfer model, seen by this user: type "receive" for the receiver, else "send". */
    private static Map<String, Object> transferJson(StandInServer server, Wallet.Transfer transfer, Users.User user,
                                                    String lang) {
        String amount = currency(server) + " " + BetData.money(transfer.amount);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", transfer.id);
        json.put("transfer_number", transfer.number);
        json.put("date", transfer.created.format(SHOWN_DATE));
        json.put("status", server.wallet().label(transfer.status, lang));
        json.put("status_color", color(transfer.status));
        json.put("currency", currency(server));
        json.put("amount", BetData.money(transfer.amount));
        json.put("phone_number", transfer.phone);
        json.put("transaction_status", transfer.status);
        json.put("share_content", senderName(server, transfer) + " sent you " + amount + ". Transfer code: "
            + transfer.code + " " + server.url("transfers/receive?mlsid=" + transfer.code));
        json.put("remarks", transfer.remark);
        json.put("mls_id", transfer.code);
        json.put("expired_date", server.wallet().expiresAt(transfer).format(SHOWN_DATE));
        json.put("sender", senderName(server, transfer));
        json.put("type", transfer.receiverId == user.id ? "receive" : "send");
        return json;
    }

    private static String senderName(StandInServer server, Wallet.Transfer transfer) {
        Users.User sender = server.users().byId(transfer.senderId);
        return sender == null ? "" : sender.fullName();
    }

    // ---- invoices

    private static Map<String, Object> invoices(StandInServer server, Users.User user, Form form) {
        Filter filter = filter(server, form, "invoice-");
        if (filter == null) {
            return Reply.fail("Invalid date.");
        }
        String lang = form.get("lang");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Invoices.Invoice invoice : server.invoices().forUser(user.id)) {
            if (!server.wallet().isInvoiceDeleted(invoice.id) && filter.keeps(invoice.created, invoice.number, invoice.status)) {
                Map<String, Object> json = new LinkedHashMap<>();
                json.put("id", invoice.id);
                json.put("title", invoiceTitle(server, invoice, lang));
                json.put("icon", invoiceIcon(server, invoice));
                json.put("invoice_number", invoice.number);
                json.put("date", invoice.created.format(SHOWN_DATE));
                json.put("status", server.wallet().label(invoice.status, lang));
                json.put("status_color", color(invoice.status));
                json.put("total", currency(server) + " " + BetData.money(invoice.amount));
                rows.add(json);
            }
        }
        return page(server, form, INVOICES_PATH, rows);
    }

    /** The app's InvoiceResultListResponse; status is the raw key the screen compares. */
    private static Map<String, Object> invoice(StandInServer server, Users.User user, Form form) {
        Invoices.Invoice invoice = ownInvoice(server, user, form.get("invoice-id"));
        if (invoice == null) {
            return Reply.fail("Invoice not found.");
        }
        boolean topup = "topup".equals(invoice.type);
        JsonObject selected = server.wallet().bankByCode(invoice.bankCode);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("id", invoice.id);
        data.put("session_id", invoice.sessionId);
        data.put("invoice_number", invoice.number);
        data.put("title", invoiceTitle(server, invoice, form.get("lang")));
        data.put("sub_title", invoice.created.format(SHOWN_DATE));
        data.put("icon", invoiceIcon(server, invoice));
        data.put("currency", currency(server));
        data.put("amount", BuyRoutes.round(invoice.amount));
        data.put("topup", topup ? BuyRoutes.round(invoice.amount) : 0.0);
        data.put("grandtotal", BuyRoutes.round(invoice.amount));
        data.put("status", invoice.status);
        data.put("Bank", banksJson(server));
        data.put("SelectedBank", selected == null ? noBank() : bankJson(server, selected));
        data.put("type", invoice.type);
        data.put("flag_so", false);
        data.put("flag_lm", false);
        Map<String, Object> reply = Reply.ok();
        reply.put("data", data);
        return reply;
    }

    /** The numbers a ticket invoice pays for (none for a top-up). */
    private static Map<String, Object> invoiceDetail(StandInServer server, Users.User user, Form form) {
        Invoices.Invoice invoice = ownInvoice(server, user, form.get("invoice-id"));
        if (invoice == null) {
            return Reply.fail("Invoice not found.");
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("id", invoice.id);
        data.put("invoice_number", invoice.number);
        data.put("created", invoice.created.format(SHOWN_DATE));
        data.put("currency", currency(server));
        data.put("grandtotal", BuyRoutes.round(invoice.amount));
        data.put("Detail", BuyRoutes.detailRows(server, invoice.lines));
        Map<String, Object> reply = Reply.ok();
        reply.put("data", data);
        return reply;
    }

    /** The banks a pending invoice may be paid with. */
    private static Map<String, Object> invoiceBanks(StandInServer server, Users.User user, Form form) {
        Invoices.Invoice invoice = ownInvoice(server, user, form.get("invoice-id"));
        if (invoice == null) {
            return Reply.fail("Invoice not found.");
        }
        if (!Invoices.PENDING.equals(invoice.status)) {
            return Reply.fail("Invoice " + invoice.number + " is no longer waiting for payment.");
        }
        Map<String, Object> reply = Reply.ok();
        reply.put("data", banksJson(server));
        reply.put("invoice_number", invoice.number);
        reply.put("session_id", invoice.sessionId);
        return reply;
    }

    private static Map<String, Object> voidInvoice(StandInServer server, Users.User user, Form form) {
        Invoices.Invoice invoice = ownInvoice(server, user, form.get("invoice-id"));
        if (invoice == null) {
            return Reply.fail("Invoice not found.");
        }
        if (!server.invoices().voidInvoice(invoice.id)) {
            return Reply.fail("Invoice " + invoice.number + " can no longer be cancelled.");
        }
        return Reply.ok("Invoice " + invoice.number + " has been cancelled.");
    }

    private static Map<String, Object> deleteInvoice(StandInServer server, Users.User user, Form form) {
        Invoices.Invoice invoice = ownInvoice(server, user, form.get("invoice-id"));
        if (invoice == null) {
            return Reply.fail("Invoice not found.");
        }
        if (Invoices.PENDING.equals(invoice.status)) {
            return Reply.fail("A pending invoice cannot be deleted.");
        }
        server.wallet().deleteInvoice(invoice.id);
        return Reply.ok("Invoice " + invoice.number + " has been deleted.");
    }

    /** The user's own invoice with this id that is not deleted, or null. */
    private static Invoices.Invoice ownInvoice(StandInServer server, Users.User user, String id) {
        try {
            Invoices.Invoice invoice = server.invoices().byId(Integer.parseInt(id.trim()));
            boolean own = invoice != null && invoice.userId == user.id;
            return own && !server.wallet().isInvoiceDeleted(invoice.id) ? invoice : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String invoiceTitle(StandInServer server, Invoices.Invoice invoice, String lang) {
        JsonObject titles = server.wallet().data().object("invoice_titles").getAsJsonObject(invoice.type);
        if (titles == null) {
            return invoice.type;
        }
        return titles.has(lang) ? Data.text(titles, lang) : Data.text(titles, "en");
    }

    private static String invoiceIcon(StandInServer server, Invoices.Invoice invoice) {
        return server.url(Data.text(server.wallet().data().object("invoice_icons"), invoice.type));
    }

    // ---- shared

    private static List<Map<String, Object>> banksJson(StandInServer server) {
        List<Map<String, Object>> banks = new ArrayList<>();
        for (JsonObject bank : server.wallet().banks()) {
            banks.add(bankJson(server, bank));
        }
        return banks;
    }

    private static Map<String, Object> bankJson(StandInServer server, JsonObject bank) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", bank.get("id").getAsInt());
        json.put("code", Data.text(bank, "code"));
        json.put("name", Data.text(bank, "name"));
        json.put("logo", server.url(Data.text(bank, "logo")));
        return json;
    }

    /** SelectedBank when none was chosen: id 0. */
    private static Map<String, Object> noBank() {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", 0);
        json.put("code", "");
        json.put("name", "");
        json.put("logo", "");
        return json;
    }

    /** green: paid or received; red: void or expired; grey: still pending. */
    private static String color(String status) {
        switch (status) {
            case Wallet.PAID:
            case Wallet.SUCCESS:
                return "green";
            case Wallet.VOID:
            case Wallet.EXPIRED:
                return "red";
            default:
                return "grey";
        }
    }

    private static String currency(StandInServer server) {
        return server.tickets().bets().currency();
    }

    /** The list filter sent as PREFIXdatefrom, PREFIXdateto, PREFIXnumber, PREFIXstatus. */
    private record Filter(LocalDate from, LocalDate to, String number, String status) {
        boolean keeps(LocalDateTime created, String rowNumber, String rowStatus) {
            LocalDate day = created.toLocalDate();
            boolean inRange = (from == null || !day.isBefore(from)) && (to == null || !day.isAfter(to));
            boolean numberOk = rowNumber.toLowerCase(Locale.ROOT).contains(number.toLowerCase(Locale.ROOT));
            return inRange && numberOk && (status.isEmpty() || status.equals(rowStatus));
        }
    }

    /** Null when a date is not d-M-yyyy; a blank date leaves that end open. */
    private static Filter filter(StandInServer server, Form form, String prefix) {
        try {
            String from = form.get(prefix + "datefrom").trim();
            String to = form.get(prefix + "dateto").trim();
            return new Filter(from.isEmpty() ? null : LocalDate.parse(from, REQUEST_DATE),
                to.isEmpty() ? null : LocalDate.parse(to, REQUEST_DATE), form.get(prefix + "number").trim(),
                server.wallet().statusOf(form.get(prefix + "status")));
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /** One page of rows (page from ?page=N) with next_url, "" on the last page. */
    private static Map<String, Object> page(StandInServer server, Form form, String path, List<Map<String, Object>> rows) {
        int size = server.wallet().pageSize();
        int page = Math.max(1, integer(form.get("page")));
        int start = Math.min((page - 1) * size, rows.size());
        int end = Math.min(start + size, rows.size());
        Map<String, Object> reply = Reply.ok(rows.isEmpty() ? "Nothing found in this period." : "");
        reply.put("next_url", end < rows.size() ? server.url(path + "?page=" + (page + 1)) : "");
        reply.put("data", rows.subList(start, end));
        return reply;
    }

    private static double amount(String text) {
        try {
            return Double.parseDouble(text.trim().replace(",", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int integer(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
