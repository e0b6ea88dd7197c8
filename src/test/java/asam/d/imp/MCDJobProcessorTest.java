/*
 * Drives MCDJobProcessor as the kernel would. Each test writes Job source and compiles it with the
 * system Java compiler. It may pack the classes into a jar and AES-encrypt the folder, then calls
 * an execute method with lambda stubs. Errors reported through the job API are collected as
 * code/vendorCode strings.
 */
package asam.d.imp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import asam.d.MCDDbFlashSession;
import asam.d.MCDFlashJob;
import asam.d.MCDJobApi;
import asam.d.MCDLogicalLink;
import asam.d.MCDMultipleEcuJob;
import asam.d.MCDRequestParameters;
import asam.d.MCDSingleEcuJob;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.tools.ToolProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs jobs through MCDJobProcessor as the kernel calls it. Each job is a class Job compiled by
 * the test into a folder of its own; it reports what it saw in the system property job.ran.
 */
public class MCDJobProcessorTest {
    /**
     * The entry method must have exactly these parameters; a method of the same name with other
     * parameters is not found.
     */
    private static final String SINGLE = "(MCDRequestParameters p, MCDJobApi api, MCDLogicalLink link, MCDSingleEcuJob job) throws MCDException";
    private static final String RAN = "System.setProperty(\"job.ran\", ";
    /**
     * With the stubs below this records "execute ReadVin on LL_Engine".
     */
    private static final String EXECUTE = "public void execute" + SINGLE + " { " + RAN + "\"execute \" + job.getDbObject().getShortName() + \" on \" + link.getDbObject().getShortName()); }";
    /**
     * Sixteen bytes, an AES-128 key, used by encrypt and passed to the Enc calls.
     */
    private static final byte[] KEY = "0123456789abcdef".getBytes();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MCDJobProcessor processor;
    /**
     * Holds one code/vendorCode string per reported error, checked by assertReported.
     */
    private final List<String> errors = new ArrayList<String>();
    private final MCDJobApi jobApi = (code, codeDescription, vendorCode, vendorCodeDescription, severity) -> errors.add(code + "/" + vendorCode);
    private final MCDRequestParameters parameters = new MCDRequestParameters() {};
    /**
     * The link's database object is itself a lambda, whose short name is LL_Engine.
     */
    private final MCDLogicalLink link = () -> () -> "LL_Engine";
    private final MCDSingleEcuJob singleEcuJob = () -> () -> "ReadVin";
    private final MCDMultipleEcuJob multipleEcuJob = () -> () -> "ReadAll";
    private final MCDFlashJob flashJob = () -> () -> "Flash";
    private final MCDDbFlashSession session = () -> "Session1";

    @Before
    public void setUp() throws Exception {
        // Constructing the processor also publishes these six strings as system properties.
        processor = new MCDJobProcessor("dll", "upload", "log", "visible", "latebound", "project");
        // Every test compiles a class named Job, and a loader keeps each class it has defined, so
        // a shared loader would run an earlier test's Job.
        processor.releaseJobClassLoader();
        System.clearProperty("job.ran");
    }

    /** Compiles source (the body of a file Job.java) into dir. */
    private static File compile(File dir, String source) throws Exception {
        File file = new File(dir, "Job.java");
        // Inserts the asam.d import after an optional package clause, so "package demo; ..."
        // becomes "package demo; import asam.d.*; ...".
        Files.write(file.toPath(), source.replaceFirst("^(package \\w+; )?", "$1import asam.d.*; ").getBytes());
        // The location that holds the asam.d classes serves as the compile class path.
        String classes = MCDJobApi.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        // The compiler returns 0 on success, so a job that does not compile fails the test.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", classes, "-d", dir.getPath(), file.getPath()));
        // Leaves only class files for jar, encrypt and the job class path.
        file.delete();
        return dir;
    }

    private File compile(String source) throws Exception {
        return compile(tmp.newFolder(), source);
    }

