// Stand-in for the app's own REST server, used by the tests and the launcher only.
package com.example.fourdliveresults.standin;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * The invoices of the billing stand-in: a ticket cart sent to /bets/ticket_payment.json or a
 * top-up. An invoice stays "pending" until a test calls markInvoicePaid(id); nothing in the server
 * pays one by itself.
 */
public final class Invoices {

    public static final String PENDING = "pending";
    public static final String PAID = "paid";
    public static final String VOID = "void";

    /** One invoice. Fields are open for route files. */
    public static final class Invoice {
        public int id;
        /** e.g. "INV000001". */
        public String number = "";
        public int userId;
        /** "ticket" or "topup". */
        public String type = "ticket";
        public double amount;
        /** PENDING, PAID or VOID. */
        public String status = PENDING;
        /** The cart's session id for a ticket invoice, "" for a top-up. */
        public String sessionId = "";
        public LocalDateTime created = LocalDateTime.now();
        /** The cart lines a ticket invoice pays for (empty for a top-up). */
        public List<Tickets.Line> lines = new ArrayList<>();
        public String note = "";
        public String bankCode = "";
        public String ipAddress = "";
        /** The ticket made when a ticket invoice was paid, else 0. */
        public int historyId;
    }

    private final Users users;
    private final Tickets tickets;
    private final List<Invoice> invoices = new ArrayList<>();
    private int lastId;

    public Invoices(Users users, Tickets tickets) {
        this.users = users;
        this.tickets = tickets;
    }

    /** Stores a new pending invoice and gives it its id and number. */
    public synchronized Invoice add(Invoice invoice) {
        invoice.id = ++lastId;
        invoice.number = String.format("INV%06d", invoice.id);
        invoices.add(invoice);
        return invoice;
    }

    public synchronized Invoice byId(int id) {
        for (Invoice invoice : invoices) {
            if (invoice.id == id) {
                return invoice;
            }
        }
        return null;
    }

    /** The pending invoice of a cart session, or null. */
    public synchronized Invoice pendingFor(String sessionId) {
        for (Invoice invoice : invoices) {
            if (PENDING.equals(invoice.status) && invoice.sessionId.equals(sessionId) && !sessionId.isEmpty()) {
                return invoice;
            }
        }
        return null;
    }

    /** The user's invoices, newest first. */
    public synchronized List<Invoice> forUser(int userId) {
        List<Invoice> own = new ArrayList<>();
        for (Invoice invoice : invoices) {
            if (invoice.userId == userId) {
                own.add(0, invoice);
            }
        }
        return own;
    }

    /**
     * The payment provider's "paid" (for tests): a ticket invoice becomes a ticket in the user's
     * history, a top-up adds its amount to the balance. False unless the invoice was pending.
     */
    public synchronized boolean markInvoicePaid(int id) {
        Invoice invoice = byId(id);
        if (invoice == null || !PENDING.equals(invoice.status)) {
            return false;
        }
        invoice.status = PAID;
        if ("topup".equals(invoice.type)) {
            Users.User user = users.byId(invoice.userId);
            if (user != null) {
                user.balance += invoice.amount;
            }
        } else {
            // An invoice raised to the minimum deposit tops the balance up with the rest.
            Users.User user = users.byId(invoice.userId);
            if (user != null) {
                user.balance += invoice.amount - Tickets.total(invoice.lines);
            }
            invoice.historyId = tickets.place(invoice.userId, invoice.lines, invoice.sessionId, invoice.note,
                LocalDateTime.now()).id;
            setCartState(invoice, Tickets.SUBMITTED);
        }
        return true;
    }

    /** Cancels a pending invoice; false when it was not pending. */
    public synchronized boolean voidInvoice(int id) {
        Invoice invoice = byId(id);
        if (invoice == null || !PENDING.equals(invoice.status)) {
            return false;
        }
        invoice.status = VOID;
        setCartState(invoice, Tickets.VOID);
        return true;
    }

    private void setCartState(Invoice invoice, String state) {
        Tickets.Cart cart = tickets.cart(invoice.sessionId);
        if (cart != null) {
            cart.state = state;
        }
    }
}
