/*
 * Names the flash session that a flash job's entry method receives last.
 */
package asam.d;

public interface MCDDbFlashSession {
    String getShortName() throws MCDException;
}
