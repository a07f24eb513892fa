/*
 * Tests binding a phone number in settings through the bind dialog. The number is typed into the
 * dialog's field and the bind button pressed, then the label and the value stored through
 * VSightDataManager are compared. A valid number closes the dialog and is stored. A bad one keeps
 * the dialog open with an error in the field and leaves the stored number alone. An empty entry
 * unbinds and stores an empty string.
 */
package com.jalvenor.BeiJingZhiWuYuan.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.jalvenor.BeiJingZhiWuYuan.AppTestSupport;
import com.jalvenor.BeiJingZhiWuYuan.Model.VSightDataManager;
import com.jalvenor.BeiJingZhiWuYuan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsBindPhoneTest {
	private SettingsActivity a;
	private VSightDataManager dm;

	@Before
	public void setUp() {
		AppTestSupport.resetAppState();
		a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Built from the activity's context, this reads the same stored phone that the screen
		// writes.
		dm = new VSightDataManager(a);
	}

	private String shown() {
		return ((TextView) a.findViewById(R.id.bind_phone)).getText().toString();
	}

	// opens the bind dialog, types the number and presses bind
	private Dialog bind(String number) {
		a.findViewById(R.id.command_set_phone).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.bind_phone_number)).setText(number);
		d.findViewById(R.id.command_bind).performClick();
		return d;
	}

	@Test
	public void bindsValidNumberUnbindsEmptyRejectsBad() {
		assertEquals("(未绑定)", shown());
		assertFalse(bind("13812345678").isShowing());
		assertEquals("(13812345678)", shown());
		assertEquals("13812345678", dm.getPhone());

		// Each bad case breaks one rule that 13812345678 meets: the first starts with 12, the
		// second has 10 digits, the third ends in a letter.
		for (String bad : new String[] {"12812345678", "1381234567", "1381234567a"}) {
			Dialog d = bind(bad);
			assertTrue(d.isShowing());
			assertEquals("号码有误", ((TextView) d.findViewById(R.id.bind_phone_number)).getText().toString());
			assertEquals("13812345678", dm.getPhone());
			assertEquals("(13812345678)", shown());
			// Dismissing the dialog before the next case keeps getLatestDialog pointing at a new
			// dialog.
			d.dismiss();
		}

		assertFalse(bind("").isShowing());
		assertEquals("(未绑定)", shown());
		assertEquals("", dm.getPhone());
	}
}
