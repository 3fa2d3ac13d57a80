/*
 * Checks the first-run start path under Robolectric: the launcher opens MainActivity, and three
 * seconds later LoginActivity sits at index 1 of host.activities with WelcomeActivity above it;
 * tapping the welcome exit item leaves LoginActivity on top.
 */
package com.brivono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.brivono.activity.LoginActivity;
import com.brivono.activity.MainActivity;
import com.brivono.activity.WelcomeActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherShowsWelcomeThenLoginWithIntroOnFirstRun() {
		AppStart host = new AppStart();
		assertTrue(host.launch() instanceof MainActivity);
		host.run(Duration.ofSeconds(3));
		assertEquals(LoginActivity.class, host.activities.get(1).getClass());
		assertEquals(WelcomeActivity.class, host.top().getClass());
		host.top().findViewById(com.torrelia.location.R.id.id_menu_more_welcome_exit).performClick();
		assertTrue(host.top() instanceof LoginActivity);
	}
}
