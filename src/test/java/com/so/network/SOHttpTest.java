/*
 * Exercises SOHttp.downloadFile against the local test backend. It starts two downloads to the
 * same path and then a lone request for a file the backend lacks. The Events listener records
 * every callback in order, so the test can compare the exact sequence of progress, done and error
 * reports.
 */
package com.so.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zh.bhmm.retailer.TestBackend;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** File download from the stand-in's /files/. */
@RunWith(RobolectricTestRunner.class)
public class SOHttpTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A CopyOnWriteArrayList lets callbacks append from whatever thread delivers them while the
	 * test thread polls last().
	 */
	static class Events implements FileDownloadListener {
		final List<String> log = new CopyOnWriteArrayList<>();
		public void onDownloadDone(String path) { log.add("done " + path); }
		public void onProgress(int at, int total) { log.add(at + "/" + total); }
		public void onError(String err) { log.add("error " + err); }
		String last() { return log.isEmpty() ? null : log.get(log.size() - 1); }
	}

	@Test
	public void downloadsIntoPathAndReportsProgressDoneAndErrors() throws Exception {
		String base = "http://127.0.0.1:" + TestBackend.reset().port() + "/files/";
		String path = new File(tmp.getRoot(), "sub/logo.png").getPath();
		Events first = new Events(), second = new Events();
		// The second call names a missing file but targets the same path while the first download
		// is still running. The asserts show it takes over the callbacks: the first listener hears
		// nothing, and the second gets the logo's progress and done.
		SOHttp.downloadFile(RuntimeEnvironment.getApplication(), base + "logo.png", "", path, first);
		SOHttp.downloadFile(RuntimeEnvironment.getApplication(), base + "nothing", "", path, second);
		TestBackend.waitFor(() -> ("done " + path).equals(second.last()));
		byte[] want = Files.readAllBytes(Paths.get("stubs/server/files/logo.png"));
		assertArrayEquals(want, Files.readAllBytes(Paths.get(path)));
		// Progress opens with 0/0, then one report at the full length, e.g. n/n for an n-byte
		// file, and ends with done.
		assertEquals(List.of("0/0", want.length + "/" + want.length, "done " + path), second.log);
		assertNull(first.last());

		// Once the earlier download has finished, a request for the missing file really runs and
		// yields only the error callback.
		Events missing = new Events();
		SOHttp.downloadFile(RuntimeEnvironment.getApplication(), base + "nothing", "", path, missing);
		TestBackend.waitFor(() -> missing.last() != null);
		assertEquals(List.of("error 网络错误"), missing.log);
	}
}
