package standin;

import com.lorlemex.loto.app.ApplicationWrapper;

import java.lang.reflect.Field;

import de.greenrobot.event.EventBus;

/**
 * The program's own application, started once the client's setting points at the stand-in server:
 * the oldest screens' ServerChooseUtil reads the stored server lists when the application starts.
 * Each test's application is a new process, with an EventBus of its own: the one of the test before
 * keeps its subscribers, and a main-thread delivery that test left undone would block the rest.
 */
public class PointedApplication extends ApplicationWrapper {
    @Override
    public void onCreate() {
        try {
            StandIn.pointClientAt(this);
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            // With the static default null, EventBus.getDefault builds a fresh bus.
            bus.set(null, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
