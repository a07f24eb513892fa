/*
 * Each nested class only ties a framework class to Robolectric through @Implements and defines no
 * behaviour, so calls on TabHost, TabSpec, ActivityGroup and TabActivity fall through to the real
 * Android code. Their hierarchy follows the framework's: TabActivity's shadow extends
 * ActivityGroup's, which extends ShadowActivity.
 */
package com.jalvenor.BeiJingZhiWuYuan;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host set-up, not app code: Robolectric's own shadows of the TabActivity family are fakes that
 * start nothing. These empty shadows, registered in robolectric.properties, let the real framework
 * classes run, so the tabs start their activities as on a device.
 */
public class HostShadows {
	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup {}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {}

	@Implements(ActivityGroup.class)
	public static class ActivityGroupShadow extends ShadowActivity {}

	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ActivityGroupShadow {}

	/** LocalActivityManager asks this with a null system context on SDK 34 and later. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
			isInAndroidSdk = false, minSdk = 34)
	public static class SdkSandboxActivityAuthorityShadow {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			// Answering false treats every intent as an ordinary one, so LocalActivityManager goes
			// on to start the tab's activity without touching the null context.
			return false;
		}
	}
}
