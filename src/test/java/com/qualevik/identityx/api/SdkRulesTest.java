package com.qualevik.identityx.api;

import static org.junit.Assert.assertEquals;


import com.qualevik.Host;
import com.qualevik.identityx.api.script.IXDefaultScriptHandler;
import com.qualevik.identityx.api.script.IXFactor;
import com.qualevik.identityx.api.script.IXFactorProperties;
import com.qualevik.identityx.api.script.IXScript;
import com.qualevik.identityx.api.script.IXScriptRunner;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The identity SDK's rules under the capture steps: the script runner and factor settings.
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
}
