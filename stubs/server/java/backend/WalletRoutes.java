// Stand-in for the app's backend (test side): The wallet (E).
package backend;

final class WalletRoutes {
    private WalletRoutes() {
    }

    static void register() {
    }
}
