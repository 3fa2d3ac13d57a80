package com.brivono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.jpush.android.api.JPushInterface;
import server.Backend;
import server.Store;

import com.torrelia.location.R;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
	private final AppStart host = new AppStart();
	private Backend backend;
	private Store.Account admin;

	@Before
	public void start() throws IOException {
		backend = AppStart.backend();
		admin = backend.store.newFamily("13800000007").admin();
	}

	@After
	public void stop() {
		backend.stop();
	}

	@Test
	public void aPushedMessageIsListedNewestFirst() {
		host.loginAs(admin.userid, admin.password);
		push("会员即将到期", 1);
		push("新版本已发布", 2);
		ListView list = (ListView) host.view("id_family_sysmsg_listview");
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("新版本已发布", ((TextView) row.findViewById(R.id.family_sysmsg_context)).getText().toString());
		assertEquals(View.GONE, host.view("id_family_sysmsg_listview_tip").getVisibility());
	}

	// The push service delivers a message; the main tabs it opens list it among the system messages.
	private void push(String text, int listed) {
		Activity before = host.top();
		JPushInterface.deliver(RuntimeEnvironment.getApplication(), text);
		assertTrue(host.until(() -> host.top() != before && host.top().findViewById(R.id.id_family_sysmsg_listview) != null
				&& ((ListView) host.view("id_family_sysmsg_listview")).getCount() == listed));
	}
}
