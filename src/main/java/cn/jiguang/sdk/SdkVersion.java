/*
 * Constants giving the library version in two forms, a display string and an integer code.
 */
package cn.jiguang.sdk;

// The library's version, as in pom.xml.
public class SdkVersion {
	public static final String versionName = "1.0.0";
	public static final int versionCode = 100;
}
