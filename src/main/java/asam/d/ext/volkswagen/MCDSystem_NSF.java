/*
 * Adds system calls; MCDSystemImp's tests show enableSimMode_NSF making the project named by its
 * parameter active.
 */
package asam.d.ext.volkswagen;

import asam.d.MCDDatatypeAsciiStrings;
import asam.d.MCDProject;

/**
 * The system's extensions beyond the standard API.
 */
public interface MCDSystem_NSF {
    MCDDatatypeAsciiStrings getPduApiNames_NSF();
    MCDProject enableSimMode_NSF(String simParameter);
    void triggerVCLEvent();
}
