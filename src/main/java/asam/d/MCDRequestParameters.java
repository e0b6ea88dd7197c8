/*
 * Empty marker type; hosts and tests pass an anonymous instance.
 */
package asam.d;

public interface MCDRequestParameters {
}
