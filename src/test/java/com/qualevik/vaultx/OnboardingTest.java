package com.qualevik.vaultx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.qualevik.Host;
import com.qualevik.Journeys;
import com.qualevik.vaultx.ui.MainFileNavActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

	@Before
	public void setUp() throws Exception {
		Host.reset();
	}

	@Test
	public void newVaultIsEnrolledAndOpens() throws Exception {
		Activity main = Journeys.newVault("246810");
		assertEquals(MainFileNavActivity.class, main.getClass());
		assertTrue(Host.await(() -> Host.shows(main, "Your locker is empty."), 20000));
	}
}
