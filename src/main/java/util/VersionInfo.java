/*
 * Exposes the build's version code and name from the generated BuildConfig.
 */
package util;

import com.lorlemex.loto.BuildConfig;

public class VersionInfo{
	public static int getVersionCode(){
		return BuildConfig.VERSION_CODE;
	}

	public static String getVersionName(){
		return BuildConfig.VERSION_NAME;
	}
}
