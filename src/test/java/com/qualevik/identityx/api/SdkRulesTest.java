package com.qualevik.identityx.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.qualevik.Host;
import com.qualevik.identityx.api.platform.Audio;
import com.qualevik.identityx.api.platform.Files;
import com.qualevik.identityx.api.platform.Image;
import com.qualevik.identityx.api.script.IXDefaultScriptHandler;
import com.qualevik.identityx.api.script.IXFactor;
import com.qualevik.identityx.api.script.IXFactorProperties;
import com.qualevik.identityx.api.script.IXScript;
import com.qualevik.identityx.api.script.IXScriptRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The identity SDK's rules under the capture steps: the script runner, factor settings, the
 * microphone recorder, picture sizes and the file helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {

	private static final String SCRIPT = "{\"questions\":{\"version\":\"1.0\",\"language\":\"en\",\"capture\":["
			+ "{\"factor\":\"text\",\"_id\":\"q1\",\"layout\":{\"type\":\"qa\",\"items\":[]}}]}}";

	@Test
	public void scriptRunnerRunsAgainAfterCompletingAndEndsWhenStoppedBeforeItWaits() throws Exception {
		IXScriptRunner runner = new IXScriptRunner(SCRIPT);
		LinkedBlockingQueue<Boolean> completed = new LinkedBlockingQueue<Boolean>();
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
		runner.run(skipping);
		assertEquals(false, completed.poll(Host.WAIT, TimeUnit.MILLISECONDS));

		// A handler that gives up on the factor at once stops the script before the runner waits.
		runner.run(new IXDefaultScriptHandler(null) {
			@Override
			public void scriptCaptureFactor(IXScript script, IXFactor factor) {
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
		IXFactorProperties properties = new IXFactorProperties(
				new org.json.me.JSONObject("{\"audio\":{\"encodings\":[\"pcm\"]}}"));
		assertEquals(8000, properties.getAudioSampleRate());
	}

	@Test
	public void recorderRecordsAgainAfterStop() throws Exception {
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
		assertNotNull(record(audio));
		assertNotNull(record(audio));
	}

	private static byte[] record(Audio audio) throws InterruptedException {
		audio.start();
		Thread.sleep(200);
		audio.stop();
		return audio.getWavData();
	}

	@Test
	public void pictureOfTheRightWidthButAnotherHeightIsScaled() {
		Bitmap picture = Bitmap.createBitmap(640, 300, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		byte[] resized = Image.resize(jpeg.toByteArray(), 640, 480, 90);
		assertEquals(480, BitmapFactory.decodeByteArray(resized, 0, resized.length).getHeight());
	}

	@Test
	public void fileHelpersReportFailures() {
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		assertThrows(IOException.class, () -> Files.write(new File(dir, "missing/file").getPath(), new byte[] {1}));
		assertThrows(IOException.class, () -> Files.read(dir.getPath()));
	}
}
