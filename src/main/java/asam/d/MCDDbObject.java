/*
 * Has only a short name; callers build it as a lambda, as the tests do.
 */
package asam.d;

/**
 * The database object behind a runtime object (logical link, single ECU, multiple ECU or flash job).
 */
public interface MCDDbObject {
    String getShortName() throws MCDException;
}
