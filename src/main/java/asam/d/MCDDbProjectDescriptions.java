/*
 * Marker type whose kernel handle MCDDbProjectDescriptionsImp carries.
 */
package asam.d;

public interface MCDDbProjectDescriptions {
}
