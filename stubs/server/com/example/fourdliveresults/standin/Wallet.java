// Stand-in for the app's own REST server, used by the tests and the launcher only.
package com.example.fourdliveresults.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The wallet kept in memory: each user's withdrawals and saved bank accounts, the transfers between
 * users (each with the code its receiver types or scans) and the invoices users deleted. Money
 * moves on the users' balances: a withdrawal or a transfer takes its amount at once, a void gives it
 * back, a received transfer adds it to the receiver. Banks and limits come from standin-wallet.json.
 */
public final class Wallet {

    public static final String FILE = "standin-wallet.json";

    public static final String PENDING = "pending";
    public static final String PAID = "paid";
    public static final String VOID = "void";
    public static final String EXPIRED = "expired";
    public static final String SUCCESS = "success";

    /** One saved bank account of a user. */
    public static final class AccountBank {
        public int id;
        public int bankOptionId;
        public String accountName = "";
        public String accountNumber = "";
    }

    /** One withdrawal. Fields are open for route files. */
    public static final class Withdrawal {
        public int id;
        /** e.g. "WD000001". */
        public String number = "";
        public int userId;
        public int bankOptionId;
        public String accountName = "";
        public String accountNumber = "";
        public double amount;
        /** PENDING, PAID, VOID or EXPIRED. */
        public String status = PENDING;
        public String ipAddress = "";
        public LocalDateTime created = LocalDateTime.now();
        public boolean deleted;
    }

    /** One transfer from a sender to the user of a phone number. Fields are open for route files. */
    public static final class Transfer {
        public int id;
        /** e.g. "TR000001". */
        public String number = "";
        /** What the receiver types, scans or opens as ?mlsid=. */
        public String code = "";
        public int senderId;
        /** 0 until received. */
        public int receiverId;
        public String phone = "";
        public double amount;
        public String remark = "";
        /** PENDING, SUCCESS, VOID or EXPIRED. */
        public String status = PENDING;
        public String ipAddress = "";
        public LocalDateTime created = LocalDateTime.now();
        /** The users who deleted it from their own list. */
        public Set<Integer> deletedBy = new HashSet<>();
    }

    private final Data data;
    private final Users users;
    private final List<Withdrawal> withdrawals = new ArrayList<>();
    private final List<Transfer> transfers = new ArrayList<>();
    private final Map<Integer, List<AccountBank>> accounts = new HashMap<>();
    private final Set<Integer> deletedInvoices = new HashSet<>();
    private int lastWithdrawal;
    private int lastTransfer;
    private int lastAccount;

    public Wallet(Data data, Users users) {
        this.data = data;
        this.users = users;
        for (Map.Entry<String, JsonElement> entry : data.object("account_banks").entrySet()) {
            Users.User user = users.byUsername(entry.getKey());
            for (JsonElement seed : user == null ? List.<JsonElement>of() : entry.getValue().getAsJsonArray()) {
                JsonObject json = seed.getAsJsonObject();
                saveAccount(user.id, json.get("bank_option_id").getAsInt(), Data.text(json, "account_name"),
                    Data.text(json, "account_number"));
            }
        }
    }

    public Data data() {
        return data;
    }

    public int pageSize() {
        return Math.max(1, data.integer("page_size", 10));
    }

    public double minDeposit() {
        return data.root().has("min_deposit") ? data.root().get("min_deposit").getAsDouble() : 0;
    }

    public double minWithdraw() {
        return data.integer("min_withdraw", 100);
    }

    public double minTransfer() {
        return data.integer("min_transfer", 5);
    }

    /** The banks, each {id, code, name, logo} with the logo path relative to the server. */
    public List<JsonObject> banks() {
        List<JsonObject> banks = new ArrayList<>();
        for (JsonElement bank : data.array("banks")) {
            banks.add(bank.getAsJsonObject());
        }
        return banks;
    }

    /** The bank with this code (any case), or null. */
    public JsonObject bankByCode(String code) {
        for (JsonObject bank : banks()) {
            if (Data.text(bank, "code").equalsIgnoreCase(code.trim()) && !code.isBlank()) {
                return bank;
            }
        }
        return null;
    }

    public JsonObject bankById(int id) {
        for (JsonObject bank : banks()) {
            if (bank.get("id").getAsInt() == id) {
                return bank;
            }
        }
        return null;
    }

    /** A status key's label in "en" or "zh" (the key itself when unknown). */
    public String label(String status, String lang) {
        return Data.label(data.object("status_labels"), status, lang);
    }

    /** The status key of a label in any language or of a key; "" for "" (any status). */
    public String statusOf(String label) {
        return Data.statusOf(data.object("status_labels"), label);
    }

    /** The user's saved bank accounts. */
    public synchronized List<AccountBank> accountsOf(int userId) {
        return new ArrayList<>(accounts.getOrDefault(userId, List.of()));
    }

    /** Keeps the account of this bank for the user, replacing the one saved before. */
    public synchronized AccountBank saveAccount(int userId, int bankOptionId, String name, String number) {
        List<AccountBank> own = accounts.computeIfAbsent(userId, id -> new ArrayList<>());
        own.removeIf(account -> account.bankOptionId == bankOptionId);
        AccountBank account = new AccountBank();
        account.id = ++lastAccount;
        account.bankOptionId = bankOptionId;
        account.accountName = name;
        account.accountNumber = number;
        own.add(account);
        return account;
    }

