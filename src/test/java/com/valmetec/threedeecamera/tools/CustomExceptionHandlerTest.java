package com.valmetec.threedeecamera.tools;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.valmetec.stubs.DepthServer;
import com.valmetec.threedeecamera.httpinterface.HttpInterface;
import com.valmetec.threedeecamera.httpinterface.RetrieveServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomExceptionHandlerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	DepthServer server = new DepthServer();
	String relay = RetrieveServer.relay_url;
	Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
	// the default handler before the app's: it must still get the exception
	AtomicReference<Throwable> handedOn = new AtomicReference<Throwable>();
	Activity activity;

	@Before
	public void setUp() throws Exception {
		server.start();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.set(e));
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
		RetrieveServer.relay_url = relay;
		HttpInterface.server_urls = null;
		Thread.setDefaultUncaughtExceptionHandler(handler);
	}

	@Test
	public void uncaughtExceptionIsReportedToTheFirstServer() throws Exception {
		RetrieveServer.relay_url = server.relayUrl();
		AppControl.init(activity);
		for (int i = 0; i < 300 && !(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		Thread crashing = new Thread(() -> { throw new IllegalStateException("crash 42"); }, "crashing");
		crashing.start();
		crashing.join();

		List<String> reports = server.stacktraces();
		assertEquals(1, reports.size());
		assertTrue(reports.get(0), reports.get(0).contains("IllegalStateException: crash 42"));
		assertTrue(reports.get(0), reports.get(0).contains("Version: " + AppControl.versionName));
		assertEquals("crash 42", handedOn.get().getMessage());
	}

	@Test
	public void reportIsWrittenUnderTheLocalPath() throws Exception {
		CustomExceptionHandler.gatherBasicInfos(activity);
		new CustomExceptionHandler(folder.getRoot().getPath(), null).uncaughtException(Thread.currentThread(), new RuntimeException("local 7"));

		File[] written = folder.getRoot().listFiles();
		assertEquals(1, written.length);
		assertTrue(new String(Files.readAllBytes(written[0].toPath()), "UTF-8").contains("RuntimeException: local 7"));
		assertEquals("local 7", handedOn.get().getMessage());
		assertTrue(server.stacktraces().isEmpty());
	}
}
