/*
 * Keeps one helper per Context in a weak map and lists the device's displays. On API 17 and later
 * the list comes from DisplayManager; before that it holds only the default display from
 * WindowManager. getInstance is synchronized on the map, so concurrent callers with the same
 * Context get the same helper.
 */
package display;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import java.util.WeakHashMap;

public final class DisplayHelper {
	/**
	 * Weak keys let a Context entry be dropped once nothing else refers to that Context.
	 */
	private static final WeakHashMap<Context, DisplayHelper> instances = new WeakHashMap<>();
	private final Context context;

	public static DisplayHelper getInstance(Context context) {
		DisplayHelper instance;
		synchronized (instances) {
			instance = instances.get(context);
			if (instance == null) {
				instance = new DisplayHelper(context);
				instances.put(context, instance);
			}
		}
		return instance;
	}

	private DisplayHelper(Context context) {
		// The application context, so the helper holds no strong reference to its key.
		this.context = context.getApplicationContext();
	}

	public Display[] getDisplays() {
		if (Build.VERSION.SDK_INT >= 17) {
			return ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE)).getDisplays();
		} else {
			return new Display[] { ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay() };
		}
	}
}
