// Stand-in for the app's backend (test side): Store management and the form actions (F).
package backend;

final class ManageRoutes {
    private ManageRoutes() {
    }

    static void register() {
    }
}
