package unnamed;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.MIDletBridge;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class inside MicroEmulator: the emulator is started headless in this JVM with the
 * MIDlet the class names in {@link Midlet} (the inert {@link TestHost} by default), and the test
 * class is loaded through that MIDlet's class loader, so the game's resource reads and its
 * javax.microedition calls behave as on the phone. Each test class needs its own JVM (surefire
 * forks one per class).
 */
public class Phone extends BlockJUnit4ClassRunner {
    @java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
    public @interface Midlet {
        String value();
    }

    public Phone(Class<?> testClass) throws InitializationError {
        super(loadInPhone(testClass));
    }

    private static Class<?> loadInPhone(Class<?> testClass) throws InitializationError {
        Midlet midlet = testClass.getAnnotation(Midlet.class);
        final String[] args = {"--appclasspath", "target/classes" + java.io.File.pathSeparator + "target/test-classes",
                "--resizableDevice", "240", "320", "--rms", "memory",
                midlet == null ? TestHost.class.getName() : midlet.value()};
        Thread emulator = new Thread() {
            public void run() {
                org.microemu.app.Headless.main(args);
            }
        };
        emulator.setDaemon(true);
        emulator.start();
        try {
            for (int i = 0; MIDletBridge.getCurrentMIDlet() == null; i++) {
                if (i > 400) {
                    throw new InitializationError("the MIDlet did not start");
                }
                Thread.sleep(50);
            }
            MIDletClassLoader loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            // JUnit reads these annotations, so the test class must see the same ones it does
            for (String shared : new String[]{"Test", "Test$None", "Before", "After", "runner.RunWith", "FixMethodOrder", "runners.MethodSorters"}) {
                loader.disableClassPreporcessing("org.junit." + shared);
            }
            return loader.loadClass(testClass.getName());
        } catch (InterruptedException | ClassNotFoundException e) {
            throw new InitializationError(e);
        }
    }
}
