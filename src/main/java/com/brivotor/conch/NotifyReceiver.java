/*
 * Receives the reminder alarm scheduled by Conch and posts a notification. Tapping it reopens the
 * game's launcher activity, named by the class name in the intent extras.
 */
package com.brivotor.conch;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class NotifyReceiver extends BroadcastReceiver{
 
  @Override
  public void onReceive(Context context, Intent intent) {

	  // Expects the extras set by Conch; an Intent without extras gives a null bundle here.
	  Bundle bundle = intent.getExtras();
	  String mActivityClassName = bundle.getString("mActivityClassName");
	  int mNotifyIcon = bundle.getInt("mNotifyIcon");
	  NotificationManager myNotiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	  Intent i = new Intent();
	  i.setAction(Intent.ACTION_MAIN);
	  i.addCategory(Intent.CATEGORY_LAUNCHER);
	  // Combined with MAIN and LAUNCHER, these flags bring an existing game task forward instead
	  // of stacking a new activity.
	  i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	  ComponentName cn = new ComponentName(context.getPackageName(),mActivityClassName);
	  i.setComponent(cn);
	
	 PendingIntent contentIntent = PendingIntent.getActivity(context, 0, i, 0);
	 
	  Notification myNoti = new Notification() ; 
	  
	  myNoti.icon = mNotifyIcon ; 
	  myNoti.tickerText = "您的战令已经恢复，速速出征吧！" ;
	  myNoti.when = System.currentTimeMillis(); 
		
	 myNoti.setLatestEventInfo(context, "出征",
              "您的战令已经恢复，速速出征吧！",
              contentIntent);
    // number starts at 0 on a new Notification, so it is always 1 here.
    myNoti.number += 1;
    // The fixed id 1 replaces any earlier reminder, and auto-cancel removes the notification once
    // it is tapped.
    myNoti.flags |= Notification.FLAG_AUTO_CANCEL;
    // 发出状态通知
      myNotiManager.notify(1, myNoti);
		  
  }
	  
}
