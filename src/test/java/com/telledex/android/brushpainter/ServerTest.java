package com.telledex.android.brushpainter;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.telledex.android.brushpainter.engine.DrawingLayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

import jp.co.telteno.tabpaint.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Content-server jobs against the stand-in (stubs/ContentServerStub.java): log in, save as new, save, open by a link. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
	/**
	 * A fresh folder per test; holds the server's data folder and its output log.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Process server;
	/**
	 * Base of the server's web service, ending in /ws/v1/; browserKey appends its request path to
	 * it.
	 */
	private String base;
	/**
	 * Server data root: state.properties, and content/1/ with the first content's uploaded files.
	 */
	private File data;
	private AppDriver d;

	/** Starts the stand-in on a free port with one account, alice:secret, and points the app at it. */
	@Before
	public void startServer() throws Exception {
		int port;
		// Binding port 0 lets the system choose a free port; the socket is closed again so the
		// server can bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		data = tmp.newFolder();
		// Runs the server's source file directly with the test JVM's own java; its arguments are
		// port, data folder and one user:password account, and its output goes to a temporary file
		// rather than a pipe nobody reads.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ContentServerStub.java",
				"" + port, data.getPath(), "alice:secret").redirectErrorStream(true).redirectOutput(tmp.newFile()).start();
		// Polls every 100 ms until a connection succeeds; after 60 s the last IOException is
		// rethrown.
		for (long end = System.currentTimeMillis() + 60000;; Thread.sleep(100)) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				break;
			} catch (IOException e) {
				if (System.currentTimeMillis() > end) throw e;
			}
		}
		base = "http://127.0.0.1:" + port + "/ws/v1/";
		// Written before any test calls AppDriver.start, so the app talks to this server.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("server_url", base).commit();
	}

	@After
	public void stopServer() throws InterruptedException {
		// destroy, then waitFor, so the process has ended before the next test starts its own.
		server.destroy();
		server.waitFor();
	}

	private void file(int entry) {
		d.click(R.id.toolFile);
		d.click(entry);
	}

	/** Waits out the progress dialogs, then gives what the app shows: a notice or an alert's message. */
	private String answer() {
		// Progress dialogs come and go during a request; waiting until the current dialog is no
		// longer one yields the final reply.
		d.waitFor(() -> !(d.dialog() instanceof ProgressDialog));
		Dialog g = d.dialog();
		// App notices carry an R.id.text view; without one the dialog is treated as an AlertDialog
		// and its message is read.
		TextView t = g.findViewById(R.id.text);
		return t != null ? t.getText().toString() : shadowOf((AlertDialog) g).getMessage().toString();
	}

	private String str(int id) {
		return d.activity.getString(id);
	}

	/** File → Log in as alice with the password. */
	private String login(String pass) {
		file(R.id.file_login);
		((EditText) d.dialog().findViewById(R.id.user_name)).setText("alice");
		((EditText) d.dialog().findViewById(R.id.password)).setText(pass);
		d.clickDialog(BUTTON_POSITIVE);
		return answer();
	}

	/** File → Save as new with the title. */
	private String saveNew(String title) {
		file(R.id.file_menu_save_new);
		((EditText) shadowOf((AlertDialog) d.dialog()).getView()).setText(title);
		d.clickDialog(BUTTON_POSITIVE);
		return answer();
	}

	/** A square of the colour at (at, at) on the current layer. */
	private void fill(int color, int at) {
		Paint p = new Paint();
		p.setColor(color);
		// Draws while holding the painter's SurfaceHolder as a lock, so the write does not
		// interleave with code holding the same lock.
		synchronized (d.activity.mPainter.getHolder()) {
			// A 100 px square from (at, at); fill(c, 100) covers 100..200, so 150,150 lies inside
			// it.
			new Canvas(d.activity.mLayer.currentLayer.bitmap).drawRect(at, at, at + 100, at + 100, p);
		}
	}

	private Bitmap stored(String name) throws IOException {
		// Content id 1 is the first content the server stores, so its files sit under content/1/.
		byte[] png = Files.readAllBytes(new File(data, "content/1/" + name).toPath());
		return BitmapFactory.decodeByteArray(png, 0, png.length);
	}

	private boolean saveEnabled() {
		d.click(R.id.toolFile);
		// Reads the Save entry's enabled state, then closes the menu by clicking the overlay.
		boolean on = d.view(R.id.file_menu_save).isEnabled();
		d.click(R.id.overlay);
		return on;
	}

	@Test
	public void logInShowsTheServersMessageThenLogsInAndIsOfferedNextTime() {
		d = AppDriver.start();
		// A wrong password shows clip_save_error followed by the server's own message.
		assertEquals(str(R.string.clip_save_error) + "Wrong id or password", login("wrong"));
		// Dismisses the error before the second attempt.
		d.clickDialog(BUTTON_POSITIVE);
		assertEquals(str(R.string.login_complete), login("secret"));
		d.click(R.id.toolFile);
		// Once logged in, Log in is disabled and Save as new enabled, while Save stays disabled
		// because nothing has been saved or opened yet.
		assertFalse(d.view(R.id.file_login).isEnabled());
		assertTrue(d.view(R.id.file_menu_save_new).isEnabled());
		assertFalse(d.view(R.id.file_menu_save).isEnabled());
		// Shuts the activity down fully so the next start reads only stored state.
		d.controller.pause().stop().destroy();

		d = AppDriver.start();
		file(R.id.file_login);
		// The login fields are filled from the previous successful login.
		assertEquals("alice", ((EditText) d.dialog().findViewById(R.id.user_name)).getText().toString());
		assertEquals("secret", ((EditText) d.dialog().findViewById(R.id.password)).getText().toString());
	}

	@Test
	public void saveAsNewStoresTheLayersThenSaveOverwritesAfterAsking() throws Exception {
		d = AppDriver.start();
		login("secret");
		fill(0xFFFF0000, 100);
		// A title with &, ', %, + and / checks that it reaches the server unchanged.
		assertEquals(str(R.string.save_complete), saveNew("Tom & Jerry's 50% +1/2"));
		// state.properties keeps the titles by content id.
		Properties st = new Properties();
		try (InputStream in = new FileInputStream(new File(data, "state.properties"))) {
			st.load(in);
		}
		assertEquals("Tom & Jerry's 50% +1/2", st.getProperty("title.1"));
		// The one painted layer is stored as default_layer001.png with the same pixels.
		assertTrue(d.activity.mLayer.currentLayer.bitmap.sameAs(stored("default_layer001.png")));
		assertEquals(0, AppDriver.openFiles(ImageManager.FILE_NAME));
		// Five layer files are stored though only one was painted; layer 5 is blank at the
		// square's centre.
		assertEquals(0, stored("default_layer005.png").getPixel(150, 150));
		assertTrue(new String(Files.readAllBytes(new File(data, "content/1/info.xml").toPath()),
				StandardCharsets.UTF_8).contains("<file>default_layer005.png</file>"));
		assertTrue(saveEnabled());

		// the content changed on the server since it was opened (the save above): Save asks first
		fill(0xFF0000FF, 300);
		// A change was saved since this content was opened, so after the first confirmation the
		// app asks confirm_override.
		file(R.id.file_menu_save);
		d.clickDialog(BUTTON_POSITIVE);
		assertEquals(str(R.string.confirm_override), answer());
		// Declining stores nothing: no layer001.png appears.
		d.clickDialog(BUTTON_NEGATIVE);
		assertFalse(new File(data, "content/1/layer001.png").exists());
		file(R.id.file_menu_save);
		d.clickDialog(BUTTON_POSITIVE);
		assertEquals(str(R.string.confirm_override), answer());
		// Accepting overwrites, storing the current layer as layer001.png.
		d.clickDialog(BUTTON_POSITIVE);
		assertEquals(str(R.string.save_complete), answer());
		assertTrue(d.activity.mLayer.currentLayer.bitmap.sameAs(stored("layer001.png")));
	}

	@Test
	public void aFailedUploadIsReportedAndNothingIsStored() throws Exception {
		d = AppDriver.start();
		login("secret");
		// the server can't store uploads: a plain file stands where its upload folder goes
		new File(data, "reserve").createNewFile();
		// The shown error begins with clip_save_error; the rest depends on the failure.
		String said = saveNew("Lost");
		assertTrue(said, said.startsWith(str(R.string.clip_save_error)));
		// No content folder is created for the failed save.
		assertFalse(new File(data, "content/1").exists());
	}

	/** A login to the stand-in outside the app, as the site that makes the link does: its browser key. */
	private String browserKey() throws IOException {
		// Posts multipart form data by hand with boundary b: each field is one part, and --b--
		// ends the body.
		HttpURLConnection c = (HttpURLConnection) new URL(base + "getBrowserKey/a/cp4cAzsS05").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
		try (OutputStream out = c.getOutputStream()) {
			for (String[] f : new String[][] {{"version", "20111213"}, {"id", "alice"}, {"password", "secret"}})
				out.write(("--b\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1] + "\r\n")
						.getBytes(StandardCharsets.UTF_8));
			out.write("--b--\r\n".getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			// Keeps the text between the browserkey tags, with (?s) letting . cross line breaks;
			// if the tags are missing, the whole body is returned unchanged.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?s).*<browserkey>(.*)</browserkey>.*", "$1");
		}
	}

	private static AppDriver open(String link) {
		// Launches the activity with a VIEW intent for the link, as tapping the link would.
		return AppDriver.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
	}

	@Test
	public void aLinkOpensTheSavedLayersEachInItsPlace() throws Exception {
		d = AppDriver.start();
		login("secret");
		fill(0xFFFF0000, 100);
		d.click(R.id.toolLayer);
		d.click(R.id.new_layer);
		d.click(R.id.overlay);
		fill(0xFF0000FF, 150);
		// Immutable copies of layers 0 and 1, taken before the app is closed, to compare with what
		// the link loads.
		Bitmap top = d.activity.mLayer.layerList.get(0).bitmap.copy(Bitmap.Config.ARGB_8888, false);
		Bitmap bottom = d.activity.mLayer.layerList.get(1).bitmap.copy(Bitmap.Config.ARGB_8888, false);
		saveNew("Two");
		d.controller.pause().stop().destroy();

		// The link asks for 300 by 400, but the canvas opened has the saved 600 by 800.
		d = open("paintcanvas://open?browserkey=" + browserKey() + "&width=300&height=400");
		// The drawing thread exists once the canvas has been set up after loading.
		d.waitFor(() -> d.activity.mPainter.drawingThread != null);
		List<DrawingLayer.Layer> layers = d.activity.mLayer.layerList;
		assertEquals(600, d.activity.mLayer.canvasWidth);
		assertEquals(800, d.activity.mLayer.canvasHeight);
		// five layers as saved, the two painted ones at the bottom in their order, the padding empty above
		assertEquals(5, layers.size());
		// Saved index 1 comes back at index 4 and index 0 at index 3, with index 0 now empty
		// padding.
		assertTrue(bottom.sameAs(layers.get(4).bitmap));
		assertTrue(top.sameAs(layers.get(3).bitmap));
		assertEquals(0, layers.get(0).bitmap.getPixel(150, 150));
		// opened as it is on the server: Save is offered and saves without asking
		assertTrue(saveEnabled());
		file(R.id.file_menu_save);
		d.clickDialog(BUTTON_POSITIVE);
		assertEquals(str(R.string.save_complete), answer());
		// The layer saved from index 1 is now stored as layer001.png.
		assertTrue(bottom.sameAs(stored("layer001.png")));
	}

	@Test
	public void aLinkToContentThatLostALayerFileOpensNothing() throws Exception {
		d = AppDriver.start();
		login("secret");
		fill(0xFFFF0000, 100);
		saveNew("One");
		d.controller.pause().stop().destroy();
		// Removes one stored layer file so the content is incomplete.
		new File(data, "content/1/default_layer001.png").delete();

		d = open("paintcanvas://open?browserkey=" + browserKey() + "&width=300&height=400");
		d.waitFor(() -> d.activity.mPainter.drawingThread != null);
		// Nothing was loaded: the canvas keeps the link's width of 300 and a single layer.
		assertEquals(300, d.activity.mLayer.canvasWidth);
		assertEquals(1, d.activity.mLayer.layerList.size());
	}

	@Test
	public void aLinkWithAnUnknownKeyShowsTheServersMessageAndContinuesAtTheLinksSize() {
		d = open("paintcanvas://open?browserkey=stale&width=300&height=400");
		// An unknown key gives clip_init_error followed by the server's message.
		assertEquals(str(R.string.clip_init_error) + "Unknown browser key, please log in again", answer());
		// Declining lets the app go on with a blank canvas at the link's size.
		d.clickDialog(BUTTON_NEGATIVE);
		d.waitFor(() -> d.activity.mPainter.drawingThread != null);
		assertEquals(300, d.activity.mLayer.canvasWidth);
		assertEquals(1, d.activity.mLayer.layerList.size());
	}
}