    /** Takes the amount from the balance and stores a pending withdrawal; null when it does not cover it. */
    public synchronized Withdrawal withdraw(Users.User user, Withdrawal withdrawal) {
        if (withdrawal.amount > user.balance) {
            return null;
        }
        user.balance -= withdrawal.amount;
        withdrawal.id = ++lastWithdrawal;
        withdrawal.number = String.format("WD%06d", withdrawal.id);
        withdrawal.userId = user.id;
        withdrawals.add(withdrawal);
        return withdrawal;
    }

    /** The user's withdrawals that are not deleted, newest first. */
    public synchronized List<Withdrawal> withdrawalsOf(int userId) {
        List<Withdrawal> own = new ArrayList<>();
        for (Withdrawal withdrawal : withdrawals) {
            if (withdrawal.userId == userId && !withdrawal.deleted) {
                own.add(0, withdrawal);
            }
        }
        return own;
    }

    /** The user's own withdrawal with this id (not deleted), or null. */
    public synchronized Withdrawal withdrawal(int userId, String id) {
        for (Withdrawal withdrawal : withdrawalsOf(userId)) {
            if (String.valueOf(withdrawal.id).equals(id.trim())) {
                return withdrawal;
            }
        }
        return null;
    }

    /** Seconds left to cancel a pending withdrawal; 0 once the window has passed. */
    public long voidSecondsLeft(Withdrawal withdrawal) {
        if (!PENDING.equals(withdrawal.status)) {
            return 0;
        }
        long passed = Duration.between(withdrawal.created, LocalDateTime.now()).getSeconds();
        return Math.max(0, data.integer("withdraw_void_seconds", 300) - passed);
    }

    /** Cancels a pending withdrawal inside its window and gives the amount back. */
    public synchronized boolean voidWithdrawal(Withdrawal withdrawal) {
        if (voidSecondsLeft(withdrawal) <= 0) {
            return false;
        }
        withdrawal.status = VOID;
        Users.User owner = users.byId(withdrawal.userId);
        if (owner != null) {
            owner.balance += withdrawal.amount;
        }
        return true;
    }

    /** Takes the amount from the sender and stores a pending transfer with a new code; null when it does not cover it. */
    public synchronized Transfer send(Users.User sender, Transfer transfer) {
        if (transfer.amount > sender.balance) {
            return null;
        }
        sender.balance -= transfer.amount;
        transfer.id = ++lastTransfer;
        transfer.number = String.format("TR%06d", transfer.id);
        transfer.code = "T" + Tickets.randomHex(4).toUpperCase();
        transfer.senderId = sender.id;
        transfers.add(transfer);
        return transfer;
    }

    /** The transfer with this code (any case), or null. */
    public synchronized Transfer transferByCode(String code) {
        for (Transfer transfer : transfers) {
            if (transfer.code.equalsIgnoreCase(code.trim())) {
                return expire(transfer);
            }
        }
        return null;
    }

    /** The user's sent and received transfers that the user has not deleted, newest first. */
    public synchronized List<Transfer> transfersOf(int userId) {
        List<Transfer> own = new ArrayList<>();
        for (Transfer transfer : transfers) {
            boolean party = transfer.senderId == userId || transfer.receiverId == userId;
            if (party && !transfer.deletedBy.contains(userId)) {
                own.add(0, expire(transfer));
            }
        }
        return own;
    }

    /** The user's own transfer with this id, or null. */
    public synchronized Transfer transfer(int userId, String id) {
        for (Transfer transfer : transfersOf(userId)) {
            if (String.valueOf(transfer.id).equals(id.trim())) {
                return transfer;
            }
        }
        return null;
    }

    public LocalDateTime expiresAt(Transfer transfer) {
        return transfer.created.plusHours(data.integer("transfer_expire_hours", 24));
    }

    /** Credits the receiver of a pending transfer. */
    public synchronized boolean receive(Transfer transfer, Users.User receiver) {
        if (!PENDING.equals(expire(transfer).status)) {
            return false;
        }
        transfer.status = SUCCESS;
        transfer.receiverId = receiver.id;
        receiver.balance += transfer.amount;
        return true;
    }

    /** Cancels a pending transfer and gives the amount back to its sender. */
    public synchronized boolean voidTransfer(Transfer transfer) {
        if (!PENDING.equals(expire(transfer).status)) {
            return false;
        }
        transfer.status = VOID;
        refund(transfer);
        return true;
    }

    public synchronized boolean isInvoiceDeleted(int invoiceId) {
        return deletedInvoices.contains(invoiceId);
    }

    public synchronized void deleteInvoice(int invoiceId) {
        deletedInvoices.add(invoiceId);
    }

    /** A pending transfer past its time expires and goes back to its sender. */
    private Transfer expire(Transfer transfer) {
        if (PENDING.equals(transfer.status) && LocalDateTime.now().isAfter(expiresAt(transfer))) {
            transfer.status = EXPIRED;
            refund(transfer);
        }
        return transfer;
    }

    private void refund(Transfer transfer) {
        Users.User sender = users.byId(transfer.senderId);
        if (sender != null) {
            sender.balance += transfer.amount;
        }
    }
}
