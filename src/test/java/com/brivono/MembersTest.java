/*
 * Checks the administrator's account management screens, and the app's saved name and head lists,
 * under Robolectric against a backend whose store the tests plant and read. start makes a family
 * whose administrator, userid phone + "00", logs in with "123456". accountTab opens the account
 * grid, where index 0 is the administrator, each member follows, and the add and devices cells
 * close the grid. item, tick and smsAfterClick act on the top screen. Results are read back from
 * the store's Account objects, the saved preferences and the intents the app starts.
 */
package com.brivono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.Backend;
import server.Store;

import com.brivono.activity.AccountAddSubaccountActivity;
import com.brivono.activity.AccountMasteraccountActivity;
import com.brivono.activity.AccountModifySubaccountActivity;
import com.brivono.activity.VipServiceActivity;
import com.brivono.process.ResponseMonitorUserApp.MonitorUser;
import com.brivono.util.PreferenceUtil;

@RunWith(RobolectricTestRunner.class)
public class MembersTest {
	private static final String PHONE = "13800000002";
	private final AppStart host = new AppStart();
	private Backend backend;
	private Store.Family family;
	private Store.Account admin;

	@Before
	public void start() throws IOException {
		backend = AppStart.backend();
		family = backend.store.newFamily(PHONE);
		admin = family.admin();
		// Overrides the generated password, so logins can use "123456".
		admin.password = "123456";
	}

	@After
	public void stop() {
		backend.stop();
	}

	// The administrator's account tab, once its grid shows admin, members, "add" and "devices".
	private AdapterView<?> accountTab() {
		host.loginAs(PHONE + "00", "123456");
		// The map tab first: its reply must come before the tab is left.
		assertTrue(host.until(() -> !host.view("id_loc_map_bar").isShown()));
		host.click("id_map_buttom_account_manager");
		AdapterView<?> grid = (AdapterView<?>) host.view("id_account_manager_gridView");
		// With the administrator alone, the ready grid has 3 cells: the administrator at 0, add at
		// 1 and devices at 2.
		assertTrue(host.until(() -> grid.getCount() == family.accounts.size() + 2));
		return grid;
	}

	private void item(String list, int i) {
		((AdapterView<?>) host.view(list)).performItemClick(null, i, i);
		// One second of run time for the click's screen or dialog to come up.
		host.run(Duration.ofSeconds(1));
	}

	private String text(String id) {
		return ((TextView) host.view(id)).getText().toString();
	}

	// Who may see a member: tick the row of that account in the open dialog and save.
	private void tick(int row) {
		ViewGroup rows = (ViewGroup) host.view("id_master_account_modify_location_share_listview");
		// The rows fill in later, so the test waits for the row before reaching into it.
		assertTrue(host.until(() -> rows.getChildCount() > row));
		((CheckBox) rows.getChildAt(row).findViewById(com.torrelia.location.R.id.id_list_item_checkbox_loc_share)).setChecked(true);
		// Saves at once, so callers only choose the row.
		host.click("id_pop_acc_modify_locshare_btn_ok");
	}

	// The SMS composer the app hands to the host, with its text.
	private String smsAfterClick(String id) {
		host.view(id).performClick();
		// Takes the next activity start recorded by the application, which the click should have
		// made.
		Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The message body travels in the "sms_body" extra.
		return sms.getStringExtra("sms_body");
	}

