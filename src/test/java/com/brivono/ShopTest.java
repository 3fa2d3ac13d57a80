/*
 * Checks the shop screens, watch purchase and VIP plans, and the expiry reminders against the
 * local backend, with AliPay's answer set per test through AliPay.answerPaid. The setup logs in
 * without the UI by writing the server address, the IMEI and a user info holding only the admin's
 * userid, so screens opened directly with open see a logged-in user. Orders land in the backend
 * store, where each test reads the amount, item and paid flag. The expiry tests instead log in
 * through the UI after moving the family's validUntil.
 */
package com.brivono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.alipay.android.app.sdk.AliPay;
import com.brivono.LocationApplication;
import com.brivono.activity.HardWareActivity;
import com.brivono.activity.HardWareWacthBuyActivity;
import com.brivono.activity.VipServiceActivity;
import com.brivono.date.LoginResponseUserInfo;
import com.brivono.util.PreferenceUtil;
import com.brivono.util.PropertiesUtil;
import com.torrelia.location.R;

import server.Backend;
import server.Store;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {
	private final AppStart host = new AppStart();
	private Backend backend;
	private Store.Family family;

	@Before
	public void loggedIn() throws IOException {
		backend = AppStart.backend();
		family = backend.store.newFamily("13800000011");
		// The IMEI is set on the admin in the store and in the preferences, so both sides use the
		// same value.
		family.admin().imei = "860000000000011";
		Context app = RuntimeEnvironment.getApplication();
		PreferenceUtil pre = PreferenceUtil.getInstance(app);
		pre.setServerIP(PropertiesUtil.getInstance(app).getAppServer());
		pre.setPhoneImei(family.admin().imei);
		LoginResponseUserInfo user = new LoginResponseUserInfo();
		user.setUserid(family.admin().userid);
		LocationApplication.getInstance().setResponseUserinfo(user);
	}

	@After
	public void stop() {
		// answerPaid sets static state, so it is reset to false after every test, including the
		// one that sets it to true.
		AliPay.answerPaid(false);
		backend.stop();
	}

	private <T extends Activity> T open(Class<T> screen) {
		// Starts the screen through the host and casts the screen it returns.
		return screen.cast(host.open(new Intent(RuntimeEnvironment.getApplication(), screen)));
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private Activity buyWatch(boolean colour) {
		HardWareActivity shop = open(HardWareActivity.class);
		View bar = shop.findViewById(R.id.id_more_view_hard_buy_btn);
		// Waits for the price to load before tapping buy.
		host.until(() -> text(bar, R.id.id_hard_watch_price).length() > 0);
		bar.findViewById(R.id.id_hard_watch_buy_btn).performClick();
		host.until(() -> host.top() instanceof HardWareWacthBuyActivity);
		// When colour is false, no colour is chosen, and the buy screen refuses the order with a
		// toast.
		if (colour) {
			host.view("id_more_view_watch_color_orange").performClick();
		}
		// One tap on plus brings the quantity to 2, as the watch tests assert.
		host.view("id_more_plus_image").performClick();
		((TextView) host.view("id_more_hard_buy_edit_name")).setText("王小明");
		((TextView) host.view("id_more_hard_buy_edit_phone")).setText("13900000000");
		((TextView) host.view("id_more_hard_buy_edit_addr")).setText("北京市海淀区1号");
		// Returns whatever screen is on top after OK, so tests can check whether it is finishing.
		host.view("id_hard_watch_buy_ok_btn").performClick();
		return host.top();
	}

	private boolean toast(String text) {
		// Polls until the latest toast reads exactly text.
		return host.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void priceScreenShowsSaleDiscountAndStruckListPrice() {
		View bar = open(HardWareActivity.class).findViewById(R.id.id_more_view_hard_buy_btn);
		// The list price is 299.0 and the discount label reads 8折, so 299.0 × 0.8 = 239.0. The
		// list price is drawn with the strike-through flag.
		assertTrue(host.until(() -> text(bar, R.id.id_hard_watch_price).equals("239.0")));
		assertEquals("8折", text(bar, R.id.id_hard_watch_price_sale));
		TextView list = bar.findViewById(R.id.id_hard_watch_price_first_del);
		assertEquals("299.0", list.getText().toString());
		assertTrue((list.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
	}

	@Test
	public void watchOrderIsRecordedAndEndsUnpaid() {
		Activity buy = buyWatch(true);
		// With answerPaid(false), payment ends with the cancel toast, yet the order stays in the
		// store.
		assertTrue(toast("用户取消"));
		Store.Order o = backend.store.orders.values().iterator().next();
		// Quantity 2 at 239.0 gives an amount of 478.0, which is also the total_fee in the order
		// string passed to AliPay. The orange choice is stored as colour "1".
		assertEquals(2, o.quantity);
		assertEquals("1", o.colour);
		assertEquals("北京市海淀区1号", o.addr);
		assertEquals(478.0, o.amount, 0);
		assertTrue(AliPay.lastOrder.contains("total_fee=\"478.0\""));
		assertFalse(o.paid);
		// The screen stays open, and the family's datatype stays "0".
		assertFalse(buy.isFinishing());
		assertEquals("0", family.datatype);
	}

	@Test
	public void vipPlanPurchaseEndsUnpaid() {
		GridView grid = open(VipServiceActivity.class).findViewById(R.id.id_more_view_vip_gridView);
		// Position 1 of the plan grid holds the 3-month plan at 40.5 in its itemPrice text.
		// Clicking it and confirming the dialog starts payment.
		assertTrue(host.until(() -> "3个月会员 ¥40.5".equals(((Map<?, ?>) grid.getItemAtPosition(1)).get("itemPrice"))));
		grid.performItemClick(null, 1, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(toast("用户取消"));
		Store.Order o = backend.store.orders.values().iterator().next();
		// The order item is vip.3 at 40.5, left unpaid, and the family's days left do not exceed
		// the trial length.
		assertEquals("vip.3", o.item);
		assertEquals(40.5, o.amount, 0);
		assertFalse(o.paid);
		assertEquals("0", family.datatype);
		assertTrue(family.daysLeft() <= Store.TRIAL_DAYS);
	}

	@Test
	public void paidAnswerShowsSuccessAndClosesTheScreen() {
		AliPay.answerPaid(true);
		Activity buy = buyWatch(true);
		// A paid answer from AliPay brings the success toast and finishes the screen, while the
		// backend order's paid flag stays false.
		assertTrue(toast("购买成功"));
		assertTrue(buy.isFinishing());
		assertFalse(backend.store.orders.values().iterator().next().paid);
	}

	@Test
	public void watchWithoutColourIsNotOrdered() {
		buyWatch(false);
		assertEquals("亲，请先选择颜色哟！", ShadowToast.getTextOfLatestToast());
		host.run(Duration.ofSeconds(1));
		// Waits a second so a late order would show up, then checks that none was stored.
		assertTrue(backend.store.orders.isEmpty());
	}

	@Test
	public void expiryReminderOpensVipService() {
		// With three days of validity left, login shows a reminder containing 还剩3天, and its OK
		// button opens the VIP service screen.
		family.validUntil = LocalDate.now().plusDays(3);
		host.loginAs(family.admin().userid, family.admin().password);
		assertTrue(host.until(() -> ShadowDialog.getLatestDialog() != null
				&& text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_two_title).contains("还剩3天")));
		ShadowDialog.getLatestDialog().findViewById(R.id.id_pop_two_btn_ok).performClick();
		assertTrue(host.until(() -> host.top() instanceof VipServiceActivity));
	}

	@Test
	public void pastItsDateTheFamilysOtherMembersGiveTheExpiryDialog() {
		// A second member is added, and the family's validity ended yesterday.
		backend.store.addAccount(family, "小明", "123456", "3");
		family.validUntil = LocalDate.now().minusDays(1);
		host.loginAs(family.admin().userid, family.admin().password);
		assertTrue(host.until(() -> ShadowDialog.getLatestDialog() != null
				&& LocationApplication.getInstance().getMonitorUsersInfo() != null));
		Dialog atLogin = ShadowDialog.getLatestDialog();
		atLogin.findViewById(R.id.id_pop_two_btn_cancel).performClick();
		// Once the login dialog is cancelled, one monitored user is listed.
		assertEquals(1, LocationApplication.getInstance().getMonitorUsersInfo().size());
		// Tapping the member at position 1 opens a second dialog, distinct from the login one,
		// whose title contains 已到期; its OK leads to the VIP service screen.
		host.tapMember(1);
		Dialog expired = ShadowDialog.getLatestDialog();
		assertNotSame(atLogin, expired);
		assertTrue(text(expired.getWindow().getDecorView(), R.id.dialog_two_title).contains("已到期"));
		expired.findViewById(R.id.id_pop_two_btn_ok).performClick();
		assertTrue(host.until(() -> host.top() instanceof VipServiceActivity));
	}
}
