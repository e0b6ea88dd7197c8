/*
 * The active project; a multiple ECU job receives it as its last parameter.
 */
package asam.d;

public interface MCDProject {
    String getShortName() throws MCDException;
}
