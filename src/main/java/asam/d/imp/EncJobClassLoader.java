/*
 * Turns JobClassLoader into a decrypting loader by overriding readJobFile, the one hook through
 * which the job's own class files and jars are read. A caller stores the key through loadClass or
 * loadJar, and every later read decrypts with it. That includes the reads for classes the JVM
 * resolves while a job runs. Decryption errors surface as IOException, which the base findClass
 * and addJar turn into ClassNotFoundException.
 */
package asam.d.imp;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Loads the classes of encrypted Java jobs: the job's own class files and jars (in the job class
 * path) are AES-encrypted under the key that MCDJobProcessor hands in; the job processor class
 * path is plain. A wrong key or a missing file ends in ClassNotFoundException.
 */
public class EncJobClassLoader extends JobClassLoader {
    /**
     * EncJobClassLoader.ReleaseInstance clears only this field and leaves JobClassLoader's own
     * instance in place.
     */
    private static EncJobClassLoader instance = null;

    // kept for the classes that a job refers to
    private byte[] encKey = null;

    public static synchronized EncJobClassLoader Instance() {
        if (null == instance) {
            instance = new EncJobClassLoader();
        }
        return instance;
    }

    public static synchronized void ReleaseInstance() {
        instance = null;
    }

    /**
     * Loads the class name from the encrypted class files of the job class path; a class already
     * loaded is returned as it is.
     */
    public Class<?> loadClass(String name, byte[] encKey) throws ClassNotFoundException {
        // The key is stored first because loadClass ends in findClass, which decrypts through
        // readJobFile.
        this.encKey = encKey;
        return loadClass(name);
    }

    /**
     * Decrypts each jar in the job class path directories and serves their classes.
     */
    public void loadJar(byte[] encKey) throws ClassNotFoundException {
        this.encKey = encKey;
        for (String dir : jobClassPath) {
            // Every jar in each directory is opened, not only the job's progCode. A path that is
            // not a directory gives null and is skipped.
            File[] jars = new File(dir).listFiles((d, name) -> name.endsWith(".jar"));
            if (null != jars) {
                for (File jar : jars) {
                    addJar(jar);
                }
            }
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        try {
            return super.findClass(name);
        } catch (ClassFormatError e) {
            // a wrong key now and then decrypts to valid padding, and so to a class file that is not one
            throw new ClassNotFoundException(name, e);
        }
    }

    @Override
    protected byte[] readJobFile(File file) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(encKey, "AES"));
            return cipher.doFinal(super.readJobFile(file));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IOException("cannot decrypt " + file, e);
        }
    }
}
