/*
 * Keeps the kernel handle of a string list; the constructor asserts it is nonzero, but only when
 * assertions are enabled.
 */
package asam.d.imp;

import asam.d.MCDDatatypeAsciiStrings;

/**
 * Wraps a native MCDDatatypeAsciiStrings object of the kernel.
 */
public class MCDDatatypeAsciiStringsImp extends AbstractMCDWrapper implements MCDDatatypeAsciiStrings {

    public MCDDatatypeAsciiStringsImp(long ptr) {
        assert(0 != ptr);
        this.ptr = ptr;
    }
}
