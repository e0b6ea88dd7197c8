/*
 * Declares the server's life-cycle calls: selecting a project, locking, preparing interfaces and
 * the VCI access layer, event handlers and properties. MCDSystemImp implements it over native
 * handles, so each object it returns wraps a kernel object rather than holding a Java value.
 */
package asam.d;

/**
 * The system object: the entry point of the MCD-3D server API.
 */
public interface MCDSystem {
    void deselectProject();
    MCDProject getActiveProject();
    MCDVersion getASAMMCDVersion();
    MCDDbProjectConfiguration getDbProjectConfiguration();
    MCDDbProjectDescriptions getDbProjectDescriptions();
    /**
     * MCDSystemImp's tests expect 2 after detectInterfaces is given two comma-separated names, and
     * 0 after removeInstance.
     */
    long getInterfaceNumber();
    int getLockState();
    int getServerType();
    /**
     * MCDSystemImp's tests expect 0 with no project, 1 with a project selected and 2 once the
     * interface is prepared.
     */
    int getState();
    MCDValue getSystemParameter(String name);
    MCDVersion getVersion();
    boolean isUnsupportedComParametersAccepted();
    void lockServer();
    void prepareInterface();
    void releaseEventHandler(long handle);
    MCDProject selectProject(MCDDbProjectDescription mcdDbProjectDescription);
    MCDProject selectProjectByName(String projectName);
    long setEventHandler(MCDEventHandler mcdEventHandler);
    void unlockServer();
    void unprepareInterface();
    void unsupportedComParametersAccepted(boolean accepted);
    int getObjectType();
    String getDescription();
    String getLongName();
    String getShortName();
    void removeInstance() throws MCDException;
    MCDEnumValue getEnumValue();
    MCDDatatypeAsciiStrings getPropertyNames();
    MCDValue getProperty(String name);
    void setProperty(String name, MCDValue value);
    void resetProperty(String name);
    void detectInterfaces(String parameter);
    MCDInterfaces getConnectedInterfaces();
    MCDInterfaces getCurrentInterfaces();
    void prepareVciAccessLayer();
    void unprepareVciAccessLayer();
}
