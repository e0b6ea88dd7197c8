/*
 * Marker type whose kernel handle MCDDatatypeAsciiStringsImp carries.
 */
package asam.d;

public interface MCDDatatypeAsciiStrings {
}
