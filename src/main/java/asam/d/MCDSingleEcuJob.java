/*
 * Gives the single ECU job's database object, whose short name jobs read.
 */
package asam.d;

public interface MCDSingleEcuJob {
    MCDDbObject getDbObject();
}
