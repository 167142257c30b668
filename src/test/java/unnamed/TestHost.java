package unnamed;

import javax.microedition.midlet.MIDlet;

/** An empty MIDlet: it gives tests of single classes the emulator's runtime and class loader. */
public class TestHost extends MIDlet {
    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
