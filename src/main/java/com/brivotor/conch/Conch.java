/*
 * Hosts the game as a Cocos2d-x activity. On creation it registers itself with JNIFunc and
 * compares a version file in app storage with the package version to decide whether a downloaded
 * native library may stay. It then loads the native libraries, preferring the downloaded one.
 * While the activity is stopped, an alarm stays pending that later broadcasts to NotifyReceiver
 * with the activity class name and icon held in static fields, and starting the activity cancels
 * it. It also confirms exit on Back, stores GPS fixes as text in JNIFunc, and can reject
 * low-resolution screens after reporting them over HTTP.
 */
package com.brivotor.conch;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Conch extends Cocos2dxActivity implements LocationListener {
	static public String TAG = "Conch";
	/**
	 * Set in onCreate and read by gamenNotify; while either still holds its initial value, no
	 * reminder is scheduled.
	 */
	public static String mActivityClassName = null;
	public static int mNotifyIcon = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Registered first so that code reached through JNIFunc, including the exit dialog's
		// finish call, refers to this activity.
		JNIFunc.setContext(this);
		mActivityClassName = this.getClass().getName();
		mNotifyIcon = this.getApplicationInfo().icon;
		// Must run before loadLib, because it may delete a downloaded library so that loadLib
		// falls back to the bundled one.
		checkPackage();

		// The native libraries are loaded before the Cocos2d-x superclass initialises.
		loadLib();	
		super.onCreate(savedInstanceState);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
				
		}else if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
		}
	    }
	@Override
	public void onLocationChanged(Location location) {
		// Stored as "latitude,longitude"; for example, 31.2 and 121.5 become "31.2,121.5".
		JNIFunc.mLocation = location.getLatitude()+","+location.getLongitude();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the whole process once the activity is destroyed, so static fields start fresh on
		// the next launch.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Cancels the reminder while the game is visible; onStop schedules it again, so the alarm
		// is pending only while the activity is stopped.
		this.gamenNotifyCancal();
	}
	@Override
	protected void onStop() {
		super.onStop();
		this.gamenNotify();
	}
	
	@Override
	public void onBackPressed() {
		this.dialog();
	}
	protected void checkLocation(){
		LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		// Zero minimum time and distance request every GPS fix, and each fix is delivered to
		// onLocationChanged on this listener.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
	}
	protected void dialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("确定要退出吗?");
        builder.setTitle("退出");
        builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Schedules the reminder before finishing; the following onStop schedules it
                // again, and its cancel-then-set replaces this alarm.
                gamenNotify();
                JNIFunc.mContext.finish();
            }
        });
        builder.setNegativeButton("再玩一会", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
	/**
	 * The version file's first line is a JSON array [packageVersion, codeVersion], and the app's
	 * version name supplies the same pair as "major.minor". The downloaded library is deleted when
	 * the file is missing or unreadable, when the name has fewer than two parts, when the majors
	 * differ, or when the package minor is at least the file's code version. Example: a file
	 * holding [1,5] with name "1.3" keeps the library, while "1.5" or "2.3" deletes it.
	 */
	public void checkPackage(){
		int packageVersion = 1;
		int codeVersion = 0;
		String filePath = this.getFilesDir().getAbsolutePath();
		File versionFile = new File(filePath + "/"+ JNIFunc.VERSION_NAME);
		if (!versionFile.exists()){
			Log.e(TAG, "version file is not exist!");
			this.deleteCode();
		}else{
			try (BufferedReader reader = new BufferedReader(new FileReader(versionFile))) {
				String versionStr = reader.readLine();
				Log.i(TAG, "local version = " + versionStr);
				JSONArray versionJson  = new JSONArray(versionStr);
				packageVersion = versionJson.getInt(0);
				codeVersion = versionJson.getInt(1);
			} catch (Exception e) {
				Log.e(TAG, "load version file failed!");
				this.deleteCode();
				e.printStackTrace();
			}
			
			String versionName = JNIFunc.getApplicationVersion();
			Log.i(TAG, "package version = "+versionName);
			int pkgPackageVersion = 1;
			int pkgCodeVersion = 0;
			String[] versionArray = versionName.split("\\.");
			if(versionArray.length >= 2){
				// A part that is not an integer makes Integer.valueOf throw NumberFormatException,
				// and nothing here catches it.
				pkgPackageVersion = Integer.valueOf(versionArray[0].trim());
				pkgCodeVersion = Integer.valueOf(versionArray[1].trim());
			}else{
				Log.e(TAG, "package version is not right!");
				deleteCode();
			}
			if (pkgPackageVersion != packageVersion){
				Log.w(TAG, "package is update!");
				this.deleteCode();
			}else if(pkgCodeVersion >= codeVersion){
				Log.w(TAG, "local lib is out of time!");
				this.deleteCode();
			}
		}
	}
	/**
	 * File.delete returns false for a file that does not exist, so repeated calls have no further
	 * effect.
	 */
	public void deleteCode(){
		String filePath = this.getFilesDir().getAbsolutePath();
		File newLibFile = new File(filePath + "/"+ JNIFunc.NEW_LIB_NAME);
		File libFile = new File(filePath + "/"+ JNIFunc.LIB_NAME);
		newLibFile.delete();
		libFile.delete();
	}
	public void loadLib(){
		String filePath = this.getFilesDir().getAbsolutePath();
		File newLibFile = new File(filePath + "/"+ JNIFunc.NEW_LIB_NAME);
		File libFile = new File(filePath + "/"+ JNIFunc.LIB_NAME);
		Log.i(TAG, newLibFile.getAbsolutePath());
		// Any new-library file is discarded on every start, and only the file at LIB_NAME is ever
		// loaded from storage.
		newLibFile.delete();
		// The engine libraries are loaded before either game library.
		System.loadLibrary("cocos2d");
		System.loadLibrary("extension");
		if (libFile.exists()){
			Log.i(TAG, "use update lib libconch.so");
			// System.load takes an absolute path, which lets the library in app storage replace
			// the packaged one.
			System.load(libFile.getAbsolutePath());
		}else{
			Log.w(TAG, "use default lib libconch.so");

			System.loadLibrary("leadingame");
		}
	}
	public void gamenNotifyCancal(){

		Intent intent = new Intent(this,NotifyReceiver.class);
		Bundle bundle = new Bundle();
		bundle.putString("mActivityClassName", mActivityClassName);
		bundle.putInt("mNotifyIcon", mNotifyIcon);
		intent.putExtras(bundle);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Request code 0 and an Intent to the same receiver match the PendingIntent built in
		// gamenNotify. Extras are not part of that match, so this cancels the scheduled reminder.
		PendingIntent pi=PendingIntent.getBroadcast(this, 0,intent, 0);
		am.cancel(pi);
	}
	public void gamenNotify(){
		if (mActivityClassName != null && mNotifyIcon != 0){

			// Delay in seconds. It stays 43200 (12 hours) unless the native call returns a JSON
			// object with an integer "result"; for example, {"result":3600} fires one hour after
			// stopping.
			int notifyTime=43200;
			try {
				notifyTime = new JSONObject(PlatformFunc.transformExtDataJ2C(3, "")).getInt("result");

			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
			
			Intent intent = new Intent(this,NotifyReceiver.class);
			Bundle bundle = new Bundle();
			bundle.putString("mActivityClassName", mActivityClassName);
			bundle.putInt("mNotifyIcon", mNotifyIcon);
			intent.putExtras(bundle);
			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			PendingIntent pi=PendingIntent.getBroadcast(this, 0,intent, 0);
			// Clears any earlier alarm for this PendingIntent before setting the new one.
			am.cancel(pi);
			Calendar c=Calendar.getInstance();
			// notifyTime*1000 is int arithmetic: 43200 gives 43,200,000 ms, and values above
			// 2,147,483 seconds overflow before the addition.
			am.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis()+notifyTime*1000, pi);
				
		}
	}

	@SuppressLint("NewApi")
	public boolean checkDevice(){
		DisplayMetrics outMetrics = new DisplayMetrics();
		Display dis=this.getWindowManager().getDefaultDisplay();
		dis.getMetrics(outMetrics);
		int widthPixels = outMetrics.widthPixels;
		int heightPixels = outMetrics.heightPixels;
		Log.i(TAG, "widthPixels = " + widthPixels +", heightPixels = "+heightPixels);
		int MIN_WIDTH = 500,MIN_HEIGHT = 400;
		if (widthPixels < MIN_WIDTH && heightPixels < MIN_HEIGHT){
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			    // Permits all operations on the current thread so that StrictMode does not refuse
			    // the blocking HTTP call in postDeviceInfo on newer Android versions.
			    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			    StrictMode.setThreadPolicy(policy);
			} 
			postDeviceInfo(widthPixels,heightPixels);
			this.showUnsupportDialog();
			return false;
		}else{
			return true;
		}
	}
	public void showUnsupportDialog(){
		
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setTitle("警告")
		.setMessage("您的设备分辨率过低，该游戏暂时无法支持！\n可加入Q群12345678关注对本机型支持的进展。")
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Closing the warning ends the process, so the game does not continue.
				Cocos2dxHelper.terminateProcess();
				
			}
		}).create();
		dialog.show();
	}
	/**
	 * Sends a synchronous URL-encoded form POST and blocks the caller until it finishes. The
	 * system property conch.logServer can override the server URL. The fields are svid=11, the
	 * device model and a size such as "480X320". A 200 response body is logged, any other status
	 * line is logged as an error, and exceptions are printed rather than thrown.
	 */
	public void postDeviceInfo(int width,int height){

		
		String uriAPI = System.getProperty("conch.logServer", "http://203.0.113.10:1028/ConchLog/l");
		
		HttpPost httpRequest =new HttpPost(uriAPI);
		List <NameValuePair> params=new ArrayList<NameValuePair>(); 
		params.add(new BasicNameValuePair("svid", String.valueOf(11)));
        params.add(new BasicNameValuePair("device", Build.MODEL));
        params.add(new BasicNameValuePair("resolution", String.valueOf(width) + "X" + String.valueOf(height)));
		try {
			//发出HTTP request
			httpRequest.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
			//取得HTTP response
			HttpResponse httpResponse=new DefaultHttpClient().execute(httpRequest);
			
			//若状态码为200 ok
			if(httpResponse.getStatusLine().getStatusCode()==200){
				//取出回应字串
				String strResult=EntityUtils.toString(httpResponse.getEntity());
				Log.i(TAG, strResult);
			}else{
				Log.e(TAG, "Error Response"+httpResponse.getStatusLine().toString());
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	/**
	 * Provider changes are ignored, and only onLocationChanged makes use of this listener.
	 */
	@Override
	public void onProviderDisabled(String provider) {
		
	}
	@Override
	public void onProviderEnabled(String provider) {
		
	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
	
	
	
}
