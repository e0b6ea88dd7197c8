/*
 * Wraps a native diagnostic system object behind the MCDSystem and MCDSystem_NSF interfaces,
 * keeping its handle in the inherited ptr field and passing that handle to a static native
 * function on every instance call. Calls that produce objects wrap the returned handle in a new
 * Imp wrapper, while int, long, boolean and String results are handed back unchanged. The
 * no-argument constructor loads the native libraries, creates the native object from a
 * configuration path read from system properties, and logs its version, and finalize releases the
 * handle. Object arguments are turned into handles by calling their getPtr method reflectively.
 * Three static methods load the libraries themselves and work without any instance.
 */
package asam.d.imp;

import asam.d.MCDDatatypeAsciiStrings;
import asam.d.MCDDbProjectConfiguration;
import asam.d.MCDDbProjectDescription;
import asam.d.MCDDbProjectDescriptions;
import asam.d.MCDEnumValue;
import asam.d.MCDEventHandler;
import asam.d.MCDException;
import asam.d.MCDInterfaces;
import asam.d.MCDProject;
import asam.d.MCDSystem;
import asam.d.MCDValue;
import asam.d.MCDVersion;
import asam.d.ext.volkswagen.MCDSystem_NSF;
import asam.helper.LibLoader;

import de.dsa.log4j.LogHelper;

import org.apache.log4j.Level;

/**
 * Class to expose a Java Interface to the underlying DLL
 *
 * Implementation of: MCDSystem class - JAVA Implementation Version
 */
