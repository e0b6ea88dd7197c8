/*
 * Keeps the kernel handle of a project configuration; the constructor asserts it is nonzero, but
 * only when assertions are enabled.
 */
package asam.d.imp;

import asam.d.MCDDbProjectConfiguration;

/**
 * Wraps a native MCDDbProjectConfiguration object of the kernel.
 */
public class MCDDbProjectConfigurationImp extends AbstractMCDWrapper implements MCDDbProjectConfiguration {

    public MCDDbProjectConfigurationImp(long ptr) {
        assert(0 != ptr);
        this.ptr = ptr;
    }
}
