/*
 * Drives the first-run and unlock journeys under Robolectric: welcome tour, terms, activation
 * code, PIN enrollment, joining an existing vault, and later PIN unlock. Each test starts from
 * Host.reset() and StandIns.start(), goes through the screens with Journeys and Host, and checks
 * the app's Settings together with the vault and gateway records that StandIns keeps.
 */
package com.qualevik.vaultx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.qualevik.Host;
import com.qualevik.Journeys;
import com.qualevik.Settings;
import com.qualevik.vaultx.ui.ActivationActivity;
import com.qualevik.vaultx.ui.MainFileNavActivity;
import com.qualevik.vaultx.ui.PublicWebViewActivity;
import com.qualevik.vaultx.ui.TermsAndConditionActivity;
import com.qualevik.vaultx.ui.VaultXActivity;
import com.qualevik.vaultx.ui.activities.WelcomeSplashActivity;
import com.qualevik.vaultx.ui.dialog.XDialogFragment;
import com.zenrivio.personallocker.R;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StandIns;
import standin.Vault;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

	/**
	 * Enrolled here and entered again at unlock.
	 */
	private static final String PIN = "246810";

	@Before
	public void setUp() throws Exception {
		Host.reset();
		StandIns.start();
	}

	@Test
	public void welcomeTourLeadsToTheTermsOnce() throws Exception {
		Activity activation = Host.launch();
		Activity welcome = Host.next(activation);
		assertEquals(WelcomeSplashActivity.class, welcome.getClass());
		Journeys.welcome(welcome);
		// The tour's end is remembered in the "welcome.splash" setting.
		assertTrue(new Settings(activation).getBoolean("welcome.splash"));
		// The activation screen stays open under the tour and the terms.
		assertFalse(activation.isFinishing());
		assertEquals(TermsAndConditionActivity.class, Host.next(activation).getClass());
	}

	@Test
	public void termsNeedBothBoxesAndTheirLinksOpenTheTexts() throws Exception {
		Activity activation = Host.launch();
		Journeys.welcome(Host.next(activation));
		Activity terms = Host.next(activation);
		// Continuing with neither box ticked shows the prompt and keeps the screen open.
		Host.click(terms, R.id.btnContinue);
		assertTrue(Host.shows(terms, terms.getString(R.string.forgot_tc_policy_prompt)));
		assertFalse(terms.isFinishing());
		Host.click(terms, terms.getString(R.string.continue_button));

		TextView link = (TextView) terms.findViewById(R.id.tbTermAndCondition);
		Spanned text = (Spanned) link.getText();
		// The first clickable span in the terms text opens the agreement page.
		text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(link);
		Activity page = Host.next(terms);
		assertEquals(PublicWebViewActivity.class, page.getClass());
		assertTrue(page.getIntent().getStringExtra("url").contains("eula"));
		// The page's action bar title comes from the intent's "title" extra.
		assertEquals(page.getIntent().getStringExtra("title"),
				((SherlockFragmentActivity) page).getSupportActionBar().getTitle().toString());

		Journeys.terms(terms);
		// Accepting the terms is remembered under "termsandcondition".
		assertTrue(new Settings(activation).getBoolean("termsandcondition"));
		assertFalse(activation.isFinishing());
	}

	@Test
	public void blankAndRefusedCodesStayOnTheActivationScreen() throws Exception {
		Activity activation = Journeys.activation();
		// A blank code is refused on the screen with the wrong-code message.
		Journeys.enterCode(activation, "  ");
		assertTrue(Host.shows(activation, activation.getString(R.string.wrong_activation_code_msg)));
		Host.click(activation, R.id.btnCancel);

		Journeys.enterCode(activation, "000000");
		assertTrue(Host.await(() -> Host.shows(activation, activation.getString(R.string.contact_us)), Host.WAIT));
		assertFalse(activation.isFinishing());
		// The "server" setting stays empty after the refused code.
		assertEquals("", new Settings(activation).getString("server"));
	}

	@Test
	public void activationHelpOpensTheContactPage() throws Exception {
		ActivationActivity activation = (ActivationActivity) Journeys.activation();
		// The options menu is built by inflating it into a MenuBuilder, and its help item is
		// passed in directly.
		MenuBuilder menu = new MenuBuilder(activation);
		activation.getSupportMenuInflater().inflate(R.menu.activation_code, menu);
		activation.onOptionsItemSelected(menu.findItem(R.id.help));
		Host.idle();
		assertTrue(Host.shows(activation, activation.getString(R.string.forgot_pin_help_title)));
		Host.click(activation, R.id.btnContinue);
		Intent page = shadowOf(activation).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		// The help page opens in another app at the contact URL.
		assertEquals(activation.getString(R.string.contact_us_url), page.getDataString());
	}

	@Test
	public void newCodeCreatesTheVaultAndEnrollsThisDevice() throws Exception {
		Activity main = Journeys.newVault(PIN);
		assertEquals(MainFileNavActivity.class, main.getClass());
		assertTrue(Host.await(() -> Host.shows(main, main.getString(R.string.locker_empty_msg)), Host.WAIT));
		Settings settings = new Settings(main);
		String user = settings.getString("user.id");
		// The new vault's first user gets the PRIMARY_USER role.
		assertEquals("PRIMARY_USER", StandIns.start().vault().account(settings.getString("user.code")).user(user).role);
		// The gateway profile holds the enrolled PIN.
		assertEquals(PIN, StandIns.start().gateway().profile(user).pin);
	}

	@Test
	public void enrollmentRefusesAMismatchAndANonNumberAndGoesOn() throws Exception {
		Activity activation = Journeys.activation();
		Journeys.enterCode(activation, Journeys.newCode());
		Activity home = Journeys.awaitNext(activation);
		Activity capture = Journeys.awaitNext(home);

		// Two different PINs are refused with the mismatch message.
		Journeys.enterPin(capture, PIN, "135790");
		assertTrue(Host.shows(capture, capture.getString(R.string.pin_mismatch)));
		Host.click(capture, capture.getString(R.string.continue_button));
		// A PIN that is not all digits is refused even when both entries match.
		Journeys.enterPin(capture, "12a456", "12a456");
		assertTrue(Host.shows(capture, capture.getString(R.string.pin_validation_info)));
		Host.click(capture, capture.getString(R.string.continue_button));
		assertFalse(capture.isFinishing());

		Journeys.pin(capture, PIN);
		assertEquals(MainFileNavActivity.class, Journeys.awaitNext(home).getClass());
	}

	@Test
	public void emptyTransactionListBeforeEnrollmentLeavesTheEnrollmentGoing() throws Exception {
		Activity activation = Journeys.activation();
		Journeys.enterCode(activation, Journeys.newCode());
		VaultXActivity home = (VaultXActivity) Journeys.awaitNext(activation);
		// Called directly with an empty list, before enrollment finishes.
		home.transactionListReceived(new Vector<Object>());
		Journeys.pin(Journeys.awaitNext(home), PIN);
		assertEquals(MainFileNavActivity.class, Journeys.awaitNext(home).getClass());
	}

	@Test
	public void choiceDialogRecreatedByARotationTakesAPick() throws Exception {
		Host.device();
		// The activation screen is used only to host the dialog.
		ActivityController<ActivationActivity> controller = Robolectric.buildActivity(ActivationActivity.class).setup();
		XDialogFragment.newInstanceWithChoice(R.string.user_selection_title, -1, R.array.file_size_units, (dialog, which) -> {
		}, R.layout.dialog_fragment).show(controller.get().getSupportFragmentManager(), "choice");
		Host.idle();
		// Recreating the activity rebuilds the dialog fragment, which must still take a pick.
		controller.recreate();
		Host.idle();
		XDialogFragment choice = (XDialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("choice");
		ListView items = ((AlertDialog) choice.getDialog()).getListView();
		items.performItemClick(items.getChildAt(1), 1, 1);
		Host.idle();
		// After the recreation the pick is still recorded on the list.
		assertEquals(1, items.getCheckedItemPosition());
	}

	@Test
	public void existingVaultAddsThisDeviceForTheChosenUser() throws Exception {
		String code = Journeys.newCode();
		// Seeds an account with an owner and a friend, so the code leads to user selection.
		StandIns.start().vault().seed(code, "owner-" + code, "Owner", "friend-" + code, "Friend");
		Activity activation = Journeys.activation();
		Journeys.enterCode(activation, code);
		assertTrue(Host.await(() -> Host.shows(activation, activation.getString(R.string.user_selection_title)), Host.WAIT));
		// Saving without changing the selection enrolls the owner, as the checks below show.
		Host.click(activation, R.id.btnSaveUserSelection);
		Activity home = Journeys.awaitNext(activation);
		assertEquals(VaultXActivity.class, home.getClass());
		Journeys.pin(Journeys.awaitNext(home), PIN);
		Activity main = Journeys.awaitNext(home);
		assertEquals(MainFileNavActivity.class, main.getClass());
		assertEquals("owner-" + code, new Settings(main).getString("user.id"));
		assertEquals(PIN, StandIns.start().gateway().profile("owner-" + code).pin);
		// Exactly one device is added for the owner.
		assertEquals(1, StandIns.start().vault().account(code).user("owner-" + code).devices.size());
	}

	@Test
	public void laterStartUnlocksWithThePinAndNotWithAnother() throws Exception {
		Settings settings = new Settings(Journeys.newVault(PIN));
		Vault.User user = StandIns.start().vault().account(settings.getString("user.code")).user(settings.getString("user.id"));
		// Kept to show a failed unlock leaves the last login unchanged.
		long lastLogin = user.lastLogin;
		Activity main = Journeys.restart();
		Activity capture = Journeys.awaitNext(main);
		Journeys.enterPin(capture, "135790", null);
		assertTrue(Host.await(() -> Host.shows(capture, capture.getString(R.string.vault_authentication_failed)), Host.WAIT));
		Host.click(capture, capture.getString(R.string.continue_button));
		Host.back(capture);
		assertTrue(main.isFinishing());
		// A wrong PIN records no login.
		assertEquals(lastLogin, user.lastLogin);

		Activity again = Journeys.restart();
		Journeys.pin(Journeys.awaitNext(again), PIN);
		assertTrue(Host.await(() -> Host.shows(again, again.getString(R.string.locker_empty_msg)), Host.WAIT));
		// The right PIN records a later login.
		assertTrue(user.lastLogin > lastLogin);
	}
}
