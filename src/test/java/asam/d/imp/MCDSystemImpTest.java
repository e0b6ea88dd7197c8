/*
 * Checks MCDSystemImp against the native kernel it wraps: versions, state after each call,
 * locking, interfaces, properties, event handlers and the seed exchange. Most checks compare
 * handles read through AbstractMCDWrapper.getPtr, where 0 means the kernel handed back no object.
 */
package asam.d.imp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;

import asam.d.MCDDbProjectDescription;
import asam.d.MCDEventHandler;
import asam.d.MCDVersion;
import asam.helper.LibLoader;

import org.junit.Before;
import org.junit.Test;

public class MCDSystemImpTest {
    private MCDSystemImp system;

    /** A project description as the kernel hands it out: a wrapper around its handle. */
    static class Description extends AbstractMCDWrapper implements MCDDbProjectDescription {
        Description(long ptr) {
            this.ptr = ptr;
        }
    }

    @Before
    public void setUp() throws Exception {
        system = new MCDSystemImp();
    }

    private static long ptr(Object wrapper) {
        return ((AbstractMCDWrapper) wrapper).getPtr();
    }

    private static String version(MCDVersion version) {
        return version.getMajor() + "." + version.getMinor() + "." + version.getRevision();
    }

    @Test
    public void createsTheSystemWithItsVersions() {
        assertEquals("1.0.0", version(system.getVersion()));
        assertEquals("3.0.0", version(system.getASAMMCDVersion()));
        assertEquals(0, system.getState());
    }

    @Test
    public void loadsTheKernelFromTheConfiguredHome() throws Throwable {
        String home = System.getProperty("VW_MCD_HOME");
        // The home folder is not on java.library.path, so loadDLLs can succeed only by loading
        // from the configured home. The test passes if it throws nothing.
        assertFalse(System.getProperty("java.library.path").contains(home));
        LibLoader.loadDLLs();
    }

    @Test
    public void selectsProjectsByNameAndByDescription() throws Exception {
        long golf = ptr(system.selectProjectByName("Golf"));
        assertEquals("Golf", system.getActiveProject().getShortName());
        assertEquals(1, system.getState());

        JobClassLoader loader = JobClassLoader.Instance();
        system.deselectProject();
        // Deselecting also drops the job class loader, so the next Instance call makes a new one.
        assertNotSame(loader, JobClassLoader.Instance());
        assertEquals(0, ptr(system.getActiveProject()));
        // Neither null nor a description without a handle selects anything: both return handle 0,
        // and the state stays 0.
        assertEquals(0, ptr(system.selectProject(null)));
        assertEquals(0, ptr(system.selectProject(new MCDDbProjectDescription() {})));
        assertEquals(0, system.getState());

        assertEquals("Golf", system.selectProject(new Description(golf)).getShortName());
        assertEquals(golf, ptr(system.getActiveProject()));
        // Sim mode selects the project named by its parameter and makes it active.
        assertEquals("Sim", system.enableSimMode_NSF("Sim").getShortName());
        assertEquals("Sim", system.getActiveProject().getShortName());
    }

    @Test
    public void locksAndUnlocksTheServer() {
        system.lockServer();
        assertEquals(1, system.getLockState());
        system.unlockServer();
        assertEquals(0, system.getLockState());
    }

    @Test
    public void detectsAndPreparesInterfaces() {
        system.detectInterfaces("VCI_1,VCI_2");
        // Two comma-separated names give two interfaces.
        assertEquals(2, system.getInterfaceNumber());
        assertNotEquals(0, ptr(system.getConnectedInterfaces()));

        system.selectProjectByName("Golf");
        system.prepareInterface();
        // With a project selected, preparing the interface raises the state from 1 to 2, and
        // unpreparing lowers it again.
        assertEquals(2, system.getState());
        system.unprepareInterface();
        assertEquals(1, system.getState());
    }

    @Test
    public void keepsPropertiesUntilResetOrRemoved() throws Exception {
        long timeout = ptr(system.getSystemParameter("Timeout"));
        system.setProperty("Timeout", system.getSystemParameter("Timeout"));
        assertEquals(timeout, ptr(system.getProperty("Timeout")));
        // Setting null clears the property, as resetProperty does below.
        system.setProperty("Timeout", null);
        assertEquals(0, ptr(system.getProperty("Timeout")));

        system.setProperty("Timeout", system.getSystemParameter("Timeout"));
        system.resetProperty("Timeout");
        assertEquals(0, ptr(system.getProperty("Timeout")));

        system.setProperty("Timeout", system.getSystemParameter("Timeout"));
        system.selectProjectByName("Golf");
        system.detectInterfaces("VCI_1");
        // removeInstance clears properties, the selected project and the detected interfaces
        // together.
        system.removeInstance();
        assertEquals(0, ptr(system.getProperty("Timeout")));
        assertEquals(0, system.getState());
        assertEquals(0, system.getInterfaceNumber());
    }

    @Test
    public void setsAndReleasesEventHandlers() {
        long first = system.setEventHandler(new MCDEventHandler() {});
        long second = system.setEventHandler(new MCDEventHandler() {});
        assertNotEquals(0, first);
        // Each registration gets its own nonzero handle.
        assertNotEquals(first, second);
        system.releaseEventHandler(first);
        system.releaseEventHandler(second);
    }

    @Test
    public void refusesAuthorization() throws Exception {
        byte[] seed = MCDSystemImp.getSeedForMac_NSF();
        assertEquals(16, seed.length);
        // Sending the seed back unchanged as the MAC leaves the system unauthorized.
        MCDSystemImp.sendMac_NSF(seed);
        assertFalse(MCDSystemImp.isAuthorized_NSF());
    }
}
