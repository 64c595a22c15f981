// Stand-in for the app's backend (test side): Buying: cart, orders, addresses and payment (D).
package backend;

final class BuyRoutes {
    private BuyRoutes() {
    }

    static void register() {
    }
}
