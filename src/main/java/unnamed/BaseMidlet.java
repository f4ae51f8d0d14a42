package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Base midlet that keeps a static reference to the running instance
 * and calls onStart() once on the first startApp().
 */
public class BaseMidlet extends MIDlet {

    /**
     * Reference to running midlet instance. Can be used to access e.g. the
     * appProperties of a running midlet.
     */
    private static BaseMidlet instance;

    /**
     * Set in pauseApp() but never read or cleared in this class.
     */
    private boolean paused;

    /**
     * Get the application's current midlet instance.
     * @return The midlet object of the running application.
     */
    public static BaseMidlet getInstance() {
        return instance;
    }

    /**
     * Called after startApp() if instance==null.
     * Override this!
     */
    public void onStart() {
    }
    
    public void quit() {
        notifyDestroyed();
    }

    /**
     * Saves a reference to the instance of the midlet class to allow static
     * access to the midlet and calls onStart().
     */
    public void startApp() {
        // startApp() is called again on every resume; the null check makes onStart() run only on
        // the first start.
        if (instance == null) {
            instance = this;
            onStart();
        }
    }

    /** Marks the midlet as paused. */
    public void pauseApp() {
        paused = true;
    }

    /**
     * Called when the MIDlet is destroyed.
     *
     * @param unconditional True when the MIDlet cannot reject the destruction.
     */
    public void destroyApp(boolean unconditional) {
        quit();
    }
}
