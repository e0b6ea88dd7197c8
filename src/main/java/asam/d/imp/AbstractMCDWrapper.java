/*
 * Holds a kernel object's handle for Java; the tests read a handle of 0 as no native object.
 */
package asam.d.imp;

/**
 * Base of the Java wrappers around native kernel objects: ptr is the native object's handle.
 */
public abstract class AbstractMCDWrapper {
    protected long ptr = 0;

    /**
     * The native handle. MCDSystemImp looks this method up by reflection to hand an object back
     * to the kernel.
     */
    public long getPtr() {
        return ptr;
    }
}