public class MCDSystemImp extends
                           AbstractMCDWrapper
                           implements MCDSystem,
                          MCDSystem_NSF                                      {
    //----------------------------------------------------------------
    // Native function declarations
    //================================================================
    // Finalize JAVA object  (call only from Java GC management)
    private static final native void asamMCDSystemImpFinalize(long ptr);
    // Instantiate new native object, called in Constructor of this Class
    private static final native long asamMCDSystemImpNew(String configFile);

    /**
     * Each instance-level native function takes the system handle as its first argument; a
     * returned long is either the handle of a newly created native object or a value the wrapper
     * method passes on or drops.
     */
    private static final native long asamMCDSystemImpDeselectProject(long ptr);
    private static final native long asamMCDSystemImpGetActiveProject(long ptr);
    private static final native long asamMCDSystemImpGetASAMMCDVersion(long ptr);
    private static final native long asamMCDSystemImpGetDbProjectConfiguration(long ptr);
    private static final native long asamMCDSystemImpGetDbProjectDescriptions(long ptr);
    private static final native long asamMCDSystemImpGetInterfaceNumber(long ptr);
    /**
     * These three return plain int codes that the Java methods pass through without interpreting
     * them.
     */
    private static final native int  asamMCDSystemImpGetLockState(long ptr);
    private static final native int  asamMCDSystemImpGetServerType(long ptr);
    private static final native int  asamMCDSystemImpGetState(long ptr);
    private static final native long asamMCDSystemImpGetSystemParameter(long ptr,String name);
    private static final native long asamMCDSystemImpGetVersion(long ptr);
    private static final native boolean  asamMCDSystemImpIsUnsupportedComParametersAccepted(long ptr);
    private static final native long asamMCDSystemImpLockServer(long ptr);
    private static final native long asamMCDSystemImpPrepareInterface(long ptr);
    private static final native long asamMCDSystemImpReleaseEventHandler(long ptr,long handle);
    private static final native long asamMCDSystemImpSelectProject(long ptr,long mcdDbProjectDescription);
    private static final native long asamMCDSystemImpSelectProjectByName(long ptr,String projectName);
    private static final native long asamMCDSystemImpSetEventHandler(long ptr,MCDEventHandler mcdEventHandler);
    private static final native long asamMCDSystemImpUnlockServer(long ptr);
    private static final native long asamMCDSystemImpUnprepareInterface(long ptr);
    private static final native long asamMCDSystemImpUnsupportedComParametersAccepted(long ptr,boolean accepted);


    /**
     * Naming and property access; property values cross into native code as handles, never as Java
     * objects.
     */
    private static final native int asamMCDSystemImpGetObjectType(long ptr);
    private static final native java.lang.String asamMCDSystemImpGetDescription(long ptr);
    private static final native java.lang.String asamMCDSystemImpGetLongName(long ptr);
    private static final native java.lang.String asamMCDSystemImpGetShortName(long ptr);
    private static final native void asamMCDSystemImpRemoveInstance(long ptr);
    private static final native long asamMCDSystemImpGetEnumValue(long ptr);
    private static final native long asamMCDSystemImpGetPropertyNames(long ptr);
    private static final native long asamMCDSystemImpGetProperty(long ptr,String name);
    private static final native void asamMCDSystemImpSetProperty(long ptr,String name,long valuePtr);
    private static final native void asamMCDSystemImpResetProperty(long ptr,String name);

    /**
     * Interface detection and access-layer preparation; all five take the system handle.
     */
    private static final native void asamMCDSystemImpDetectInterfaces(long ptr, String parameter);
    private static final native long asamMCDSystemImpGetConnectedInterfaces(long ptr);
    private static final native long asamMCDSystemImpGetCurrentInterfaces(long ptr);
    private static final native void asamMCDSystemImpPrepareVciAccessLayer(long ptr);
    private static final native void asamMCDSystemImpUnprepareVciAccessLayer(long ptr);

    /**
     * Of the NSF functions, the seed, MAC and authorization calls take no handle, so they can run
     * before any system object exists.
     */
    private static final native long asamMCDSystemImpGetPduApiNamesNSF(long ptr);
    private static final native byte[] asamMCDSystemImpGetSeedForMacNSF();
    private static final native long asamMCDSystemImpSendMacNSF(byte[] mac);
    private static final native boolean asamMCDSystemImpIsAuthorized();
    private static final native void asamMCDSystemImpTriggerVCLEvent(long ptr);
    private static final native long asamMCDSystemImpEnableSimModeNSF(long ptr,String simParameter);

    //----------------------------------------------------------------
    // Flags and constants
    //================================================================
    private static final String VW_MCD_HOME = "VW_MCD_HOME";
    /**
     * VW_MCD_CONFIG is read before PRODIS_MCD_CONFIG, and VW_MCD_HOME before PRODIS_MCD_HOME; the
     * PRODIS names are only consulted when the VW names are unset.
     */
    private static final String VW_MCD_CONFIG  = "VW_MCD_CONFIG";
    private static final String PRODIS_MCD_HOME = "PRODIS_MCD_HOME";
    private static final String PRODIS_MCD_CONFIG = "PRODIS_MCD_CONFIG";

    public static long MAX_WRAPPERS = 4000;

    //----------------------------------------------------------------
    // Java Public interface - Constructor / Cleanup
    //================================================================
    public MCDSystemImp() throws Exception {
        // With a nonzero ptr already in place, the constructor only logs an error and returns,
        // creating no native object and loading no libraries.
        if(0 != ptr) {
            if (LogHelper.getInstance().isErrorEnabled()) {
                LogHelper.getInstance().getLogger().error("'new MCDSystemImp()' denied, one MCDSystem object already exists!");
            }
            return;
        }

        // Both values are JVM system properties, not environment variables, so they must be set
        // with -D or System.setProperty before construction.
        String config = System.getProperty(VW_MCD_CONFIG);
        if(null == config)
            config= System.getProperty(PRODIS_MCD_CONFIG);
        String home = System.getProperty(VW_MCD_HOME);
        if(null == home)
            home= System.getProperty(PRODIS_MCD_HOME);

        //Check if MCD libs are loaded
        try {
            //Load if not loaded
            LibLoader.loadDLLs();
        } catch (Throwable e) {
            // Any Throwable from loading, including link errors, is printed to the console and
            // replaced by a checked Exception with a fixed message, so callers see a single
            // failure type.
            System.out.println(e.getMessage());
            e.printStackTrace();
            throw new Exception("Loading MCD libraries failed.");
        }
        String path = null;

        // The config path wins over the home path; for example, with VW_MCD_CONFIG unset,
        // PRODIS_MCD_CONFIG set to a and VW_MCD_HOME set to b, path becomes a, and with nothing
        // set, null reaches the native constructor.
        if (config != null)
            path = config;
        else if (home != null)
            path = home;
        // Call to native code to create handle to C++ object
        ptr = asamMCDSystemImpNew(path);
        // The assert runs only with assertions enabled; otherwise a zero handle would be stored
        // unchecked.
        assert(0 != ptr);

        // getVersion uses the handle, so it must follow the assignment to ptr.
        MCDVersion version = getVersion();

        //Remember current log level
        Level level = LogHelper.getInstance().getLogger().getLevel();
        // The saved level may be null when the logger inherits its level; restoring null with
        // setLevel brings inheritance back, so the temporary INFO setting leaves no trace.
        System.out.println("got loglevel " + level);

        //Log always on INFO level
        LogHelper.getInstance().getLogger().setLevel(Level.INFO);
        System.out.println("set loglevel " + Level.INFO);

        //Log Version Information
        LogHelper.getInstance().getLogger().info("VW.MCD Version = " + version.getMajor() + "." + version.getMinor() + "." + version.getRevision());

        // Reset loglevel to value before
        LogHelper.getInstance().getLogger().setLevel(level);
        System.out.println("reset loglevel " + level);

    }

    /**
     * Adopts an existing native handle without loading libraries or logging, unlike the
     * no-argument constructor.
     */
    public MCDSystemImp(long ptr) {
        assert(0 != ptr);
        this.ptr = ptr;
    }

    /**
     * Releases the native object when the wrapper is collected, then zeroes ptr before the
     * superclass finalizer runs.
     */
    protected void finalize() throws Throwable {
        // Release the native resources
        asamMCDSystemImpFinalize(ptr);
        ptr = 0;
        super.finalize();
    }

    //----------------------------------------------------------------
    // Java Public interface
    //================================================================

    @Override
    public void deselectProject() {
        // After the native deselect, both job class loader singletons are released and System.gc
        // is requested twice; System.gc only requests a collection and gives no guarantee.
        asamMCDSystemImpDeselectProject(ptr);
        JobClassLoader.ReleaseInstance();
        EncJobClassLoader.ReleaseInstance();
        System.gc();
        System.gc();

    }

    @Override
    public MCDProject getActiveProject() {
        // Each call builds a fresh wrapper around the returned handle, so two calls yield distinct
        // Java objects even for the same native project.
        long ret = asamMCDSystemImpGetActiveProject(ptr);
        assert(0 != ret);
        return new MCDProjectImp(ret);
    }

    @Override
    public MCDVersion getASAMMCDVersion() {
        long ret = asamMCDSystemImpGetASAMMCDVersion(ptr);
        assert(0 != ret);
        return new MCDVersionImp(ret);
    }

    @Override
    public MCDDbProjectConfiguration getDbProjectConfiguration() {
        long ret = asamMCDSystemImpGetDbProjectConfiguration(ptr);
        assert(0 != ret);
        return new MCDDbProjectConfigurationImp(ret);
    }

    @Override
    public MCDDbProjectDescriptions getDbProjectDescriptions() {
        long ret = asamMCDSystemImpGetDbProjectDescriptions(ptr);
        assert(0 != ret);
        return new MCDDbProjectDescriptionsImp(ret);

    }

    @Override
    public long getInterfaceNumber() {
        // The count is returned as the raw long from native code, not wrapped like the object
        // results.
        long ret = asamMCDSystemImpGetInterfaceNumber(ptr);
        return ret;
    }

    @Override
    public int getLockState() {
        // Lock, server type and state values below are native int codes returned unchanged.
        int ret = asamMCDSystemImpGetLockState(ptr);
        return ret;
    }

    @Override
    public int getServerType() {
        int ret = asamMCDSystemImpGetServerType(ptr);
        return ret;
    }

    @Override
    public int getState() {
        int ret = asamMCDSystemImpGetState(ptr);
        return ret;
    }

    @Override
    public MCDValue getSystemParameter(String name) {
        // The name goes to native code as given; the result is wrapped as a generic MCDValue.
        long ret = asamMCDSystemImpGetSystemParameter(ptr, name);
        assert(0 != ret);
        return new MCDValueImp(ret);

    }

    @Override
    public MCDVersion getVersion() {
        // Also called by the constructor to log the major, minor and revision numbers.
        long ret = asamMCDSystemImpGetVersion(ptr);
        assert(0 != ret);
        return new MCDVersionImp(ret);

    }

    @Override
    public boolean isUnsupportedComParametersAccepted() {
        boolean ret = asamMCDSystemImpIsUnsupportedComParametersAccepted(ptr);
        return ret;
    }

    @Override
    public void lockServer() {
        // The long returned by the native lock call is dropped; the same holds for prepare,
        // unlock, unprepare and the accepted-setting calls.
        asamMCDSystemImpLockServer(ptr);

    }

    @Override
    public void prepareInterface() {
        asamMCDSystemImpPrepareInterface(ptr);
    }

    @Override
    public void releaseEventHandler(long handle) {
        // The handle is the value previously returned by setEventHandler.
        asamMCDSystemImpReleaseEventHandler(ptr,handle);

    }

    @Override
    public MCDProject selectProject(MCDDbProjectDescription mcdDbProjectDescription) {
        long descriptionPtr = 0;
        try{
            if(null != mcdDbProjectDescription){
                // getPtr is looked up on the runtime class and invoked with no arguments; a null
                // description, a missing method or a non-Long result leaves descriptionPtr at 0,
                // and that 0 is what native code receives.
                descriptionPtr = ((Long)mcdDbProjectDescription.getClass().getMethod("getPtr", new Class[]{}).invoke(mcdDbProjectDescription, new Object[]{})).longValue();
            }
        }catch(Exception e){
        }
        long ret = asamMCDSystemImpSelectProject(ptr, descriptionPtr);
        assert(0 != ret);
        return new MCDProjectImp(ret);


    }

    @Override
    public MCDProject selectProjectByName(String projectName) {
        // Selects by name rather than by description handle, so no reflection is needed.
        long ret = asamMCDSystemImpSelectProjectByName(ptr, projectName);
        assert(0 != ret);
        return new MCDProjectImp(ret);
    }

    @Override
    public long setEventHandler(MCDEventHandler mcdEventHandler) {
        // The returned long identifies the registration and is what releaseEventHandler expects
        // later.
        long ret = asamMCDSystemImpSetEventHandler(ptr, mcdEventHandler);
        return ret;
    }

    @Override
    public void unlockServer() {
        asamMCDSystemImpUnlockServer(ptr);
    }

    @Override
    public void unprepareInterface() {
        asamMCDSystemImpUnprepareInterface(ptr);

    }

    @Override
    public void unsupportedComParametersAccepted(boolean accepted) {
        asamMCDSystemImpUnsupportedComParametersAccepted(ptr, accepted);
    }

    @Override
    public int getObjectType() {
        int ret = asamMCDSystemImpGetObjectType(ptr);
        return ret;
    }

    @Override
    public String getDescription() {
        String ret = asamMCDSystemImpGetDescription(ptr);
        return ret;
    }

    @Override
    public String getLongName() {
        String ret = asamMCDSystemImpGetLongName(ptr);
        return ret;
    }

    @Override
    public String getShortName() {
        String ret = asamMCDSystemImpGetShortName(ptr);
        return ret;
    }

    @Override
    public void removeInstance() throws MCDException {
        // Garbage collection is requested both before and after the native removal.
        System.gc();
        asamMCDSystemImpRemoveInstance(ptr);
        System.gc();
    }

    @Override
    public MCDEnumValue getEnumValue() {
        long ret = asamMCDSystemImpGetEnumValue(ptr);
        assert(0 != ret);
        return new MCDEnumValueImp(ret);
    }

    @Override
    public MCDDatatypeAsciiStrings getPropertyNames() {
        long ret = asamMCDSystemImpGetPropertyNames(ptr);
        assert(0 != ret);
        return new MCDDatatypeAsciiStringsImp(ret);

    }

    @Override
    public MCDValue getProperty(String name) {
        long ret = asamMCDSystemImpGetProperty(ptr,name);
        assert(0 != ret);
        return new MCDValueImp(ret);
    }

    @Override
    public void setProperty(String name, MCDValue value) {
        // Same reflective handle lookup as selectProject: a null value or any failure inside the
        // try sends 0 as the value handle.
        long valuePtr = 0;
        try{
            if(null != value){
                valuePtr = ((Long)value.getClass().getMethod("getPtr", new Class[]{}).invoke(value, new Object[]{})).longValue();
            }
        }catch(Exception e){

        }
        asamMCDSystemImpSetProperty(ptr, name, valuePtr);

    }

    @Override
    public void resetProperty(String name) {
        // Only the name is passed; no value handle is involved in a reset.
        asamMCDSystemImpResetProperty(ptr, name);

    }

    @Override
    public void detectInterfaces(String parameter) {
        // The parameter string is forwarded untouched; results are read afterwards through
        // getConnectedInterfaces or getCurrentInterfaces.
        asamMCDSystemImpDetectInterfaces(ptr, parameter);

    }

    @Override
    public MCDInterfaces getConnectedInterfaces() {
        long ret = asamMCDSystemImpGetConnectedInterfaces(ptr);
        assert(0 != ret);
        return new MCDInterfacesImp(ret);
    }

    @Override
    public MCDInterfaces getCurrentInterfaces() {
        long ret = asamMCDSystemImpGetCurrentInterfaces(ptr);
        assert(0 != ret);
        return new MCDInterfacesImp(ret);
    }

    @Override
    public void prepareVciAccessLayer() {
        asamMCDSystemImpPrepareVciAccessLayer(ptr);

    }

    @Override
    public void unprepareVciAccessLayer() {
        asamMCDSystemImpUnprepareVciAccessLayer(ptr);

    }

    @Override
    public MCDDatatypeAsciiStrings getPduApiNames_NSF() {
        // The names come back as a native string list wrapped like getPropertyNames.
        long ret = asamMCDSystemImpGetPduApiNamesNSF(ptr);
        assert(0 != ret);
        return new MCDDatatypeAsciiStringsImp(ret);
    }

    @Override
    public void triggerVCLEvent() {
        // Fires the native event with no result returned to Java.
        asamMCDSystemImpTriggerVCLEvent(ptr);
    }

    @Override
    public MCDProject enableSimMode_NSF(String simParameter) {
        // Like selectProject, simulation mode yields a project handle that is wrapped as a new
        // MCDProjectImp.
        long ret = asamMCDSystemImpEnableSimModeNSF(ptr, simParameter);
        assert(0 != ret);
        return new MCDProjectImp(ret);
    }

    /**
     * Static, so it loads the libraries itself instead of relying on the constructor having run;
     * the seed comes back as a Java byte array, not a handle.
     */
    public static byte[] getSeedForMac_NSF() throws Exception {
        //Check if MCD libs are loaded
        try {
            //Load if not loaded
            LibLoader.loadDLLs();
        } catch (Throwable e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
            throw new Exception("Loading MCD libraries failed.");
        }
        byte[] ret = asamMCDSystemImpGetSeedForMacNSF();
        return ret;
    }

    public static void sendMac_NSF(byte[] mac) throws Exception {
        //Check if MCD libs are loaded
        try {
            //Load if not loaded
            LibLoader.loadDLLs();
        } catch (Throwable e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
            throw new Exception("Loading MCD libraries failed.");
        }
        // The long returned by the native call is dropped, so this method reports nothing beyond a
        // library-loading failure.
        asamMCDSystemImpSendMacNSF(mac);
    }

    public static boolean isAuthorized_NSF() throws Exception {
        //Check if MCD libs are loaded
        try {
            //Load if not loaded
            LibLoader.loadDLLs();
        } catch (Throwable e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
            throw new Exception("Loading MCD libraries failed.");
        }
        // The authorization flag is read from native code with no system handle, like the seed and
        // MAC calls.
        boolean ret = asamMCDSystemImpIsAuthorized();
        return ret;
    }
}
