/*
 * update(Context) ignores its argument and returns at once, unlike the Umeng SDK's, which starts a
 * background check for a newer app version.
 */
package com.umeng.update;

import android.content.Context;

/**
 * Stand-in for the Umeng update SDK's UmengUpdateAgent (the update service is not rebuilt here).
 * update(Context) does nothing: no update check is made and nothing is shown.
 */
public class UmengUpdateAgent {
	public static void update(Context context) {
	}
}
