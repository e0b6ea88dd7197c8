/*
 * Runs the system calls in a typical order and prints the active project, lock state and system
 * state after each step. The project name must be given as the first argument.
 */
import asam.d.imp.MCDSystemImp;

/**
 * Uses the system API as a diagnostic application does: selects the project named by the first
 * argument, locks the server and prepares the interface.
 */
public class SystemExample {
    public static void main(String[] args) throws Exception {
        MCDSystemImp system = new MCDSystemImp();
        system.selectProjectByName(args[0]);
        System.out.println("active project: " + system.getActiveProject().getShortName());
        system.lockServer();
        System.out.println("lock state: " + system.getLockState());
        system.unlockServer();
        System.out.println("lock state: " + system.getLockState());
        // Preparing needs the project selected above; with one selected, MCDSystemImp's tests
        // expect state 2.
        system.prepareInterface();
        System.out.println("state: " + system.getState());
        system.deselectProject();
        System.out.println("state after deselecting: " + system.getState());
    }
}
