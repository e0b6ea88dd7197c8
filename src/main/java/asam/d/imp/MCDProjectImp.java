/*
 * Keeps a project's kernel handle and asks the kernel for the short name on every call, so Java
 * caches no name.
 */
package asam.d.imp;

import asam.d.MCDProject;

/**
 * Wraps a native MCDProject object of the kernel.
 */
public class MCDProjectImp extends AbstractMCDWrapper implements MCDProject {
    private static final native String asamMCDProjectImpGetShortName(long ptr);

    public MCDProjectImp(long ptr) {
        assert(0 != ptr);
        this.ptr = ptr;
    }

    @Override
    public String getShortName() {
        return asamMCDProjectImpGetShortName(ptr);
    }
}