    /** Moves the class files of dir into the jar dir/job.jar. */
    private static File jar(File dir) throws Exception {
        File jar = new File(dir, "job.jar");
        List<Path> classes = Files.walk(dir.toPath()).filter(path -> path.toString().endsWith(".class")).collect(Collectors.toList());
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            for (Path file : classes) {
                // Entry names are relative to dir, such as demo/Job.class, which addJar maps back
                // to demo.Job.
                out.putNextEntry(new JarEntry(dir.toPath().relativize(file).toString()));
                out.write(Files.readAllBytes(file));
                // With the class files gone, the loader cannot find Job as a file in the job
                // folder and must take it from the jar.
                Files.delete(file);
            }
        }
        return jar;
    }

    /** Encrypts every file in dir, as the job files of an encrypted job are. */
    private static File encrypt(File dir) throws Exception {
        Cipher cipher = Cipher.getInstance("AES");
        // doFinal resets the cipher, so one init serves every file; dir must hold files only.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        for (File file : dir.listFiles()) {
            Files.write(file.toPath(), cipher.doFinal(Files.readAllBytes(file.toPath())));
        }
        return dir;
    }

    private void single(File dir, String progCode, String entryPoint) throws Throwable {
        // The last argument is where findsSharedClassesInTheJobProcessorClassPath passes its
        // shared folder; here it is empty.
        processor.executeSingleEcuJob(parameters, jobApi, link, singleEcuJob, progCode, entryPoint, dir.getPath(), "");
    }

    private void singleEnc(File dir, String progCode, String entryPoint, byte[] key) throws Throwable {
        processor.executeSingleEcuJobEnc(parameters, jobApi, link, singleEcuJob, progCode, entryPoint, dir.getPath(), "", key);
    }

    private static String ran() {
        return System.getProperty("job.ran");
    }

    @Test
    public void runsSingleEcuClassJobByExecuteOrEntryPoint() throws Throwable {
        File dir = compile("public class Job { " + EXECUTE + " public void check" + SINGLE + " { " + RAN + "\"check\"); } }");
        single(dir, "Job.class", "");
        assertEquals("execute ReadVin on LL_Engine", ran());
        single(dir, "Job.class", "check");
        assertEquals("check", ran());
    }

    @Test
    public void runsSingleEcuJarJob() throws Throwable {
        File jar = jar(compile("package demo; public class Job { " + EXECUTE + " }"));
        // For a jar, progCode names the jar in the job folder and entryPoint names the class
        // inside it.
        single(jar.getParentFile(), "job.jar", "demo.Job");
        assertEquals("execute ReadVin on LL_Engine", ran());

        System.clearProperty("job.ran");
        processor.releaseJobClassLoader();
        // Now the job folder is empty and progCode is the jar's absolute path, which is used as it
        // stands.
        single(tmp.newFolder(), jar.getPath(), "demo.Job");
        assertEquals("execute ReadVin on LL_Engine", ran());
    }

    @Test
    public void runsEncryptedClassJobWithTheClassesItRefersTo() throws Throwable {
        // Helper is resolved only while execute runs, so the loader must still hold the key it was
        // given for Job.
        File dir = encrypt(compile("public class Job { public void execute" + SINGLE + " { " + RAN + "Helper.name()); } } class Helper { static String name() { return \"helper\"; } }"));
        singleEnc(dir, "Job.class", "", KEY);
        assertEquals("helper", ran());
    }

    @Test
    public void runsEncryptedJarJob() throws Throwable {
        File dir = encrypt(jar(compile("public class Job { " + EXECUTE + " }")).getParentFile());
        singleEnc(dir, "job.jar", "Job", KEY);
        assertEquals("execute ReadVin on LL_Engine", ran());
    }

    @Test
    public void runsMultipleEcuJobInTheKernelsProject() throws Throwable {
        // A multiple ECU job takes the project as a fifth parameter.
        File dir = compile("public class Job { public void execute(MCDRequestParameters p, MCDJobApi api, MCDLogicalLink link, MCDMultipleEcuJob job, MCDProject project) throws MCDException { "
                + RAN + "job.getDbObject().getShortName() + \" in \" + project.getShortName()); } }");
        MCDSystemImp system = new MCDSystemImp();
        processor.executeMultipleEcuJob(parameters, jobApi, link, multipleEcuJob, system.selectProjectByName("Golf"), "Job.class", "", dir.getPath(), "");
        assertEquals("ReadAll in Golf", ran());
    }

    /**
     * A flash job takes the flash session as a fifth parameter.
     */
    private static final String FLASH = "public class Job { public void execute(MCDRequestParameters p, MCDJobApi api, MCDLogicalLink link, MCDFlashJob job, MCDDbFlashSession session) throws MCDException { "
            + RAN + "job.getDbObject().getShortName() + \" in \" + session.getShortName()); } }";

    @Test
    public void runsFlashJob() throws Throwable {
        File dir = compile(FLASH);
        processor.executeFlashJob(parameters, jobApi, link, flashJob, session, "Job.class", "", dir.getPath(), "");
        assertEquals("Flash in Session1", ran());
    }

    @Test
    public void runsEncryptedFlashJob() throws Throwable {
        File dir = encrypt(jar(compile(FLASH)).getParentFile());
        processor.executeFlashJobEnc(parameters, jobApi, link, flashJob, session, "job.jar", "Job", dir.getPath(), "", KEY);
        assertEquals("Flash in Session1", ran());
    }

    @Test
    public void findsSharedClassesInTheJobProcessorClassPath() throws Throwable {
        File dir = compile("public class Job { public void execute" + SINGLE + " { " + RAN + "Shared.name()); } } class Shared { static String name() { return \"shared\"; } }");
        File shared = tmp.newFolder();
        // Shared now exists only in the second folder, so the job runs only if that folder is
        // searched too.
        Files.move(new File(dir, "Shared.class").toPath(), new File(shared, "Shared.class").toPath());
        processor.executeSingleEcuJob(parameters, jobApi, link, singleEcuJob, "Job.class", "", dir.getPath(), shared.getPath());
        assertEquals("shared", ran());
    }

    /**
     * The call must throw the given type and report exactly one error, the given code/vendorCode
     * string.
     */
    private void assertReported(String error, Class<? extends Throwable> thrown, ThrowingRunnable job) {
        errors.clear();
        assertThrows(thrown, job::run);
        assertEquals(List.of(error), errors);
    }

    private interface ThrowingRunnable {
        void run() throws Throwable;
    }

    @Test
    public void reportsFailuresWithTheirVendorCodes() throws Throwable {
        // Defines a parameterless execute, a method that throws MCDException with codes 7 and 99,
        // and one that throws an unchecked exception.
        File dir = compile("public class Job { public void execute() {} "
                + "public void fails" + SINGLE + " { throw new MCDException(new MCDError() { public int getCode() { return 7; } public String getCodeDescription() { return \"c\"; } "
                + "public int getVendorCode() { return 99; } public String getVendorCodeDescription() { return \"v\"; } public int getSeverity() { return 1; } }); } "
                + "public void crashes" + SINGLE + " { throw new IllegalStateException(); } }");
        // No Missing.class exists in the folder.
        assertReported("53315/6546", ClassNotFoundException.class, () -> single(dir, "Missing.class", ""));
        // The empty entry point means execute, and only the parameterless execute exists.
        assertReported("53315/6548", NoSuchMethodException.class, () -> single(dir, "Job.class", ""));
        // The job's own MCDException is reported with its own codes, while the processor rethrows
        // it wrapped in InvocationTargetException.
        assertReported("7/99", InvocationTargetException.class, () -> single(dir, "Job.class", "fails"));
        // Any other exception is reported with the processor's own vendor code.
        assertReported("53315/6550", InvocationTargetException.class, () -> single(dir, "Job.class", "crashes"));
        // A null progCode gives NullPointerException and yet another vendor code.
        assertReported("53315/6549", NullPointerException.class, () -> single(dir, null, ""));

        File encrypted = encrypt(compile("public class Job { " + EXECUTE + " }"));
        // A wrong key fails decryption, which the loader turns into ClassNotFoundException, so it
        // is reported like a missing class. The same holds for the jar below.
        assertReported("53315/6546", ClassNotFoundException.class, () -> singleEnc(encrypted, "Job.class", "", "fedcba9876543210".getBytes()));
        File encryptedJar = encrypt(jar(compile("public class Job { " + EXECUTE + " }")).getParentFile());
        assertReported("53315/6546", ClassNotFoundException.class, () -> singleEnc(encryptedJar, "job.jar", "Job", "fedcba9876543210".getBytes()));
    }

    @Test
    public void publishesTheSettingsUnderBothNames() {
        String[][] settings = { { "JOB_DLL_PATH", "dll" }, { "JOB_UPLOAD_FILES", "upload" }, { "JOB_LOG_DIR", "log" },
                { "JOB_STRUCTURE_VISIBILITY", "visible" }, { "JOB_LATEBOUND_FILES", "latebound" }, { "JOB_PROJECT_DIR", "project" } };
        for (String[] setting : settings) {
            // Each value must appear under both property prefixes.
            assertEquals(setting[1], System.getProperty("VW_MCD_" + setting[0]));
            assertEquals(setting[1], System.getProperty("PRODIS_MCD_" + setting[0]));
        }
    }

    @Test
    public void runsTheNewVersionOfAChangedJobAfterRelease() throws Throwable {
        File dir = compile("public class Job { public void execute" + SINGLE + " { " + RAN + "\"v1\"); } }");
        single(dir, "Job.class", "");
        // Overwrites Job.class; the loader still holds v1, so the second run records v1 again.
        compile(dir, "public class Job { public void execute" + SINGLE + " { " + RAN + "\"v2\"); } }");
        single(dir, "Job.class", "");
        assertEquals("v1", ran());
        // Only a new loader reads the changed file.
        processor.releaseJobClassLoader();
        single(dir, "Job.class", "");
        assertEquals("v2", ran());
    }
}
