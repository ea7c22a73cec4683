/*
 * Drives the Conch activity under Robolectric and checks what can be seen from outside: which
 * native library it loads, the quit dialog on back, the hourly reminder alarm and its
 * notification, the screen check with its report to a local log server, and the location kept in
 * JNIFunc. Each test starts the activity through the manifest's launcher intent by calling
 * launch(). Results are read from shadow logs, alarms, dialogs and notifications. The helpers
 * download, click and isOpen set up files and press dialog buttons. setUp runs before each test
 * and prints captured log lines to stdout.
 */
package com.brivotor.conch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.view.WindowManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpServer;
import conchlog.LogServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class ConchTest {
	Application app;
	AlarmManager alarms;

	@Before
	public void setUp() {
		ShadowLog.stream = System.out;
		app = RuntimeEnvironment.getApplication();
		alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	}

	// Starts Conch the way Android does: from the manifest's launcher entry.
	ActivityController<Conch> launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(Conch.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(Conch.class, intent).setup();
	}

	/**
	 * Matches only a whole message under Conch.TAG, so any change to Conch's log wording breaks
	 * these tests.
	 */
	boolean logged(String message) {
		return ShadowLog.getLogsForTag(Conch.TAG).stream().anyMatch(l -> l.msg.equals(message));
	}

	@Test
	public void launchLoadsDefaultLibrary() {
		Conch conch = launch().get();
		assertSame(conch, JNIFunc.mContext);
		// A non-zero result of the bitwise AND means FLAG_KEEP_SCREEN_ON is set on the window.
		assertNotEquals(0, conch.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		assertTrue(logged("use default lib libconch.so"));
	}

	/**
	 * Writes the given text as the version file and copies a prebuilt library into the files dir
	 * under LIB_NAME. Files.copy throws if that file already exists, so callers delete the library
	 * before calling this again.
	 */
	File download(String version) throws IOException {
		try (FileWriter writer = new FileWriter(new File(app.getFilesDir(), JNIFunc.VERSION_NAME))) {
			writer.write(version);
		}
		File lib = new File(app.getFilesDir(), JNIFunc.LIB_NAME);
		Files.copy(Paths.get("target/native/libleadingame.so"), lib.toPath());
		return lib;
	}

	// Whether this process still holds a descriptor on the file (Linux's /proc).
	boolean isOpen(File file) throws IOException {
		// toRealPath resolves symlinks, so the path can equal the targets that the /proc/self/fd
		// links point to.
		Path path = file.toPath().toRealPath();
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.anyMatch(fd -> {
				try {
					return path.equals(Files.readSymbolicLink(fd));
				} catch (IOException gone) {
					return false;
				}
			});
		}
	}

	@Test
	public void hotUpdateKeepsOnlyNewerCodeOfThisPackage() throws IOException {
		File lib = download("[1,5]");
		launch();
		// Conch must have closed the version file after reading it.
		assertFalse(isOpen(new File(app.getFilesDir(), JNIFunc.VERSION_NAME)));
		assertTrue(lib.exists());
		assertTrue(logged("use update lib libconch.so"));
		// Each of these version contents makes Conch delete the downloaded library, unlike "[1,5]"
		// above.
		for (String stale : new String[] {"[1,0]", "[2,5]", "not json"}) {
			lib.delete();
			download(stale);
			// Only create() runs here, so the check has to happen during onCreate.
			Robolectric.buildActivity(Conch.class).create();
			assertFalse(stale, lib.exists());
		}
	}

	AlertDialog click(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		// Idling the main looper runs the work the click posted before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void backAsksBeforeQuitting() {
		Conch conch = launch().get();
		conch.onBackPressed();
		assertEquals("退出", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// The negative button closes the dialog without finishing the activity or scheduling an
		// alarm.
		assertFalse(click(AlertDialog.BUTTON_NEGATIVE).isShowing());
		assertFalse(conch.isFinishing());
		assertNull(shadowOf(alarms).getNextScheduledAlarm());
		conch.onBackPressed();
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(conch.isFinishing());
		assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
	}

	@Test
	public void leavingSchedulesReminderAndComingBackCancelsIt() {
		ActivityController<Conch> controller = launch();
		controller.pause().stop();
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		// The trigger time must be one hour out, 3600 * 1000 ms, with a 1000 ms tolerance for time
		// spent by the test.
		assertEquals(3600 * 1000, alarm.getTriggerAtMs() - System.currentTimeMillis(), 1000);
		assertEquals(NotifyReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		// Starting the activity again cancels the pending reminder.
		controller.start();
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
	}

	@Test
	public void reminderPostsNotificationThatOpensTheGame() {
		launch().pause().stop();
		// Calls the receiver directly with the alarm's saved intent instead of waiting for the
		// alarm to fire. The notification is then looked up under id 1.
		new NotifyReceiver().onReceive(app, shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent());
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals("出征", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("您的战令已经恢复，速速出征吧！", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(Conch.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	@Config(qualifiers = "w300dp-h300dp")
	public void smallScreenIsReportedAndEndsTheGame() throws IOException {
		// Port 0 lets the system choose a free port. The property points Conch's report at that
		// server, which is stopped even if the launch fails.
		HttpServer server = LogServer.start(0);
		System.setProperty("conch.logServer", "http://127.0.0.1:" + server.getAddress().getPort() + "/ConchLog/l");
		try {
			assertFalse(launch().get().checkDevice());
		} finally {
			server.stop(0);
		}
		// The reported form carries the device model and the resolution as width X height, here
		// 300X300.
		assertTrue(logged("svid=11&device=" + Build.MODEL + "&resolution=300X300"));
		assertEquals("警告", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		click(AlertDialog.BUTTON_POSITIVE);
		// Confirming the warning kills this process.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void defaultScreenIsSupported() {
		System.setProperty("conch.logServer", "http://127.0.0.1:9/ConchLog/l");
		// With the default qualifiers the screen passes and no warning dialog is shown.
		assertTrue(launch().get().checkDevice());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void gpsFixIsKeptForTheGame() {
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		launch().get().checkLocation();
		// A simulated GPS fix at 31.25, 121.5 reaches JNIFunc.mLocation as "latitude,longitude"
		// once the main looper delivers it.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.25);
		fix.setLongitude(121.5);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("31.25,121.5", JNIFunc.mLocation);
	}
}
