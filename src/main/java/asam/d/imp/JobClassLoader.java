/*
 * Defines job classes from bytes it reads itself. Under loadClass's parent-first delegation, any
 * name that the asam.d loader knows goes to that loader, and only the rest reaches findClass. The
 * host sets the two paths and may call loadJar before it looks up the job class. The map that
 * addJar fills and the classes already defined live as long as the instance, so a changed class
 * file is picked up only after ReleaseInstance. Subclasses change how job files are read by
 * overriding readJobFile.
 */
package asam.d.imp;

import asam.d.MCDJobApi;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

/**
 * Loads the classes of plain Java jobs. One instance serves the jobs until ReleaseInstance drops
 * it, so that the job classes it loaded can be collected.
 *
 * A class is looked for as a class file in the job class path, then in the jars opened by
 * loadJar, then as a class file in the job processor class path.
 */
public class JobClassLoader extends ClassLoader {
    private static JobClassLoader instance = null;

    protected String[] jobClassPath = new String[0];
    private String[] jobProcessorClassPath = new String[0];
    // class name -> class file, for every class in the jars opened
    private final Map<String, byte[]> jarClasses = new HashMap<String, byte[]>();

    protected JobClassLoader() {
        // The loader of the asam.d types, so that a job's method takes the very types that
        // MCDJobProcessor looks it up with.
        super(MCDJobApi.class.getClassLoader());
    }

    public static synchronized JobClassLoader Instance() {
        if (null == instance) {
            instance = new JobClassLoader();
        }
        return instance;
    }

    public static synchronized void ReleaseInstance() {
        instance = null;
    }

    /**
     * @param path directories of the current job's class files and jars, separated by File.pathSeparator
     */
    public void setCurrentJobClassPath(String path) {
        // An empty path splits into one empty entry, which find skips.
        jobClassPath = path.split(File.pathSeparator);
    }

    /**
     * @param path directories searched after the job's, for classes that jobs share
     */
    public void setCurrentJobProcessorClassPath(String path) {
        jobProcessorClassPath = path.split(File.pathSeparator);
    }

    /**
     * Opens the jar progCode, found in the job class path (an absolute path as it stands), and
     * serves its classes from then on.
     */
    public void loadJar(String progCode) throws ClassNotFoundException {
        // An absolute progCode is not checked here; if it does not exist, reading it in addJar
        // fails and becomes ClassNotFoundException.
        File jar = new File(progCode).isAbsolute() ? new File(progCode) : find(jobClassPath, progCode);
        if (null == jar) {
            throw new ClassNotFoundException(progCode);
        }
        addJar(jar);
    }

    protected synchronized void addJar(File jar) throws ClassNotFoundException {
        // The whole jar goes through readJobFile before it is parsed, so a subclass can decrypt it
        // as one file.
        try (JarInputStream in = new JarInputStream(new ByteArrayInputStream(readJobFile(jar)))) {
            for (JarEntry entry = in.getNextJarEntry(); null != entry; entry = in.getNextJarEntry()) {
                String name = entry.getName();
                if (name.endsWith(".class")) {
                    // Drops the 6 characters of .class and turns slashes into dots, so
                    // demo/Job.class is stored as demo.Job. A later jar with the same entry
                    // replaces the earlier bytes.
                    jarClasses.put(name.substring(0, name.length() - 6).replace('/', '.'), in.readAllBytes());
                }
            }
        } catch (IOException e) {
            throw new ClassNotFoundException(jar.getPath(), e);
        }
    }

    /**
     * Reads one of the job's own files (a class file or a jar in the job class path).
     */
    protected byte[] readJobFile(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    @Override
    protected synchronized Class<?> findClass(String name) throws ClassNotFoundException {
        String fileName = name.replace('.', File.separatorChar) + ".class";
        try {
            File file = find(jobClassPath, fileName);
            // A class file in the job class path wins over a jar entry of the same name.
            byte[] classFile = (null != file) ? readJobFile(file) : jarClasses.get(name);
            if (null == classFile) {
                file = find(jobProcessorClassPath, fileName);
                if (null == file) {
                    throw new ClassNotFoundException(name);
                }
                // Read directly rather than through readJobFile, so these shared files stay plain
                // even in the encrypting subclass.
                classFile = Files.readAllBytes(file.toPath());
            }
            return defineClass(name, classFile, 0, classFile.length);
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }

    private static File find(String[] dirs, String fileName) {
        for (String dir : dirs) {
            File file = new File(dir, fileName);
            // Empty entries are skipped because new File("", name) resolves name against a
            // system-dependent default directory.
            if (!dir.isEmpty() && file.isFile()) {
                return file;
            }
        }
        return null;
    }
}
