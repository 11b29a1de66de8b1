package org.quavilia.taxi42.mobile.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.quavilia.taxi42.mobile.driver.util.FileUtils;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class Log42Test {

	@Test
	public void keepsLinesForTheLogScreenAndArchivesThem() throws Exception {
		Log42.clear();
		List<String> events = new ArrayList<>();
		Log42.setListener(new Log42.Listener() {
			@Override
			public void itemAdded(int index) {
				events.add("+" + index);
			}

			@Override
			public void itemRemoved(int index) {
				events.add("-" + index);
			}
		});
		Log42.d("на главном потоке");
		Thread worker = new Thread(() -> Log42.e("из фона", new IllegalStateException("сбой")));
		worker.start();
		worker.join();
		// a line logged off the main thread reaches the list through the main looper
		assertEquals(1, Log42.getLogItems().size());
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("+0", "+1"), events);
		assertTrue(Log42.getLogItems().get(1).endsWith("E из фона: java.lang.IllegalStateException: сбой"));

		File file = FileUtils.makeFile(RuntimeEnvironment.getApplication(), "applog.zip");
		FileUtils.zipStringToFile(file, String.join("\n", Log42.getLogItems()), "log42.txt");
		try (ZipFile zip = new ZipFile(file)) {
			String text = new String(zip.getInputStream(zip.getEntry("log42.txt")).readAllBytes(), StandardCharsets.UTF_8);
			assertEquals(String.join("\n", Log42.getLogItems()), text);
		}

		Log42.clear();
		assertEquals(List.of("+0", "+1", "-1", "-0"), events);
		Log42.setListener(null);
	}
}