	@Test
	public void administratorRenamesChangesPasswordAndPhoto() {
		accountTab();
		item("id_account_manager_gridView", 0);
		assertTrue(host.top() instanceof AccountMasteraccountActivity);
		// On this screen, cell 0 is the name, 1 the password, 2 who may see, and 3 the head.
		item("id_account_comtent_modify_info_area_gridview", 0);
		host.type("id_pop_acc_modify_content_edit", "爸爸");
		host.click("id_pop_acc_modify_btn_ok");
		assertTrue(host.until(() -> text("id_account_icon_imageview_text_nike").equals("爸爸")));
		assertEquals("爸爸", admin.nikename);
		item("id_account_comtent_modify_info_area_gridview", 1);
		host.type("id_pop_acc_modify_content_edit_oldpwd", "123456");
		host.type("id_pop_acc_modify_content_edit_newpwd", "654321");
		host.type("id_pop_acc_modify_content_edit_newpwd_ok", "654321");
		host.click("id_pop_acc_modify_pwd_btn_ok");
		// The new password must reach the saved login preferences as well as the store.
		assertTrue(host.until(() -> "654321".equals(PreferenceUtil.getInstance(host.top()).getUserId().getUserPassword())));
		assertEquals("654321", admin.password);
		item("id_account_comtent_modify_info_area_gridview", 3);
		// Picking item 5 in the head list sets admin.head to "5".
		item("id_pop_acc_head_img_lsit", 5);
		host.click("id_pop_acc_headimg_pwd_btn_ok");
		assertTrue(host.until(() -> "5".equals(admin.head)));
	}

	@Test
	public void administratorLetsAMemberSeeItsPosition() {
		Store.Account member = backend.store.addAccount(family, "妈妈", "111111", "3");
		// Gives the administrator a stored position.
		admin.lat = "39.9";
		admin.lng = "116.4";
		accountTab();
		item("id_account_manager_gridView", 0);
		item("id_account_comtent_modify_info_area_gridview", 2);
		// Row 0 belongs to the member, the only other account.
		tick(0);
		assertTrue(host.until(() -> admin.viewers.contains(member.userid)));
		// Logging in as the member must then list the administrator among the users the member
		// monitors.
		host.loginAs(member.userid, "111111");
		assertTrue(host.until(() -> LocationApplication.getInstance().getMonitorUsersInfo().stream()
				.map(MonitorUser::getUserid).anyMatch(admin.userid::equals)));
	}

