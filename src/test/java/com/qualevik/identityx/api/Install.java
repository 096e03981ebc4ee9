package com.qualevik.identityx.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import com.qualevik.Host;
import com.qualevik.Settings;
import com.qualevik.api.Http;
import com.qualevik.identityx.model.IXServiceFactory;
import com.qualevik.identityx.model.VaultStoreFactory;
import com.qualevik.vaultx.api.CloudVaultStore;
import com.qualevik.vaultx.api.VaultAccount;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.Vector;

import org.json.JSONObject;

import standin.StandIns;

/**
 * Test host for the identity SDK: one install of the app on this device, with its identity service
 * and vault store set up from the settings the activation screen saves, and its callbacks (events).
 */
final class Install {

	static final String PIN = "123456";

	final Application app;
	final Settings settings;
	final Events events = new Events();
	final IXService service;
	/** The activation code this install was given. */
	final String code;
	String user;

	private Install(String code) throws Exception {
		Host.reset();
		app = Host.device();
		settings = new Settings(app);
		service = IXServiceFactory.getIXService(app, settings);
		this.code = code;
		user = settings.getString("user.id");
	}

	/**
	 * A new install given an activation code: no settings or files yet; it asks the config service
	 * about the code and saves the reply as the activation screen does.
	 */
	static Install fresh(String code) throws Exception {
		Host.reset();
		Application app = Host.device();
		PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
		for (File file : app.getFilesDir().listFiles()) {
			file.delete();
		}
		String url = StandIns.start().configUrl() + "?vaultId=" + code + "&ipAddress=" + Http.getIPAddress();
		JSONObject data = new JSONObject(new String(Http.get(url), "UTF-8")).getJSONObject("responseData");
		Settings settings = new Settings(app);
		settings.setString("server.auth", data.getString("identityXKeyManagerURL"));
		settings.setString("server", data.getString("identityXDeviceGatewayURL"));
		settings.setString("server.vault", data.getString("cloudVaultURL"));
		settings.setString("user.code", code);
		settings.setString("user.id", UUID.randomUUID().toString());
		return new Install(code);
	}

	/** An install of a new vault whose user enrolled with PIN and opened the vault. */
	static Install enrolled() throws Exception {
		Install install = fresh(newCode());
		install.initialize(null);
		install.enroll(PIN);
		// The start screen initializes again when the capture screen returns.
		assertTrue(install.initialize(null));
		install.openVault();
		return install;
	}

	/** An activation code the config service has just issued. */
	static String newCode() throws Exception {
		String code = UUID.randomUUID().toString().substring(0, 8);
		StandIns.start().issueCode(code);
		return code;
	}

	/**
	 * Starts the stand-ins of this Robolectric sandbox on a free port: a test with a configuration of
	 * its own runs in a sandbox of its own, beside another sandbox's stand-ins on the usual port.
	 */
	static void standInsOnFreePort() throws IOException {
		String port = System.getProperty("standin.port");
		System.setProperty("standin.port", "0");
		try {
			StandIns.start();
		} finally {
			if (port == null) {
				System.clearProperty("standin.port");
			} else {
				System.setProperty("standin.port", port);
			}
		}
	}

	/** The same install after the app's process restarted: settings and files kept. */
	Install restart() throws Exception {
		return new Install(code);
	}

	/** Initializes the service as the start screen does, and returns whether the user is enrolled. */
	boolean initialize(String deviceCode) {
		service.initialize(user, settings.getString("server.auth"), settings.getString("server"), deviceCode, events);
		Object[] done = events.await("initializeComplete");
		user = (String) done[0];
		return (Boolean) done[1];
	}

	/** Enrolls the user with a PIN through the enrollment transaction, as the capture screens do. */
	void enroll(String pin) {
		service.refreshTransactions();
		IXTransaction enrollment = (IXTransaction) ((Vector<?>) events.await("transactionListReceived")[0]).get(0);
		submit(enrollment, IXTransaction.IX_DATA_PIN, pin);
		enrollment.commit(events);
		events.await("transactionSucceeded");
	}

	/** Submits one factor and waits for it to be taken. */
	void submit(IXTransaction transaction, int action, Object value) {
		IXDictionary data = new IXDictionary();
		data.put(action, value);
		transaction.submit(data, events);
		assertEquals(transaction, events.await("transactionSucceeded")[0]);
	}

	/** The app's vault store, answering to this install's events. */
	CloudVaultStore store() {
		CloudVaultStore store = (CloudVaultStore) VaultStoreFactory.getVaultStore(app);
		store.setListener(events);
		return store;
	}

	/** Opens (or, for a new code, creates) the vault and its session. */
	void openVault() {
		store().initialize(new VaultAccount(code, "Owner", user));
		events.await("vaultSessionInitialized");
	}
}
