package com.qualevik.identityx.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.qualevik.Host;
import com.qualevik.Journeys;
import com.qualevik.identityx.SessionState;
import com.qualevik.identityx.api.IXError;
import com.qualevik.identityx.api.platform.Audio;
import com.qualevik.identityx.api.script.IXFactorLayoutItem;
import com.qualevik.identityx.ui.camera.view.CameraPreview;
import com.qualevik.identityx.ui.capture.CommitProcessor;
import com.qualevik.identityx.ui.capture.fragments.ScriptFragment;
import com.zenrivio.personallocker.R;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import standin.Gateway;
import standin.StandIns;

/**
 * The capture steps beyond the PIN, each in an enrollment through CaptureActivity as the app starts
 * it (the gateway's policy asking for the factor), with the host's camera, microphone and position
 * standing in for the device's; the gateway stand-in tells what it received.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CaptureFactorsTest.DeviceCamera.class)
public class CaptureFactorsTest {

	private static final String PIN = "135790";

	/** The activation code of the test's vault, the screen that started the enrollment. */
	private String code;
	private Activity home;

	@Before
	public void setUp() throws Exception {
		Host.reset();
		DeviceCamera.lastOpened = -1;
		DeviceCamera.previewSizes = null;
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
	}

	@After
	public void tearDown() throws Exception {
		StandIns.start().setFactors();
	}

	@Test
	public void faceIsTakenWithTheFrontCameraAndEnrolled() throws Exception {
		Activity capture = enrollWith("face");
		assertTrue(Host.await(() -> Host.shows(capture, "Starting the camera..."), Host.WAIT));
		wait(1);
		tap(capture, R.id.takePhotoButton);
		wait(4); // the countdown, then focus and picture
		assertEquals(1, DeviceCamera.lastOpened);
		assertTrue(capture.findViewById(R.id.photo).isShown());
		tap(capture, R.id.retakePhotoButton);
		assertTrue(capture.findViewById(R.id.takePhotoButton).isShown());
		tap(capture, R.id.takePhotoButton);
		wait(4);
		assertTrue(capture.findViewById(R.id.photo).isShown());
		Thread.sleep(500); // the user looks at the photo (quicker taps count as a double tap)
		tap(capture, R.id.useThisPhotoButton);
		assertEquals(Set.of("face"), enrolled(capture));
	}

	@Test
	public void palmIsTakenWithTheRearCameraAndEnrolled() throws Exception {
		Activity capture = enrollWith("palm");
		tap(capture, R.id.takePhotoButton);
		Activity camera = Host.next(capture);
		assertEquals(0, DeviceCamera.lastOpened);
		Host.click(camera, "Take Picture");
		wait(1);
		assertTrue(camera.isFinishing());
		// the rear camera's sensor is turned 90 degrees: the picture is to be turned back 270
		assertEquals(270, shadowOf(camera).getResultIntent().getIntExtra("camera.orientation", -1));
		Host.back(camera);
		assertNotNull(((ImageView) capture.findViewById(R.id.photo)).getDrawable());
		assertEquals(Set.of("palm"), enrolled(capture));
	}

	@Test
	public void voiceIsRecordedPhraseByPhraseAndEnrolled() throws Exception {
		ShadowAudioRecord.setSourceProvider(record -> new Voice());
		Activity capture = enrollWith("voice");
		speak(capture);
		assertFalse(Host.shows(capture, "Please wait..."));
		assertEquals(Set.of("voice"), enrolled(capture));
	}

	@Test
	public void aLouderVoiceLightsMoreBars() {
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		screen.setContentView(R.layout.capture_voice);
		assertEquals(1, barsLit(screen, 1));
		assertTrue(barsLit(screen, 10) < barsLit(screen, 12));
	}

	@Test
	public void captureRecreatedOnItsSecondStepGoesOnFromThere() throws Exception {
		ShadowAudioRecord.setSourceProvider(record -> new Voice());
		Activity first = enrollWith("voice");
		assertTrue(Host.await(() -> Host.shows(first, "Phrase 1 of 3"), Host.WAIT));
		Activity capture = Host.recreate(first);
		assertTrue(Host.texts(capture).toString(), Host.shows(capture, "Step 2 of 2"));
		assertEquals(1, ((ViewGroup) capture.findViewById(R.id.mainFragmentContainer)).getChildCount());
		speak(capture);
		assertEquals(Set.of("voice"), enrolled(capture));
	}

	@Test
	public void locationIsEstablishedOnceShownAndEnrolled() throws Exception {
		Activity capture = enrollWith("location", "script");
		assertTrue(Host.await(() -> Host.shows(capture, "Finding your location..."), Host.WAIT));
		LocationManager locations = (LocationManager) capture.getSystemService(Context.LOCATION_SERVICE);
		Location fix = fix(48.8584, 2.2945);
		long end = System.currentTimeMillis() + Host.WAIT;
		while (!Host.shows(capture, "Location Established") && System.currentTimeMillis() < end) {
			// task by task, so the tap below comes before the screen moves on to the next step
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				shadowOf(locations).simulateLocation(fix);
			} else {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
		}
		capture.findViewById(R.id.showLocation).performClick();
		Activity map = Host.start(shadowOf(capture).getNextStartedActivity());
		assertTrue(Host.texts(map).toString(), Host.shows(map, "Latitude: 48.8584") && Host.shows(map, "Longitude: 2.2945"));
		assertTrue(Host.await(() -> Host.shows(capture, "Question 1 of 2"), Host.WAIT));
		shadowOf(locations).simulateLocation(fix(48.8585, 2.2946)); // the GPS goes on reporting
		Host.idle();
		answer(capture, 1, "Name of your first pet", "Rex");
		answer(capture, 2, "City where you were born", "Lyon");
		assertEquals(Set.of("location", "script"), enrolled(capture));
	}

	@Test
	public void secretQuestionsAreAnsweredAndEnrolledAnEmptyAnswerRefused() throws Exception {
		Activity capture = enrollWith("script");
		assertTrue(Host.await(() -> Host.shows(capture, "Question 1 of 2"), Host.WAIT));
		tap(capture, R.id.continueButton);
		assertEquals("Please enter an answer.", ShadowToast.getTextOfLatestToast());
		assertTrue(Host.shows(capture, "Question 1 of 2"));
		answer(capture, 1, "Name of your first pet", "Rex");
		answer(capture, 2, "City where you were born", "Lyon");
		enrolled(capture);
		assertEquals(Map.of("pet", "Rex", "city", "Lyon"), profile().answers);
	}

	@Test
	public void backWhileTheQuestionsLoadReturnsToThePin() throws Exception {
		Activity capture = startEnrollment("script");
		((EditText) capture.findViewById(R.id.pin)).setText(PIN);
		((EditText) capture.findViewById(R.id.confirm)).setText(PIN);
		capture.findViewById(R.id.submitPin).performClick();
		FragmentManager steps = ((FragmentActivity) capture).getSupportFragmentManager();
		long end = System.currentTimeMillis() + Host.WAIT;
		// task by task, so Back comes once the questions step shows, before its first question
		while (!(steps.findFragmentById(R.id.mainFragmentContainer) instanceof ScriptFragment
				&& steps.findFragmentById(R.id.mainFragmentContainer).getView() != null)) {
			assertTrue(System.currentTimeMillis() < end);
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				Thread.sleep(10);
			} else {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
		}
		assertEquals(0, steps.findFragmentById(R.id.mainFragmentContainer).getChildFragmentManager().getBackStackEntryCount());
		capture.onBackPressed();
		Host.idle();
		assertTrue(Host.texts(capture).toString(), Host.shows(capture, "Step 1 of 2"));
		assertTrue(capture.findViewById(R.id.pin).isShown());
	}

	@Test
	public void anAnswerAfterTheCaptureScreenWentAwayIsDropped() throws Exception {
		Activity screen = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		CommitProcessor processor = new CommitProcessor(screen, SessionState.getInstance());
		processor.clearReferences(); // the screen destroyed while the gateway answers
		processor.transactionFailed(null, new IXError(500, "No data"));
		processor.transactionSucceeded(null, null);
		processor.submit(); // its last step's answer moves the screen on
		assertNull(processor.getActivity());
	}

	@Test
	public void aCameraOfferingOnlyLargePreviewsShowsOneOfThem() {
		DeviceCamera.previewSizes = "1920x1080,1280x720";
		CameraPreview preview = new CameraPreview(RuntimeEnvironment.getApplication());
		preview.open(true);
		preview.surfaceCreated(preview.getHolder()); // the device's surface comes up
		Camera.Size size = DeviceCamera.lastCamera.getParameters().getPreviewSize();
		assertEquals("1280x720", size.width + "x" + size.height);
		preview.release();
	}

	// ---- steps ----

	/** A new install activated with a new code, the gateway asking for these factors; the PIN entered. */
	private Activity enrollWith(String... factors) throws Exception {
		Activity capture = startEnrollment(factors);
		Journeys.enterPin(capture, PIN, PIN);
		return capture;
	}

	/** A new install activated with a new code, the gateway asking for these factors; the PIN asked for. */
	private Activity startEnrollment(String... factors) throws Exception {
		StandIns.start().setFactors(factors);
		Activity activation = Journeys.activation();
		code = Journeys.newCode();
		Journeys.enterCode(activation, code);
		home = Journeys.awaitNext(activation);
		return Journeys.awaitNext(home);
	}

	/** Reads the three phrases aloud, one recording each. */
	private static void speak(Activity capture) throws Exception {
		for (int phrase = 1; phrase <= 3; phrase++) {
			int n = phrase;
			assertTrue(Host.await(() -> Host.shows(capture, "Phrase " + n + " of 3"), Host.WAIT));
			assertTrue(Host.shows(capture, "My voice opens my personal vault"));
			tap(capture, R.id.record);
			for (int i = 0; i < 6; i++) { // the user speaks for a moment
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			}
			assertEquals(View.VISIBLE, capture.findViewById(R.id.bar_low_1).getVisibility());
			capture.findViewById(R.id.record).performClick();
			Thread.sleep(300); // the samples are handed over while the tap still runs on the main thread
			Host.idle();
		}
	}

	/** The bars the voice screen's meter lights for a sound as loud as the step (33 over silence each). */
	private static int barsLit(Activity screen, int step) {
		short[] sound = {0, (short) (4010 + 33 * step)};
		Audio audio = new Audio();
		LinkedBlockingQueue<Audio.AudioBuffer> queue = new LinkedBlockingQueue<Audio.AudioBuffer>();
		queue.add(audio.new AudioBuffer(sound, 0));
		queue.add(audio.new AudioBuffer(sound, 0)); // the next read finds one waiting
		Audiometer meter = new Audiometer(screen, queue);
		meter.start();
		for (int ms = 0; ms < 50; ms++) { // the first sound, bar by bar
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		}
		int lit = 0;
		String[] kinds = {"low", "mid", "high"};
		int[] counts = {4, 8, 18};
		for (int k = 0; k < kinds.length; k++) {
			for (int i = 1; i <= counts[k]; i++) {
				int id = screen.getResources().getIdentifier("bar_" + kinds[k] + "_" + i, "id", screen.getPackageName());
				lit += screen.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
			}
		}
		meter.stop();
		Host.idle();
		return lit;
	}

	/** A position as the GPS reports it now. */
	private static Location fix(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		return fix;
	}

	/** On the n-th question, picks the question in the spinner, types the answer and continues. */
	private static void answer(Activity capture, int n, String question, String answer) {
		assertTrue(Host.await(() -> Host.shows(capture, "Question " + n + " of 2"), Host.WAIT));
		Spinner questions = (Spinner) capture.findViewById(R.id.secretQuestion);
		for (int i = 0; i < questions.getCount(); i++) {
			if (question.equals(((IXFactorLayoutItem) questions.getItemAtPosition(i)).getLabel())) {
				questions.setSelection(i);
			}
		}
		Host.idle();
		((EditText) capture.findViewById(R.id.secretAnswer)).setText(answer);
		tap(capture, R.id.continueButton);
	}

	/** Waits for the capture to end, returns to the app and gives the factors the gateway enrolled. */
	private Set<String> enrolled(Activity capture) throws Exception {
		assertTrue(Host.texts(capture).toString(), Host.await(capture::isFinishing, Host.WAIT));
		Host.back(capture);
		Journeys.awaitNext(home);
		return profile().factors;
	}

	/** What the gateway keeps for the vault's owner. */
	private Gateway.Profile profile() throws Exception {
		return StandIns.start().gateway().profile(StandIns.start().vault().account(code).users.get(0).profileId);
	}

	/** Taps the view with that id on the screen (its dialogs first), once it shows. */
	private static void tap(Activity screen, int id) {
		Host.await(() -> shown(screen, id) != null, Host.WAIT);
		View view = shown(screen, id);
		if (view == null) {
			throw new AssertionError("no view " + id + " on " + Host.texts(screen));
		}
		view.performClick();
		Host.idle();
	}

	private static View shown(Activity screen, int id) {
		List<View> windows = Host.windows(screen);
		for (int i = windows.size() - 1; i >= 0; i--) {
			View view = windows.get(i).findViewById(id);
			if (view != null && view.isShown() && view.isEnabled()) {
				return view;
			}
		}
		return null;
	}

	/** Lets the given seconds pass on the device's clock. */
	private static void wait(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	// ---- the host's devices ----

	/** The device's microphone: someone speaking (a 220 Hz tone), in real time. */
	static class Voice implements ShadowAudioRecord.AudioRecordSource {
		private long sample;

		@Override
		public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
			int count = Math.min(size, 800);
			try {
				Thread.sleep(count * 1000L / 8000);
			} catch (InterruptedException e) {
				return 0;
			}
			for (int i = 0; i < count; i++) {
				data[offset + i] = (short) (12000 * Math.sin(2 * Math.PI * 220 * sample++ / 8000));
			}
			return count;
		}
	}

	/**
	 * The device's cameras (front and back, as setUp adds them): Robolectric's parameters offer auto
	 * focus, so the app focuses first; the focus settles and the picture comes as a JPEG, a moment
	 * later each, as on a device (Robolectric's own camera hands over an empty picture).
	 */
	@Implements(Camera.class)
	public static class DeviceCamera extends ShadowCamera {

		static int lastOpened = -1;
		static Camera lastCamera;
		/** The preview sizes the camera offers, as its parameters list them; null for Robolectric's. */
		static String previewSizes;

		@RealObject
		private Camera camera;

		@Implementation
		protected static Camera open(int id) {
			lastOpened = id;
			lastCamera = ShadowCamera.open(id);
			return lastCamera;
		}

		@Implementation
		@Override
		protected Camera.Parameters getParameters() {
			Camera.Parameters parameters = super.getParameters();
			if (previewSizes != null) {
				parameters.set("preview-size-values", previewSizes);
			}
			return parameters;
		}

		/** A device refuses a preview size its camera doesn't offer. */
		@Implementation
		@Override
		protected void setParameters(Camera.Parameters parameters) {
			if (!parameters.getSupportedPreviewSizes().contains(parameters.getPreviewSize())) {
				throw new RuntimeException("setParameters failed");
			}
			super.setParameters(parameters);
		}

		@Implementation
		@Override
		protected void autoFocus(final Camera.AutoFocusCallback callback) {
			super.autoFocus(callback);
			new Handler(Looper.getMainLooper()).postDelayed(() -> invokeAutoFocusCallback(true, camera), 300);
		}

		@Implementation
		@Override
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, final Camera.PictureCallback jpeg) {
			new Handler(Looper.getMainLooper()).postDelayed(() -> jpeg.onPictureTaken(picture(), camera), 200);
		}

		private static byte[] picture() {
			Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(Color.rgb(200, 170, 150));
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
			return jpeg.toByteArray();
		}
	}
}
