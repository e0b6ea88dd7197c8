/*
 * Has three version parts, which tests join as major.minor.revision, such as 3.0.0.
 */
package asam.d;

public interface MCDVersion {
    int getMajor();
    int getMinor();
    int getRevision();
}
