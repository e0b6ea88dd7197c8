/*
 * Stands in for the native kernel: it builds a job processor and stub API objects, then runs one
 * job of the chosen kind. The processor loads the class or jar progCode from the folder jobPath
 * and calls the method entryPoint with the request parameters, job API, link and job object. It
 * adds a project for multiple ECU jobs or a flash session for flash jobs. Errors that the job API
 * receives are printed.
 */
import asam.d.MCDDbFlashSession;
import asam.d.MCDDbObject;
import asam.d.MCDFlashJob;
import asam.d.MCDJobApi;
import asam.d.MCDLogicalLink;
import asam.d.MCDMultipleEcuJob;
import asam.d.MCDRequestParameters;
import asam.d.MCDSingleEcuJob;
import asam.d.imp.MCDJobProcessor;
import asam.d.imp.MCDSystemImp;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Plays the kernel's part for MCDJobProcessor and runs one Java job:
 *   JobHost single|multiple|flash JOBPATH PROGCODE ENTRYPOINT [KEYFILE]
 * With a key file (16 bytes) a single ECU or flash job runs encrypted.
 */
public class JobHost {
    public static void main(String[] args) throws Throwable {
        String kind = args[0], jobPath = args[1], progCode = args[2], entryPoint = args[3];
        // A fifth argument switches the single and flash kinds to their Enc calls, and the file's
        // bytes are used as the AES key as they stand.
        byte[] key = (args.length > 4) ? Files.readAllBytes(Paths.get(args[4])) : null;
        String tmp = System.getProperty("java.io.tmpdir");
        // As the processor's constructor test shows, these six arguments become the job DLL path,
        // upload files, log dir, structure visibility, late-bound files and project dir settings.
        MCDJobProcessor processor = new MCDJobProcessor("target/native", tmp, tmp, "public", tmp, tmp);

        MCDJobApi jobApi = (code, codeDescription, vendorCode, vendorCodeDescription, severity) ->
                System.out.println("job error " + code + " (" + vendorCode + "): " + vendorCodeDescription);
        MCDRequestParameters parameters = new MCDRequestParameters() {};
        // Each of these interfaces has one method, so lambdas stand in for the kernel's database
        // objects.
        MCDDbObject linkName = () -> "LL_Demo";
        MCDDbObject jobName = () -> "DemoJob";
        MCDLogicalLink link = () -> linkName;

        switch (kind) {
        case "single":
            MCDSingleEcuJob singleEcuJob = () -> jobName;
            if (null == key)
                processor.executeSingleEcuJob(parameters, jobApi, link, singleEcuJob, progCode, entryPoint, jobPath, "");
            else
                processor.executeSingleEcuJobEnc(parameters, jobApi, link, singleEcuJob, progCode, entryPoint, jobPath, "", key);
            break;
        case "multiple":
            MCDSystemImp system = new MCDSystemImp();
            MCDMultipleEcuJob multipleEcuJob = () -> jobName;
            processor.executeMultipleEcuJob(parameters, jobApi, link, multipleEcuJob,
                    system.selectProjectByName("DemoProject"), progCode, entryPoint, jobPath, "");
            break;
        case "flash":
            MCDFlashJob flashJob = () -> jobName;
            MCDDbFlashSession session = () -> "DemoSession";
            if (null == key)
                processor.executeFlashJob(parameters, jobApi, link, flashJob, session, progCode, entryPoint, jobPath, "");
            else
                processor.executeFlashJobEnc(parameters, jobApi, link, flashJob, session, progCode, entryPoint, jobPath, "", key);
            break;
        default:
            System.out.println("kind: single, multiple or flash");
        }
    }
}
