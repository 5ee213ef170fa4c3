/*
 * Deprecated lookup of named extras that returns null for any key not in its private map.
 */
package mediation;

import com.google.ads.mediation.f_2;

import java.util.HashMap;

@Deprecated
public final class MediationExtras implements f_2 {
	private final HashMap<String, Object> extras = new HashMap<>();

	public final Object getExtra(String key) {
		return extras.get(key);
	}
}
