/*
 * Keeps an enum value's kernel handle, asserted nonzero only when assertions are enabled.
 */
package asam.d.imp;

import asam.d.MCDEnumValue;

/**
 * Wraps a native MCDEnumValue object of the kernel.
 */
public class MCDEnumValueImp extends AbstractMCDWrapper implements MCDEnumValue {

    public MCDEnumValueImp(long ptr) {
        assert(0 != ptr);
        this.ptr = ptr;
    }
}
