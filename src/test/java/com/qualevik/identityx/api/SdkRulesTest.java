/*
 * Each test drives one SDK class directly with hand-built input, a Robolectric shadow or a
 * loopback HTTP server, and asserts on the result or on the exception thrown. Where work ends on
 * another thread, the result goes into a LinkedBlockingQueue that is polled for at most Host.WAIT
 * milliseconds, so a missing callback fails the test instead of hanging it. The tests share no
 * state, and the only one that needs an install's saved settings creates a fresh install first.
 */
package com.qualevik.identityx.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;

import com.qualevik.Host;
import com.qualevik.api.Http;
import com.qualevik.api.Locator;
import com.qualevik.identityx.Cryptography;
import com.qualevik.identityx.FileUtils;
import com.qualevik.identityx.api.network.PostRequest;
import com.qualevik.identityx.api.network.Response;
import com.qualevik.identityx.api.network.WebServiceRequest;
import com.qualevik.identityx.api.platform.Audio;
import com.qualevik.identityx.api.platform.Files;
import com.qualevik.identityx.api.platform.Image;
import com.qualevik.identityx.api.script.IXDefaultScriptHandler;
import com.qualevik.identityx.api.script.IXFactor;
import com.qualevik.identityx.api.script.IXFactorProperties;
import com.qualevik.identityx.api.script.IXScript;
import com.qualevik.identityx.api.script.IXScriptRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The identity SDK's rules under the capture steps and requests: the script runner, factor
 * settings, the microphone recorder, picture sizes, the file helpers, requests and their replies,
 * QR codes and the locator.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {

	/**
	 * Holds a single capture item: a text factor with id q1 and an empty qa layout, so each run
	 * has exactly one factor to handle.
	 */
	private static final String SCRIPT = "{\"questions\":{\"version\":\"1.0\",\"language\":\"en\",\"capture\":["
			+ "{\"factor\":\"text\",\"_id\":\"q1\",\"layout\":{\"type\":\"qa\",\"items\":[]}}]}}";

	@Test
	public void scriptRunnerRunsAgainAfterCompletingAndEndsWhenStoppedBeforeItWaits() throws Exception {
		IXScriptRunner runner = new IXScriptRunner(SCRIPT);
		// Receives the cancelled flag from scriptCompleted; a poll that times out returns null,
		// which fails the equality checks below.
		LinkedBlockingQueue<Boolean> completed = new LinkedBlockingQueue<Boolean>();
		// Reports every factor as unsupported; the asserts below expect each run with it to
		// complete with cancelled false.
		IXDefaultScriptHandler skipping = new IXDefaultScriptHandler(null) {
			@Override
			public boolean isSupported(IXFactor factor) {
				return false;
			}

			@Override
			public void scriptCompleted(IXScript script, boolean cancelled) {
				completed.add(cancelled);
			}
		};
		runner.run(skipping);
		assertEquals(false, completed.poll(Host.WAIT, TimeUnit.MILLISECONDS));
		// Runs the same runner instance again after it completed, which must also complete
		// uncancelled.
		runner.run(skipping);
		assertEquals(false, completed.poll(Host.WAIT, TimeUnit.MILLISECONDS));

		// A handler that gives up on the factor at once stops the script before the runner waits.
		runner.run(new IXDefaultScriptHandler(null) {
			@Override
			public void scriptCaptureFactor(IXScript script, IXFactor factor) {
				// Stops the runner from inside the capture callback, before the runner starts
				// waiting for the factor; completion must then report cancelled true.
				runner.stop();
			}

			@Override
			public void scriptCompleted(IXScript script, boolean cancelled) {
				completed.add(cancelled);
			}
		});
		assertEquals(true, completed.poll(Host.WAIT, TimeUnit.MILLISECONDS));
	}

	@Test
	public void audioSectionWithoutSampleRateKeepsTheDefault() throws Exception {
		// The audio section lists encodings but no sample rate, so the getter must fall back to
		// 8000.
		IXFactorProperties properties = new IXFactorProperties(
				new org.json.me.JSONObject("{\"audio\":{\"encodings\":[\"pcm\"]}}"));
		assertEquals(8000, properties.getAudioSampleRate());
	}

	@Test
	public void recorderRecordsAgainAfterStop() throws Exception {
		// Paces each read at 10 ms like a live microphone, writes one nonzero sample and returns
		// at most 80 shorts; an interrupt ends the read with 0 samples.
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					return 0;
				}
				data[offset] = 1000;
				return Math.min(size, 80);
			}
		});
		Audio audio = new Audio();
		// Two recordings on one Audio object: the second, after a stop, must still yield WAV data.
		assertNotNull(record(audio));
		assertNotNull(record(audio));
	}

	private static byte[] record(Audio audio) throws InterruptedException {
		audio.start();
		// Lets the recorder read from the 10 ms source for 200 ms before stopping.
		Thread.sleep(200);
		audio.stop();
		return audio.getWavData();
	}

	@Test
	public void pictureOfTheRightWidthButAnotherHeightIsScaled() {
		// The width matches the 640 target but the height of 300 differs from 480, so resize must
		// still scale the picture to a height of 480.
		Bitmap picture = Bitmap.createBitmap(640, 300, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		byte[] resized = Image.resize(jpeg.toByteArray(), 640, 480, 90);
		assertEquals(480, BitmapFactory.decodeByteArray(resized, 0, resized.length).getHeight());
	}

	@Test
	public void fileHelpersReportFailures() {
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		// The parent directory "missing" doesn't exist and a directory can't be read as a file;
		// both failures must surface as IOException.
		assertThrows(IOException.class, () -> Files.write(new File(dir, "missing/file").getPath(), new byte[] {1}));
		assertThrows(IOException.class, () -> Files.read(dir.getPath()));
	}

	@Test
	public void serviceRequestClosesItsMultipartBodyAndReadsAnIndentedReply() throws Exception {
		// Creates a new install first, so the requests are built after its settings are saved.
		Install.fresh(Install.newCode());
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// With the third argument true, the written body must end with the closing multipart
		// boundary.
		new WebServiceRequest("/x", "Ping", true).write(body);
		assertTrue(body.toString().endsWith("--boundary--\r\n"));

		// Newlines and indentation between the elements must not stop the reply from being read as
		// valid; the text is ASCII, so its length equals its byte count.
		String reply = "<Envelope>\n  <Body>\n    <PingResponse>\n      <ReturnCode>0</ReturnCode>\n    </PingResponse>\n  </Body>\n</Envelope>";
		Response response = new WebServiceRequest("/x", "Ping").read(new ByteArrayInputStream(reply.getBytes()), reply.length());
		assertTrue(response.isValid());
	}

	@Test
	public void uploadReportsWhatTheSourceOrServerFailed() throws Exception {
		// Port 0 lets the system choose a free loopback port; the handler queues each request body
		// and answers 200 with no body (length -1).
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<byte[]>();
		server.createContext("/", exchange -> {
			received.add(exchange.getRequestBody().readAllBytes());
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		File file = File.createTempFile("upload", ".bin");
		byte[] content = new byte[3000];
		Arrays.fill(content, (byte) 7);
		java.nio.file.Files.write(file.toPath(), content);
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/file";
		try {
			Http.put(url, file);
			assertArrayEquals(content, received.poll(Host.WAIT, TimeUnit.MILLISECONDS));
		} finally {
			server.stop(0);
		}
		// Once the server has stopped, the same PUT must throw instead of passing silently.
		assertThrows(IOException.class, () -> Http.put(url, file));

		// Yields the 3000 bytes, then throws on the next read, so the body write must fail with
		// IOException partway through.
		InputStream broken = new SequenceInputStream(new ByteArrayInputStream(content), new InputStream() {
			@Override
			public int read() throws IOException {
				throw new IOException("card removed");
			}
		});
		assertThrows(IOException.class, () -> new PostRequest(url, broken).write(new ByteArrayOutputStream()));
	}

	@Test
	public void qrCodeValuesKeepEncodedSeparatorsAndACodeWithoutActionMatchesNone() throws Exception {
		// The values carry percent-encoded separators; decoding must keep them inside the value,
		// for example ab%26c%3D%3D becomes ab&c== instead of splitting at the &.
		IXQRCodeParser code = new IXQRCodeParser("ixid://sponsor?sc=ab%26c%3D%3D&dg=https%3A%2F%2Fgw%2Fp%3Fa%3Db");
		assertTrue(code.isSponsoredEnrollment());
		assertEquals("ab&c==", code.getCode());
		assertEquals("https://gw/p?a=b", code.getDeviceGatewayUrl());
		// A code with no query or action part must not count as an enrollment.
		assertFalse(new IXQRCodeParser("ixid://enroll").isEnrollment());
	}

	@Test
	public void replyValuesReadTheirOwnKeys() {
		IXDictionary dict = new IXDictionary();
		// Only the PIN flag is true, so isDuressPINCaptured must read its own key and give false;
		// an absent Latitude reads as 0.
		dict.put("IsPINCaptured", "true");
		dict.put("IsDuressPINCaptured", "false");
		assertFalse(new IXResponse(dict).isDuressPINCaptured());
		assertEquals(0, dict.getDoubleFromString("Latitude"), 0);
		// A trailing slash still gives the last segment, c; the hex string pads byte 1 to 01 and
		// writes 0xab in lower case.
		assertEquals("c", FileUtils.parseName("a/b/c/"));
		assertEquals("01ab", Cryptography.getHexString(new byte[] {1, (byte) 0xab}));
	}

	@Test
	public void locatorLocatingAgainKeepsOneListener() throws Exception {
		Host.reset();
		Activity activity = Robolectric.setupActivity(Activity.class);
		int[] calls = {0};
		Locator locator = Locator.getLocator(activity, 0);
		// Locating twice and then stopping must leave no listener behind, so the fix simulated
		// after stop reaches neither callback once Host.idle has run the pending tasks.
		locator.locate(() -> calls[0]++);
		locator.locate(() -> calls[0]++);
		locator.stop();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(48.8584);
		fix.setLongitude(2.2945);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		Host.idle();
		assertEquals(0, calls[0]);
	}
}
