/*
 * Declares Java entry points into the native game library. Each method is implemented natively and
 * can be called only after that library is loaded, as Conch.loadLib does.
 */
package com.brivotor.conch;

public class PlatformFunc {
	
	static public native void setPlatformClassName(String className);
	static public native void onActivityResume();
	static public native void onActivityPause();
	static public native void onPlatformLoginSuccess(String userId,String Token);
	static public native void onPlatformViewClose(int view);
	static public native void onPlatformLoginFailed();
	static public native void onPlatformLoginOut();
	static public native String transformExtDataJ2C(int key,String extData);
}
