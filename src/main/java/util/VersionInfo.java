package util;

public class VersionInfo{
	public static int getVersionCode(){
		// Fixed version values returned unchanged on every call.
		return 173;
	}

	public static String getVersionName(){
		return "2.13.9";
	}
}
