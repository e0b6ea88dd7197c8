/*
 * Keeps the interfaces' kernel handle, asserted nonzero only when assertions are enabled.
 */
package asam.d.imp;

import asam.d.MCDInterfaces;

/**
 * Wraps a native MCDInterfaces object of the kernel.
 */
public class MCDInterfacesImp extends AbstractMCDWrapper implements MCDInterfaces {

    public MCDInterfacesImp(long ptr) {
        assert(0 != ptr);
        this.ptr = ptr;
    }
}
