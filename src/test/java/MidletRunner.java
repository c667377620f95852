import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.Description;
import org.junit.runner.RunWith;
import org.junit.runner.Runner;
import org.junit.runner.manipulation.Filter;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs each test method against a fresh GameMidlet, started by MicroEmulator's Headless host
 * with its record store in memory. The test class is loaded through the MIDlet's own class
 * loader, so it sees the game's statics and resources as the game does.
 */
public class MidletRunner extends Runner {

    private final Class testClass;
    private final Description description;

    public MidletRunner(Class testClass) throws Exception {
        this.testClass = testClass;
        // Descriptions compare by class and method names, so this one, built from JUnit's loader,
        // still matches the class reloaded under each game's loader.
        this.description = new BlockJUnit4ClassRunner(testClass).getDescription();
    }

    public Description getDescription() {
        return description;
    }

    public void run(RunNotifier notifier) {
        for (Description test : description.getChildren()) {
            try {
                // Each test method gets its own game, with its own copy of the test class and of
                // the game's statics.
                BlockJUnit4ClassRunner runner = new BlockJUnit4ClassRunner(startGame().loadClass(testClass.getName()));
                runner.filter(Filter.matchMethodDescription(test));
                runner.run(notifier);
            } catch (Exception e) {
                // A game that fails to start fails only this test; the rest still run.
                notifier.fireTestFailure(new Failure(test, e));
            }
        }
    }

    /**
     * The MIDlet started last, stopped before the next one starts and told apart from it.
     */
    private static MIDlet previous;

    private static ClassLoader startGame() throws Exception {
        if (previous != null) {
            // end the previous game's frame loop, so that only the new game paints
            Object screen = previous.getClass().getField("screen").get(null);
            Field running = screen.getClass().getDeclaredField("running");
            running.setAccessible(true);
            running.setBoolean(screen, false);
        }
        Headless.main(new String[] {"--appclasspath", "target/classes" + File.pathSeparator + "target/test-classes", "GameMidlet"});
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // Waits at most 100 times 50 ms, 5 s, for the host to hand over a MIDlet other than the
        // last one.
        for (int i = 0; i < 100 && (midlet == null || midlet == previous); i++) {
            Thread.sleep(50);
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        previous = midlet;
        // the previous game saves as the new host ends it, into the new record store: start without a save
        String[] stores = RecordStore.listRecordStores();
        // listRecordStores gives null when there are no stores.
        for (int i = 0; stores != null && i < stores.length; i++) {
            RecordStore.deleteRecordStore(stores[i]);
        }
        MIDletClassLoader loader = (MIDletClassLoader) midlet.getClass().getClassLoader();
        // the annotations that JUnit looks for, and the host's key entry, must be their own classes
        loader.disableClassPreporcessing(Test.class);
        loader.disableClassPreporcessing(RunWith.class);
        loader.disableClassPreporcessing(MIDletBridge.class);
        loader.disableClassPreporcessing(MIDletAccess.class);
        loader.disableClassPreporcessing(DisplayAccess.class);
        return loader;
    }
}
