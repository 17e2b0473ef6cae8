/*
 * Robolectric tests of AudioCacheService and the services it starts. They run against a local
 * HttpServer that answers each path with the path itself as the body. Each test starts a fresh
 * service, drives it with action intents, and reads the outcome from the broadcasts sent, from the
 * service's CacheStore methods and from the files on disk. Two tests build a FileDownloader or an
 * AudioCacheLoader by hand so they can destroy it in the middle of its blocking read.
 */
package com.lorsatra.piano.rohani;

import static com.lorsatra.piano.rohani.Host.P;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private HttpServer server;
	private String base;
	private final List<String> requests = new ArrayList<String>();
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, and base is built from the port chosen.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			final String path = exchange.getRequestURI().getPath();
			requests.add(path + " " + exchange.getRequestHeaders().getFirst("Accept"));
			final byte[] body = path.getBytes(StandardCharsets.UTF_8);
			// Paths ending in .html answer as HTML so the MIME check can reject them; all other
			// paths answer as audio/mpeg.
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// Paths under /missing answer 404 to exercise the HTTP status check.
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
			try(OutputStream out = exchange.getResponseBody()) { out.write(body); }
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// Start id 1 belongs to START; send uses 2 for every later command.
		controller = Robolectric.buildService(AudioCacheService.class, action("START")).create().startCommand(0, 1);
		service = controller.get();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private static Intent action(final String name) {
		return new Intent(P + "AudioCache.action." + name);
	}

	private void send(final Intent intent) throws Exception {
		// Delivers the command, then has Host run the services the command started, so their
		// broadcasts exist before the asserts.
		controller.withIntent(intent).startCommand(0, 2);
		Host.runStartedServices();
	}

	private void download(final String url, final boolean overwrite) throws Exception {
		send(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", url).putExtra(P + "extra.OVERWRITE", overwrite));
	}

	@Test
	public void startSendsEachStatusChangeToBroadcastAndListener() {
		final List<String> heard = new ArrayList<String>();
		service.setListener((uri, status) -> heard.add(uri + " " + status));
		service.setStatus("u", CacheItem.Status.QUEUED);
		Host.idle();
		// The listener hears the change, and so does the STATUS_CHANGE broadcast, which carries
		// the URI in FILE.
		assertEquals("[u QUEUED]", heard.toString());
		final Intent change = Host.last("AudioCache.broadcast.STATUS_CHANGE");
		assertEquals("QUEUED", change.getStringExtra(P + "extra.STATUS"));
		assertEquals("u", change.getStringExtra(P + "extra.FILE"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void boundClientReadsAndSetsItems() {
		final AudioCacheService bound = ((ServiceBinder<AudioCacheService>)service.onBind(action("START"))).getService();
		// Identity, not equality: the binder must hand out the running service itself.
		assertTrue(bound == service);
		bound.setPath("u", "/x/song.mp3");
		bound.setDownloaded("u", true);
		bound.updateItem("u", 40, CacheItem.Status.DOWNLOADING);
		assertTrue(service.hasItem("u"));
		assertEquals("song.mp3", service.getFileName("u"));
		assertEquals(40, service.getItem("u").progress);
		assertEquals(CacheItem.Status.DOWNLOADING, service.getStatus("u"));
		assertFalse(service.contains("v"));
		// An unknown URI reads as an empty item with status NONE.
		assertEquals(CacheItem.Status.NONE, service.getStatus("v"));
	}

	@Test
	public void downloadFetchesEachUrlIntoTheCacheFolder() throws Exception {
		download(base + "a.mp3", false);
		download(base + "b.mp3", false);
		assertEquals("[/a.mp3 audio/*, /b.mp3 audio/*]", requests.toString());
		for(String name : new String[] { "a.mp3", "b.mp3" }) {
			final String url = base + name;
			assertEquals(CacheItem.Status.DOWNLOADED, service.getStatus(url));
			final File file = new File(service.getFilePath(url));
			// Downloads land directly in the cache folder.
			assertEquals(service.getCacheDirPath(), file.getParent());
			// The server echoes the path, so the file's content shows which URL filled it.
			assertEquals("/" + name, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		}
		final List<Intent> sent = Host.broadcasts("AudioCache.broadcast.DOWNLOAD");
		// One DOWNLOADING and one DOWNLOADED broadcast for each of the two URLs, in that order.
		assertEquals(4, sent.size());
		assertEquals(P + "AudioCache.broadcast.DOWNLOADING", sent.get(0).getAction());
		assertEquals(P + "AudioCache.broadcast.DOWNLOADED", sent.get(1).getAction());
		assertEquals(service.getFilePath(base + "a.mp3"), sent.get(1).getStringExtra(P + "extra.TO_PATH"));
	}

	@Test
	public void heldItemIsNotFetchedAgainUnlessOverwriteIsAsked() throws Exception {
		final String url = base + "a.mp3";
		download(url, false);
		download(url, false);
		// The second request without OVERWRITE is answered from the cache, with READY and
		// ALREADY_IN_CACHE, and never reaches the server.
		assertEquals(1, requests.size());
		assertEquals(CacheItem.Status.READY, service.getStatus(url));
		assertEquals(url, Host.last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.FROM_URI"));
		download(url, true);
		assertEquals(2, requests.size());
		assertEquals(CacheItem.Status.DOWNLOADED, service.getStatus(url));
	}

	@Test
	public void serverErrorHtmlAnswerAndUnreachableHostGiveError() throws Exception {
		// Binding a socket and then closing it yields a local port with nothing listening, so the
		// connection is refused.
		final ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		final String unreachable = "http://127.0.0.1:" + closed.getLocalPort() + "/c.mp3";
		closed.close();
		final String[] urls = { base + "missing.mp3", base + "page.html", unreachable };
		// Matched as substrings: the 404 text goes on to the reason phrase, the type check reports
		// "text/html; charset=utf-8" in full, and a refused connection shows up as the exception's
		// class name.
		final String[] messages = { "HTTP 404", "Unacceptable MIME type text/html", "ConnectException" };
		for(int i = 0; i < urls.length; i++) {
			download(urls[i], false);
			assertEquals(CacheItem.Status.ERROR, service.getStatus(urls[i]));
			assertFalse(service.hasItem(urls[i]));
			// None of the three failures leaves a file at the item's path.
			assertFalse(new File(service.getFilePath(urls[i])).exists());
			final String file = Host.last("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE");
			// The test expects the error text in the FILE extra of the ERROR broadcast.
			assertTrue(file, file.contains(messages[i]));
		}
	}

	@Test
	public void nothingStartsWithoutNetworkOrUrl() throws Exception {
		// With no active network, and then with an empty URL, the service must start nothing: no
		// request, no item and no broadcast.
		shadowOf((ConnectivityManager)Host.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		download(base + "a.mp3", false);
		download("", false);
		assertTrue(requests.isEmpty());
		assertFalse(service.contains(base + "a.mp3"));
		assertTrue(Host.broadcasts("AudioCache.broadcast").isEmpty());
	}

	@Test
	public void downloadStoppedPartWayIsCancelled() throws Exception {
		final String url = base + "slow/a.mp3";
		final CountDownLatch halfSent = new CountDownLatch(1);
		final CountDownLatch stopped = new CountDownLatch(1);
		// Declares 20000 bytes but sends half and then waits, so the download is mid-read when the
		// test stops it.
		server.createContext("/slow", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, 20000);
			try(OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[10000]);
				out.flush();
				halfSent.countDown();
				stopped.await();
				out.write(new byte[10000]);
			} catch(InterruptedException e) {
				throw new IOException(e);
			}
		});
		// Only the command is delivered here; the FileDownloader it started is built by hand so
		// the test holds its controller.
		controller.withIntent(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", url)).startCommand(0, 2);
		final ServiceController<FileDownloader> downloader =
			Robolectric.buildService(FileDownloader.class, shadowOf(Host.app()).getNextStartedService()).create().startCommand(0, 1);
		assertTrue(halfSent.await(20, TimeUnit.SECONDS));
		// Destroying raises the downloader's cancelled flag, and the rest of the body is released
		// only afterwards, so the copy loop sees the flag before it can reach the end.
		downloader.destroy();
		stopped.countDown();
		Host.await(() -> service.getStatus(url) == CacheItem.Status.CANCELLED);
		// Cancelling removes the partial file.
		assertFalse(new File(service.getFilePath(url)).exists());
	}

	@Test
	public void deleteRemovesTheFileAndMakesTheItemReady() throws Exception {
		final String url = base + "a.mp3";
		download(url, false);
		final String path = service.getFilePath(url);
		send(action("DELETE").putExtra(P + "extra.FROM_URI", url));
		Host.await(() -> Host.last("AudioCache.broadcast.DELETED") != null);
		assertFalse(new File(path).exists());
		assertFalse(service.hasItem(url));
		// After the delete the item is READY and no longer marked downloaded.
		assertEquals(CacheItem.Status.READY, service.getStatus(url));
		assertEquals(path, Host.last("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
	}

	@Test
	public void deleteThatEndsAfterDestroyStillReportsDeleted() throws Exception {
		final String url = base + "a.mp3";
		download(url, false);
		final String path = service.getFilePath(url);
		// deleteItem starts the deletion, and destroying the service at once must not stop the
		// DELETED broadcast that follows.
		assertTrue(service.deleteItem(url));
		controller.destroy();
		Host.await(() -> Host.last("AudioCache.broadcast.DELETED") != null);
		assertFalse(new File(path).exists());
	}

	@Test
	public void fileThatCannotBeDeletedGivesError() throws Exception {
		// A folder that holds a file can't be deleted as a file
		final File folder = new File(service.getCacheDirPath(), "full");
		// Creating the inner entry leaves folder non-empty, so File.delete on it returns false.
		new File(folder, "inside").mkdirs();
		service.setPath("u", folder.getPath());
		service.setDownloaded("u", true);
		send(action("DELETE").putExtra(P + "extra.FROM_URI", "u"));
		Host.await(() -> Host.last("AudioCache.broadcast.ERROR") != null);
		assertTrue(folder.exists());
		final Intent error = Host.last("AudioCache.broadcast.ERROR");
		assertEquals("u", error.getStringExtra(P + "extra.FILE"));
		// The message is the app's unable_to_delete_file string filled in with the path.
		assertEquals(Host.app().getString(R.string.unable_to_delete_file, folder.getPath()), error.getStringExtra(P + "extra.ERROR_MESSAGE"));
	}

	@Test
	public void savedCacheLoadsBackInANewService() throws Exception {
		download(base + "a.mp3", false);
		download(base + "b.mp3", false);
		final String[] paths = { service.getFilePath(base + "a.mp3"), service.getFilePath(base + "b.mp3") };
		send(action("SAVE_CACHE").putExtra(P + "extra.FILENAME", "saved.dat"));
		assertEquals("saved.dat", Host.last("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
		// Destroyed so that the next service starts with an empty map.
		controller.destroy();

		controller = Robolectric.buildService(AudioCacheService.class, action("START")).create().startCommand(0, 1);
		final AudioCacheService fresh = controller.get();
		send(action("LOAD_CACHE").putExtra(P + "extra.FILENAME", "saved.dat"));
		assertNotNull(Host.last("AudioCache.broadcast.LOADED"));
		for(int i = 0; i < 2; i++) {
			final String url = base + (i == 0 ? "a.mp3" : "b.mp3");
			assertEquals(paths[i], fresh.getFilePath(url));
			assertEquals(CacheItem.Status.DOWNLOADED, fresh.getStatus(url));
			assertTrue(fresh.hasItem(url));
		}
		// The loaded map still reports its status changes
		fresh.setStatus(base + "a.mp3", CacheItem.Status.READY);
		Host.idle();
		assertEquals("READY", Host.last("AudioCache.broadcast.STATUS_CHANGE").getStringExtra(P + "extra.STATUS"));
	}

	@Test
	public void loadOfMissingFileGivesError() throws Exception {
		send(action("LOAD_CACHE").putExtra(P + "extra.FILENAME", "none.dat"));
		assertNotNull(Host.last("AudioCache.broadcast.ERROR"));
		// A missing file gives ERROR and never LOADED.
		assertNull(Host.last("AudioCache.broadcast.LOADED"));
	}

	@Test
	public void loadStoppedWhileReadingIsCancelled() throws Exception {
		// A pipe holds the loader in its read until the test has stopped it
		final File pipe = Host.app().getFileStreamPath("pipe.dat");
		// mkfifo fails if the folder is absent, so the folder is made first.
		pipe.getParentFile().mkdirs();
		// Needs a mkfifo command on the machine that runs the tests.
		assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
		final CountDownLatch opened = new CountDownLatch(1);
		final CountDownLatch stopped = new CountDownLatch(1);
		final Thread writer = new Thread(() -> {
			// Opening a pipe for writing waits until the loader opens it for reading, so opened
			// counts down only once the loader has reached its read.
			try(OutputStream out = new FileOutputStream(pipe)) {
				opened.countDown();
				// Holding the pipe open without writing keeps the loader's ObjectInputStream
				// waiting for its header.
				stopped.await();
			} catch(Exception e) {
				throw new RuntimeException(e);
			}
		});
		writer.start();
		controller.withIntent(action("LOAD_CACHE").putExtra(P + "extra.FILENAME", "pipe.dat")).startCommand(0, 2);
		final ServiceController<AudioCacheLoader> loader =
			Robolectric.buildService(AudioCacheLoader.class, shadowOf(Host.app()).getNextStartedService()).create().startCommand(0, 1);
		assertTrue(opened.await(20, TimeUnit.SECONDS));
		loader.destroy();
		// Closing the pipe makes the read fail after the stop, and the loader turns that ERROR
		// into CANCELLED.
		stopped.countDown();
		Host.await(() -> Host.last("AudioCache.broadcast.CANCELLED") != null);
		assertEquals("pipe.dat", Host.last("AudioCache.broadcast.CANCELLED").getStringExtra(P + "extra.FILENAME"));
		assertNull(Host.last("AudioCache.broadcast.ERROR"));
		writer.join();
	}

	@Test
	public void loadAskedForDuringASaveStartsWhenTheSaveEnds() throws Exception {
		service.setPath("u", "/x/u.mp3");
		// Neither command names a file, so both use the service's default file name.
		controller.withIntent(action("SAVE_CACHE")).startCommand(0, 2);
		controller.withIntent(action("LOAD_CACHE")).startCommand(0, 3);
		final Intent first = shadowOf(Host.app()).getNextStartedService();
		assertEquals(AudioCacheSaver.class.getName(), first.getComponent().getClassName());
		// The load waits while the save runs, so only the saver has been started.
		assertNull(shadowOf(Host.app()).peekNextStartedService());
		Host.run(first);
		Host.runStartedServices();
		// The default file name, as the LOADED broadcast reports it.
		assertEquals("com.lorsatra.piano.rohani_cache.dat", Host.last("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
		// The path set before the save comes back through the load.
		assertEquals("/x/u.mp3", service.getFilePath("u"));
	}

	@Test
	public void destroySavesTheMapToTheFileLastLoaded() throws Exception {
		send(action("SAVE_CACHE").putExtra(P + "extra.FILENAME", "last.dat"));
		// Loading last.dat makes it the file last loaded, which destroy then writes to.
		send(action("LOAD_CACHE").putExtra(P + "extra.FILENAME", "last.dat"));
		service.setPath("u", "/x/u.mp3");
		controller.destroy();
		// Lets the save started by destroy finish before a new service reads the file.
		Host.runStartedServices();

		controller = Robolectric.buildService(AudioCacheService.class, action("START")).create().startCommand(0, 1);
		send(action("LOAD_CACHE").putExtra(P + "extra.FILENAME", "last.dat"));
		assertEquals("/x/u.mp3", controller.get().getFilePath("u"));
	}

	@Test
	public void mapSurvivesAParcel() {
		final AudioCacheMap map = new AudioCacheMap();
		map.setPath("u", "/x/u.mp3");
		map.updateItem("u", 7, CacheItem.Status.DOWNLOADED);
		map.setDownloaded("u", true);
		final Parcel parcel = Parcel.obtain();
		// Goes through marshall and unmarshall, so CREATOR rebuilds the map from raw bytes.
		parcel.writeParcelable(map, 0);
		final byte[] bytes = parcel.marshall();
		parcel.recycle();
		final Parcel read = Parcel.obtain();
		read.unmarshall(bytes, 0, bytes.length);
		read.setDataPosition(0);
		final AudioCacheMap copy = read.readParcelable(AudioCacheMap.class.getClassLoader());
		read.recycle();
		final CacheItem item = copy.getItem("u");
		assertArrayEquals(new Object[] { "/x/u.mp3", 7, CacheItem.Status.DOWNLOADED, true },
			new Object[] { item.path, item.progress, item.status, item.downloaded });
	}
}
