/*
 * Runs getLogin against the local GardenServiceStub. The accounts file must accept guest/123456
 * with a new session each time and reject another password. With the service stopped, the call
 * must give null rather than throw.
 */
package com.jalvenor.BeiJingZhiWuYuan.Model;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.jalvenor.BeiJingZhiWuYuan.AppTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerLetManagerTest {
	@Before
	public void setUp() {
		AppTestSupport.resetAppState();
		AppTestSupport.startService();
	}

	@Test
	public void loginGivesFreshSessionForRightPasswordOnly() {
		String session = ServerLetManager.getLogin("guest", "123456");
		assertNotNull(session);
		assertNotEquals(session, ServerLetManager.getLogin("guest", "123456"));
		assertNull(ServerLetManager.getLogin("guest", "654321"));
	}

	@Test
	public void loginWithoutServiceGivesNull() {
		// stopService clears the shared service, so the next test's startService makes a new one.
		AppTestSupport.stopService();
		assertNull(ServerLetManager.getLogin("guest", "123456"));
	}
}
