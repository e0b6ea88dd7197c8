/*
 * Gives the multiple ECU job's database object, whose short name jobs read.
 */
package asam.d;

public interface MCDMultipleEcuJob {
    MCDDbObject getDbObject();
}
