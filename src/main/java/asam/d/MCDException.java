/*
 * Carries an MCDError; when a job throws one, that error's own code and vendor code are reported.
 */
package asam.d;

/**
 * Thrown by the API and by jobs; carries the error that describes the failure.
 */
public class MCDException extends Exception {
    private final MCDError error;

    public MCDException(MCDError error) {
        this.error = error;
    }

    public MCDError getError() {
        return error;
    }
}
