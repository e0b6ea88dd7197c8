/*
 * Marker type whose kernel handle MCDEnumValueImp carries.
 */
package asam.d;

public interface MCDEnumValue {
}
