/*
 * Gives the link's database object, whose short name jobs read.
 */
package asam.d;

public interface MCDLogicalLink {
    MCDDbObject getDbObject();
}
