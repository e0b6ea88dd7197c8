/*
 * Keeps the kernel handle of the project descriptions; the constructor asserts it is nonzero, but
 * only when assertions are enabled.
 */
package asam.d.imp;

import asam.d.MCDDbProjectDescriptions;

/**
 * Wraps a native MCDDbProjectDescriptions object of the kernel.
 */
public class MCDDbProjectDescriptionsImp extends AbstractMCDWrapper implements MCDDbProjectDescriptions {

    public MCDDbProjectDescriptionsImp(long ptr) {
        assert(0 != ptr);
        this.ptr = ptr;
    }
}
