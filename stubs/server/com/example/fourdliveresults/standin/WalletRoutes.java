// Stand-in for the app's own REST server, used by the tests and the launcher only.
package com.example.fourdliveresults.standin;

final class WalletRoutes {

    private WalletRoutes() {
    }

    static void register(StandInServer server) {
    }
}
