/*
 * Keeps a value's kernel handle, asserted nonzero only when assertions are enabled.
 */
package asam.d.imp;

import asam.d.MCDValue;

/**
 * Wraps a native MCDValue object of the kernel.
 */
public class MCDValueImp extends AbstractMCDWrapper implements MCDValue {

    public MCDValueImp(long ptr) {
        assert(0 != ptr);
        this.ptr = ptr;
    }
}
