/*
 * Marker type whose kernel handle MCDDbProjectConfigurationImp carries.
 */
package asam.d;

public interface MCDDbProjectConfiguration {
}
