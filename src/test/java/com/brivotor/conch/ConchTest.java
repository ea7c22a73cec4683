package com.brivotor.conch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ConchTest {
	Context app;

	@Before
	public void setUp() {
		ShadowLog.stream = System.out;
		app = RuntimeEnvironment.getApplication();
	}

	// Starts Conch the way Android does: from the manifest's launcher entry.
	ActivityController<Conch> launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(Conch.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(Conch.class, intent).setup();
	}

	boolean logged(String message) {
		return ShadowLog.getLogsForTag(Conch.TAG).stream().anyMatch(l -> l.msg.equals(message));
	}

	@Test
	public void launchLoadsDefaultLibrary() {
		Conch conch = launch().get();
		assertSame(conch, JNIFunc.mContext);
		assertNotEquals(0, conch.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		assertTrue(logged("use default lib libconch.so"));
	}

	File download(String version) throws IOException {
		try (FileWriter writer = new FileWriter(new File(app.getFilesDir(), JNIFunc.VERSION_NAME))) {
			writer.write(version);
		}
		File lib = new File(app.getFilesDir(), JNIFunc.LIB_NAME);
		Files.copy(Paths.get("target/native/libleadingame.so"), lib.toPath());
		return lib;
	}

	@Test
	public void hotUpdateKeepsOnlyNewerCodeOfThisPackage() throws IOException {
		File lib = download("[1,5]");
		launch();
		assertTrue(lib.exists());
		assertTrue(logged("use update lib libconch.so"));
		for (String stale : new String[] {"[1,0]", "[2,5]", "not json"}) {
			lib.delete();
			download(stale);
			Robolectric.buildActivity(Conch.class).create();
			assertFalse(stale, lib.exists());
		}
	}
}
