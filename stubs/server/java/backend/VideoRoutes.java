// Stand-in for the app's backend (test side): Videos (H).
package backend;

final class VideoRoutes {
    private VideoRoutes() {
    }

    static void register() {
    }
}
