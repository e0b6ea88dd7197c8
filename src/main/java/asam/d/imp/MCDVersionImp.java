/*
 * Keeps a version's kernel handle and reads the major, minor and revision parts from the kernel on
 * every call, caching nothing. The nonzero check is an assertion, so it runs only when assertions
 * are enabled.
 */
package asam.d.imp;

import asam.d.MCDVersion;

/**
 * Wraps a native MCDVersion object of the kernel.
 */
public class MCDVersionImp extends AbstractMCDWrapper implements MCDVersion {
    private static final native int asamMCDVersionImpGetMajor(long ptr);
    private static final native int asamMCDVersionImpGetMinor(long ptr);
    private static final native int asamMCDVersionImpGetRevision(long ptr);

    public MCDVersionImp(long ptr) {
        assert(0 != ptr);
        this.ptr = ptr;
    }

    @Override
    public int getMajor() {
        return asamMCDVersionImpGetMajor(ptr);
    }

    @Override
    public int getMinor() {
        return asamMCDVersionImpGetMinor(ptr);
    }

    @Override
    public int getRevision() {
        return asamMCDVersionImpGetRevision(ptr);
    }
}
