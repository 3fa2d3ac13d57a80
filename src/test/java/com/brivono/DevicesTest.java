/*
 * Drives the administrator's device screens under Robolectric and checks both what the screens
 * show and what lands in the backend's store. start makes a family whose administrator has a known
 * password, and adds one member. watch plants devices straight into family.devices. grid logs in
 * and walks from the account tab to the device grid; item, tick and nike then act on whichever
 * screen is on top. Results are read back from the store's Device objects, so each UI action is
 * checked by its effect on that shared state.
 */
package com.brivono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;


import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.brivono.activity.HelpActivity;
import com.brivono.activity.AccountAddDevActivity;
import com.brivono.activity.AccountModifyDevActivity;
import com.torrelia.location.R;

import server.Backend;
import server.Devices;
import server.Store;

@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
	private static final String PHONE = "13800000009";
	private final AppStart host = new AppStart();
	private Backend backend;
	private Store.Family family;
	private String admin, kid;

	@Before
	public void start() throws IOException {
		backend = AppStart.backend();
		family = backend.store.newFamily(PHONE);
		// Fixed so grid can log the administrator in with "123456".
		family.admin().password = "123456";
		admin = family.admin().userid;
		// The member whose userid the viewer assertions expect after share row 1 is ticked.
		kid = backend.store.addAccount(family, "小明", "111111", "1").userid;
	}

	@After
	public void stop() {
		backend.stop();
	}

	// A watch only the administrator may see.
	private Devices.Device watch(String sn, String name) {
		Devices.Device d = new Devices.Device();
		d.sn = sn;
		d.sim = "13900000000";
		d.type = "0";
		d.nickname = name;
		d.head = "2";
		// Only the administrator is a viewer, so a test that ticks the member's row can see the
		// change in viewers.
		d.viewers.add(admin);
		// Keyed by serial number, the same key the tests later pass to family.devices.get.
		family.devices.put(sn, d);
		return d;
	}

	// The administrator's account tab, then its last cell "查看设备": the device grid once it holds n devices.
	private AdapterView<?> grid(int n) {
		host.loginAs(admin, "123456");
		// Waits until the map bar is hidden before leaving the map tab.
		assertTrue(host.until(() -> !host.view("id_loc_map_bar").isShown()));
		host.click("id_map_buttom_account_manager");
		AdapterView<?> tab = (AdapterView<?>) host.view("id_account_manager_gridView");
		// Administrator plus one member makes 2 accounts, so the tab is ready at 4 cells; the
		// last, index 3, is the devices cell.
		assertTrue(host.until(() -> tab.getCount() == family.accounts.size() + 2));
		item(tab, tab.getCount() - 1);
		AdapterView<?> grid = (AdapterView<?>) host.view("id_dev_content_modify_info_area_gridview");
		// Two cells follow the devices: with n = 2 the grid holds 4, and the last two are the add
		// and buy cells.
		assertTrue(host.until(() -> grid.getCount() == n + 2));
		return grid;
	}

	private void item(AdapterView<?> list, int i) {
		// A null view is passed, and both position and id are i.
		list.performItemClick(null, i, i);
		// One second of run time lets the click's screen or dialog come up before the caller looks
		// at host.top().
		host.run(Duration.ofSeconds(1));
	}

	private static List<Object> texts(AdapterView<?> grid) {
		List<Object> texts = new ArrayList<>();
		for (int i = 0; i < grid.getCount(); i++) {
			// Each grid item is a map, and its "itemText" entry is the label the tests compare.
			texts.add(((Map<?, ?>) grid.getItemAtPosition(i)).get("itemText"));
		}
		return texts;
	}

	// The device's name on its edit screen, under any dialog.
	private String nike() {
		return ((TextView) host.top().findViewById(R.id.id_account_icon_imageview_text_nike)).getText().toString();
	}

	// Ticks row i of the share list on screen once it is shown.
	private void tick(String list, int i) {
		ViewGroup rows = (ViewGroup) host.view(list);
		// The rows fill in later; waiting for more than i children keeps getChildAt(i) from
		// returning null.
		assertTrue(host.until(() -> rows.getChildCount() > i));
		((CheckBox) rows.getChildAt(i).findViewById(R.id.id_list_item_checkbox_loc_share)).setChecked(true);
	}

	@Test
	public void gridListsTheDevicesThenAddAndBuy() {
		watch("SN1", "手表");
		watch("SN2", "校卡");
		// Devices keep the order they were planted in, and the add and buy cells follow them.
		assertEquals(List.of("手表", "校卡", "增加设备", "购买智能设备"), texts(grid(2)));
	}

	@Test
	public void deviceIsAddedWithTwoViewers() {
		// With no devices, the add cell sits at index 0.
		AdapterView<?> grid = grid(0);
		// Kept so the test can check that saving returns to this same activity instance.
		Activity list = host.top();
		item(grid, 0);
		assertTrue(host.top() instanceof AccountAddDevActivity);
		// Ticking row 1 makes the member a viewer; the administrator is expected among the viewers
		// without any tick.
		tick("id_account_add_devaccount_location_share_listview", 1);
		host.type("id_account_add_dev_sn_content", "SN9");
		host.type("id_account_add_dev_sim_conten", "13900000009");
		host.type("id_account_add_devaccount_nikename", "小明的手表");
		host.click("id_account_add_devaccount_modify_ok");
		assertTrue(host.until(() -> host.top() == list));
		Devices.Device d = family.devices.get("SN9");
		// Name, SIM and viewers are compared as one string, so a failure shows all three; the
		// viewers print in the order [admin, kid].
		assertEquals("小明的手表 13900000009 [" + admin + ", " + kid + "]", d.nickname + " " + d.sim + " " + d.viewers);
		// the host resumes the grid when the add screen closes; the grid reloads then
		assertTrue(host.until(() -> grid.getCount() == 3));
		// The new device takes index 0, ahead of the add and buy cells.
		assertEquals("小明的手表", texts(grid).get(0));
	}

	@Test
	public void deviceIsRenamedAndItsViewersChanged() {
		Devices.Device d = watch("SN1", "手表");
		item(grid(1), 0);
		assertTrue(host.top() instanceof AccountModifyDevActivity);
		// On the edit screen, cell 0 edits the name and cell 2 edits who may see the device.
		item((AdapterView<?>) host.view("id_account_comtent_modify_info_area_gridview"), 0);
		host.type("id_pop_acc_dev_modify_content_edit", "小明的手表");
		host.click("id_pop_acc_modify_btn_ok");
		assertTrue(host.until(() -> "小明的手表".equals(d.nickname)));
		// The label carries a leading space before the name.
		assertEquals(" 小明的手表", nike());
		item((AdapterView<?>) host.view("id_account_comtent_modify_info_area_gridview"), 2);
		tick("id_master_account_modify_location_share_listview", 1);
		host.click("id_pop_acc_modify_locshare_btn_ok");
		assertTrue(host.until(() -> d.viewers.contains(kid)));
		// SIM and head must still hold the values watch set, so only the name and the viewers
		// changed.
		assertEquals("[" + admin + ", " + kid + "] 小明的手表 13900000000 2",
				d.viewers + " " + d.nickname + " " + d.sim + " " + d.head);
	}

	@Test
	public void aLongPressDeletesTheDevice() {
		watch("SN1", "手表");
		AdapterView<?> grid = grid(1);
		// Calls the long-click listener directly, and it must return true.
		assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0));
		host.run(Duration.ofSeconds(1));
		host.click("id_account_del_childuser_ok");
		// Back to 2 cells: only add and buy remain.
		assertTrue(host.until(() -> grid.getCount() == 2));
		assertTrue(family.devices.isEmpty());
	}

	@Test
	public void aDeviceTappedBeforeTheReloadAnswersOpensItsScreen() {
		watch("SN1", "手表");
		AdapterView<?> grid = grid(1);
		item(grid, 0);
		host.top().finish();
		host.follow(); // the grid restarts and sends its reload
		// Tapped at once, before the reload's reply; the grid's current items must still open the
		// device.
		item(grid, 0);
		assertTrue(host.top() instanceof AccountModifyDevActivity);
	}

	@Test
	public void theViewersSurviveALeaveAndReturn() {
		Devices.Device d = watch("SN1", "手表");
		// Both accounts are viewers from the start.
		d.viewers.add(kid);
		item(grid(1), 0);
		// Opening and closing another screen sends the edit screen through a pause and a resume.
		host.open(new Intent(host.top(), HelpActivity.class)).finish();
		host.run(Duration.ofSeconds(1)); // the device screen comes back
		item((AdapterView<?>) host.view("id_account_comtent_modify_info_area_gridview"), 2);
		// Saving with no tick changed must keep both viewers rather than clear them.
		host.click("id_pop_acc_modify_locshare_btn_ok");
		assertEquals("设备信息已修改", ShadowToast.getTextOfLatestToast());
		assertEquals("[" + admin + ", " + kid + "]", d.viewers.toString());
	}

	@Test
	public void anEmptyNicknameIsRefused() {
		Devices.Device d = watch("SN1", "手表");
		item(grid(1), 0);
		item((AdapterView<?>) host.view("id_account_comtent_modify_info_area_gridview"), 0);
		// Only spaces, which must count as empty.
		host.type("id_pop_acc_dev_modify_content_edit", "  ");
		host.click("id_pop_acc_modify_btn_ok");
		assertEquals("输入错误，请重新输入！", ShadowToast.getTextOfLatestToast());
		// After the refusal, neither the screen label nor the stored name has changed.
		assertEquals(" 手表", nike());
		assertEquals("手表", d.nickname);
	}
}
