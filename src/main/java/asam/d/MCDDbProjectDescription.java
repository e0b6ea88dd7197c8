/*
 * selectProject uses it only through a wrapper's kernel handle, as MCDSystemImp's tests show.
 */
package asam.d;

public interface MCDDbProjectDescription {
}
