/*
 * Exercises registration, password reset, login and session takeover from the login screen under
 * Robolectric, against a backend whose store holds accounts and SMS codes. openLogin starts the
 * app and clicks past the welcome screen to the login activity. mainTab waits for the main tabs
 * and checks that they open on the last-location fragment with its button selected. In these tests
 * an administrator's userid is the family phone plus "00", and the first member's is the phone
 * plus "01".
 */
package com.brivono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.Backend;
import server.Store;

import com.brivono.activity.FragmentActivityMainTab;
import com.brivono.activity.FragmentLastLocation;
import com.brivono.activity.LoginActivity;
import com.brivono.widget.PopupDialog;
import com.brivono.widget.SingleChoicePopup;
import com.torrelia.location.R;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private static final String PHONE = "13800000001";
	private final AppStart host = new AppStart();
	private Backend backend;

	@Before
	public void start() throws IOException {
		backend = AppStart.backend();
	}

	@After
	public void stop() {
		backend.stop();
	}

	private void openLogin() {
		host.launch();
		// Three seconds of run time before the welcome screen's exit control is clicked.
		host.run(Duration.ofSeconds(3));
		host.click("id_menu_more_welcome_exit");
		assertTrue(host.top() instanceof LoginActivity);
	}

	private boolean dialogShown(Class<?> kind) {
		// Checks both the type and isShowing, because the latest dialog may already have been
		// dismissed.
		return kind.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing();
	}

	private FragmentActivityMainTab mainTab() {
		assertTrue(host.until(() -> host.top() instanceof FragmentActivityMainTab));
		FragmentActivityMainTab tabs = (FragmentActivityMainTab) host.top();
		// The result is not asserted, since the check below fails anyway if no fragment appears.
		host.until(() -> tabs.getSupportFragmentManager().findFragmentById(R.id.realtabcontent) != null);
		assertTrue(tabs.getSupportFragmentManager().findFragmentById(R.id.realtabcontent) instanceof FragmentLastLocation);
		assertTrue(tabs.findViewById(R.id.id_map_buttom_last_location).isSelected());
		return tabs;
	}

	@Test
	public void registerWithTheSmsCodeLogsInAsAdministrator() {
		openLogin();
		host.click("id_txt_register");
		host.type("id_register_phone", PHONE);
		host.click("id_register_btn_get_smschecknum");
		// The phone field disables once the code request goes out; the code is then read from the
		// store.
		assertTrue(host.until(() -> !host.view("id_register_phone").isEnabled()));
		host.type("id_register_check_sms", backend.store.smsCodes.get(PHONE));
		host.click("id_register_btn_check_sms");
		assertTrue(host.until(() -> dialogShown(PopupDialog.class)));
		// Registration creates the administrator account under the phone plus "00".
		Store.Account admin = backend.store.account(PHONE + "00");
		// The success dialog must show the generated password.
		assertTrue(((TextView) host.view("id_register_success_txt")).getText().toString().contains(admin.password));
		host.click("id_register_btn_ok");
		FragmentActivityMainTab tabs = mainTab();
		// Visible for an administrator; the member login test expects it to be gone.
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.id_map_buttom_account_manager).getVisibility());
	}

	@Test
	public void resetPasswordThenTheNewOneLogsIn() {
		// The old password is kept to prove that the reset changed it.
		String old = backend.store.newFamily(PHONE).admin().password;
		openLogin();
		host.click("id_txt_forget_password");
		host.type("id_forget_password_phone", PHONE);
		host.click("id_forget_password_btn");
		assertTrue(host.until(() -> dialogShown(PopupDialog.class)));
		String password = backend.store.account(PHONE + "00").password;
		assertNotEquals(old, password);
		host.click("id_account_del_childuser_ok");
		assertTrue(host.top() instanceof LoginActivity);
		// Logging in with the new password completes the check.
		host.loginAs(PHONE + "00", password);
	}

	@Test
	public void logInAsAChosenMemberWithWeatherAndGpsPrompt() {
		Store.Family family = backend.store.newFamily(PHONE);
		Store.Account member = backend.store.addAccount(family, "小明", "123456", "0");
		member.cityid = "北京";
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// With GPS off, the app asks to open it after login, and the test cancels that prompt.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		openLogin();
		host.type("id_login_phone", PHONE);
		host.type("id_login_password", "123456");
		host.click("id_login_btn");
		// The first login click opens a chooser of who to log in as.
		assertTrue(host.until(() -> dialogShown(SingleChoicePopup.class)));
		ListView list = (ListView) host.view("id_login_extra_info_dialog_listView");
		// Six rows; row 1 is picked and is expected to log in as the "01" member.
		assertEquals(6, list.getCount());
		list.performItemClick(null, 1, 1);
		host.click("id_login_extra_info_dialog_end_title");
		host.click("id_login_btn");
		assertTrue(host.until(() -> dialogShown(PopupDialog.class)));
		host.click("id_open_gps_cancel");
		FragmentActivityMainTab tabs = mainTab();
		assertEquals(View.GONE, tabs.findViewById(R.id.id_map_buttom_account_manager).getVisibility());
		assertEquals(PHONE + "01", LocationApplication.getInstance().getResponseUserinfo().getUserid());
		// Login stores the weather for the member's city on the app singleton.
		assertEquals("晴", LocationApplication.getInstance().readWeaterInfo("北京"));
	}

	@Test
	public void passwordsStayOutOfTheRequestAddresses() {
		Store.Account admin = backend.store.newFamily(PHONE).admin();
		PrintStream out = System.out;
		ByteArrayOutputStream requests = new ByteArrayOutputStream(); // the backend prints each request line
		// An auto-flushing stream, so each printed line is captured before it is read.
		System.setOut(new PrintStream(requests, true));
		try {
			openLogin();
			host.type("id_login_phone", PHONE);
			host.type("id_login_password", admin.password);
			host.click("id_login_btn");
			assertTrue(host.until(() -> dialogShown(SingleChoicePopup.class)));
			((ListView) host.view("id_login_extra_info_dialog_listView")).performItemClick(null, 0, 0);
			host.click("id_login_extra_info_dialog_end_title");
			host.click("id_login_btn");
			mainTab();
		} finally {
			// Restored in finally, so a failing step does not leave System.out redirected for
			// later tests.
			System.setOut(out);
		}
		assertTrue(requests.toString().contains("POST /location/loginUserApp.action?"));
		// The password's MD5, the form the takeover test sends as pwd, must not appear in the
		// printed request lines.
		assertFalse(requests.toString().contains(Store.md5(admin.password)));
	}

	@Test
	public void aBadPhoneNumberIsRefused() {
		openLogin();
		// Eleven digits but refused with the incorrect-phone toast.
		host.type("id_login_phone", "12345678901");
		host.type("id_login_password", "123456");
		host.click("id_login_btn");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.login_userphone_incorrect),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anotherPhoneTakingTheLoginOverSendsThisOneBackToLogin() throws IOException {
		Store.Account admin = backend.store.newFamily(PHONE).admin();
		FragmentActivityMainTab tabs = host.loginAs(admin.userid, admin.password);
		// A direct request with another IMEI and islogin=1 logs the same account in elsewhere.
		new URL("http://127.0.0.1:" + backend.port() + "/location/loginUserApp.action?output=xml&userid=" + admin.userid
				+ "&pwd=" + Store.md5(admin.password) + "&imei=860000000000002&islogin=1").openStream().close();
		// Switching tabs away and back makes the app contact the backend again after the takeover.
		tabs.findViewById(R.id.id_map_buttom_more).performClick();
		tabs.findViewById(R.id.id_map_buttom_last_location).performClick();
		// The login screen may be anywhere in the activity stack, not only on top.
		assertTrue(host.until(() -> host.activities.stream().anyMatch(a -> a instanceof LoginActivity)));
	}
}
