/*
 * Marker type for values; MCDValueImp holds the kernel handle of system parameters and properties.
 */
package asam.d;

public interface MCDValue {
}