	@Test
	public void administratorAddsAMemberAndIsOfferedTheSms() {
		accountTab();
		// Index 1 is the add cell while the administrator is alone.
		item("id_account_manager_gridView", 1);
		assertTrue(host.top() instanceof AccountAddSubaccountActivity);
		// The share list offers one row, the administrator.
		assertTrue(host.until(() -> ((AdapterView<?>) host.view("id_account_add_subaccount_location_share_listview")).getCount() == 1));
		host.type("id_account_add_subaccount_nikename", "妈妈");
		host.type("id_account_add_subaccount_password", "111111");
		host.type("id_account_add_subaccount_password_confirm", "111111");
		host.click("id_account_add_subaccount_modify_ok");
		// The first member gets the phone plus "01".
		Store.Account member = backend.store.account(PHONE + "01");
		assertEquals("妈妈", member.nikename);
		// The administrator is a viewer without being ticked.
		assertTrue(member.viewers.contains(admin.userid));
		assertTrue(host.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
		// The offered SMS includes the new member's password.
		assertTrue(smsAfterClick("id_hint_msg_btn").contains("111111"));
	}

	@Test
	public void administratorEditsAMember() {
		Store.Account member = backend.store.addAccount(family, "妈妈", "111111", "3");
		Store.Account son = backend.store.addAccount(family, "儿子", "222222", "4");
		accountTab();
		// Index 1 is now the first member, 妈妈.
		item("id_account_manager_gridView", 1);
		assertTrue(host.top() instanceof AccountModifySubaccountActivity);
		item("id_account_comtent_modify_info_area_gridview", 0);
		host.type("id_pop_acc_modify_content_edit", "老妈");
		host.click("id_pop_acc_modify_btn_ok");
		assertTrue(host.until(() -> text("id_account_icon_imageview_text_nike").equals("老妈")));
		assertEquals("老妈", member.nikename);
		item("id_account_comtent_modify_info_area_gridview", 1);
		host.type("id_pop_acc_modify_content_edit_newpwd", "Abc123");
		// The confirmation differs only in case, so the mismatch is refused and the stored
		// password stays.
		host.type("id_pop_acc_modify_content_edit_newpwd_ok", "abc123");
		host.click("id_pop_acc_modify_pwd_btn_ok");
		assertEquals("111111", member.password);
		// Only the confirmation is retyped; the new-password field still holds "Abc123".
		host.type("id_pop_acc_modify_content_edit_newpwd_ok", "Abc123");
		host.click("id_pop_acc_modify_pwd_btn_ok");
		assertTrue(host.until(() -> "Abc123".equals(member.password)));
		item("id_account_comtent_modify_info_area_gridview", 2);
		// Row 1 is expected to be the son here.
		tick(1);
		assertTrue(host.until(() -> member.viewers.contains(son.userid)));
		((AdapterView<?>) host.view("id_account_comtent_modify_info_area_gridview")).performItemClick(null, 3, 3);
		// Cell 3 on a member's screen offers an SMS that starts with the member's current name.
		Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue(sms.getStringExtra("sms_body").startsWith("老妈"));
	}

	@Test
	public void aLongPressDeletesTheMember() {
		Store.Account member = backend.store.addAccount(family, "妈妈", "111111", "3");
		AdapterView<?> grid = accountTab();
		// A long press on index 1, the member, and the listener must return true.
		assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, 1));
		host.run(Duration.ofSeconds(1));
		host.click("id_account_del_childuser_ok");
		// Administrator, member, add and devices made 4 cells; after the deletion there are 3.
		assertTrue(host.until(() -> grid.getCount() == 3));
		assertFalse(family.accounts.containsKey(member.userid));
	}

	@Test
	public void aMemberTappedAfterAFailedRefreshOpensItsScreen() {
		Store.Account member = backend.store.addAccount(family, "妈妈", "111111", "3");
		accountTab();
		item("id_account_manager_gridView", 1);
		// Stopped here so that the tab's refresh on return fails.
		backend.stop();
		host.top().finish();
		host.run(Duration.ofSeconds(2)); // the tab comes back and its refresh fails
		item("id_account_manager_gridView", 1);
		assertTrue(host.top() instanceof AccountModifySubaccountActivity);
		// The tapped row still carries the member's userid in the "cuuserid" extra, taken from the
		// grid's earlier data.
		assertEquals(member.userid, host.top().getIntent().getStringExtra("cuuserid"));
	}

	@Test
	public void aTrialFamilyIsRefusedASecondMember() {
		backend.store.addAccount(family, "妈妈", "111111", "3");
		accountTab();
		// With one member, index 2 is the add cell.
		item("id_account_manager_gridView", 2);
		assertTrue(text("id_account_del_childuser_message").contains("体验会员只能有1个家庭成员"));
		host.click("id_account_del_childuser_ok");
		// Confirming the trial message leads to the VIP service screen.
		assertTrue(host.top() instanceof VipServiceActivity);
		// Still only the administrator and one member.
		assertEquals(2, family.accounts.size());
	}

	@Test
	public void savedNamesAndHeadsReadBackInTheirOrder() {
		LocationApplication app = LocationApplication.getInstance();
		// Names and heads are saved as separate lists, and each must read back in the same order.
		app.saveNikeName(Arrays.asList("管理员", "妈妈", "儿子"));
		app.saveHeadImg(Arrays.asList("0", "3", "4"));
		assertEquals(Arrays.asList("管理员", "妈妈", "儿子"), app.readNikeName());
		assertEquals(Arrays.asList("0", "3", "4"), app.readAllHeadImg());
	}

	@Test
	public void aShorterSavedListReplacesTheLongerOne() {
		LocationApplication app = LocationApplication.getInstance();
		app.saveNikeName(Arrays.asList("管理员", "妈妈", "儿子"));
		app.saveHeadImg(Arrays.asList("0", "3", "4"));
		// Saving a shorter list must drop the old third entries, not keep them past the new end.
		app.saveNikeName(Arrays.asList("管理员", "妈妈"));
		app.saveHeadImg(Arrays.asList("0", "3"));
		assertEquals(2, app.readNikeName().size());
		assertEquals(2, app.readAllHeadImg().size());
	}
}
