/*
 * Marker type whose kernel handle MCDInterfacesImp carries.
 */
package asam.d;

public interface MCDInterfaces {
}
