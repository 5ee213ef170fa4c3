package standin;

import com.lorlemex.loto.app.ApplicationWrapper;

/**
 * The program's own application, started once the client's setting points at the stand-in server:
 * the oldest screens' ServerChooseUtil reads the stored server lists when the application starts.
 */
public class PointedApplication extends ApplicationWrapper {
    @Override
    public void onCreate() {
        try {
            StandIn.pointClientAt(this);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
