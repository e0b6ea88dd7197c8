/*
 * Gives the flash job's database object, whose short name jobs read.
 */
package asam.d;

public interface MCDFlashJob {
    MCDDbObject getDbObject();
}
