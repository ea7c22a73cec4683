/*
 * Static holder for the running Conch activity and its last location fix. setContext must run
 * before getApplicationVersion, which reads the version name of this package.
 */
package com.brivotor.conch;

import android.content.pm.PackageManager.NameNotFoundException;

public class JNIFunc {
	static public final String VERSION_NAME = "version";
	static public final String LIB_NAME = "libconch.so";
	static public final String NEW_LIB_NAME = "libconch_new.so";
	static public Conch mContext = null;
	static public String mLocation = null;

	static public void setContext(Conch context){
		mContext = context;
	}
	static public String getApplicationVersion(){
		try {
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			// An unknown package gives an empty string, not null.
			return "";
		}
	}
}
