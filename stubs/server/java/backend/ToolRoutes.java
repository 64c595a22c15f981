// Stand-in for the app's backend (test side): Photos, sharing, QR codes and the remaining tools (I).
package backend;

final class ToolRoutes {
    private ToolRoutes() {
    }

    static void register() {
    }
}
