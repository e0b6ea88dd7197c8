/*
 * Holds the five values that a job's failure is reported with through MCDJobApi.createError.
 */
package asam.d;

public interface MCDError {
    int getCode();
    String getCodeDescription();
    int getVendorCode();
    String getVendorCodeDescription();
    int getSeverity();
}
