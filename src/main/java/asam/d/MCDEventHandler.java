/*
 * Marker type; setEventHandler returns a nonzero handle for each registration.
 */
package asam.d;

public interface MCDEventHandler {
}
