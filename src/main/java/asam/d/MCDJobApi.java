/*
 * Has one method, so hosts and tests pass a lambda that records or prints each error.
 */
package asam.d;

/**
 * Handed to a job by the kernel; MCDJobProcessor reports a job's failures through it.
 */
public interface MCDJobApi {
    void createError(int code, String codeDescription, int vendorCode, String vendorCodeDescription, int severity);
}
