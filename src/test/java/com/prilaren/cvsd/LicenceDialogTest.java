/*
 * Follows a launcher start to the licence dialog: the intent must resolve to VSDActivity, the
 * dialog must show the LicenseError text with Purchase and Close buttons while licenseStatus is
 * -2, and pressing Close must finish the activity.
 */
package com.prilaren.cvsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LicenceDialogTest {
	@Test
	public void launcherStartMeetsTheLicenceRefusal() {
		TestPhone.registerContacts();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(TestPhone.app().getPackageName());
		ResolveInfo info = TestPhone.app().getPackageManager().resolveActivity(launch, 0);
		assertEquals(VSDActivity.class.getName(), info.activityInfo.name);

		ActivityController<VSDActivity> c = Robolectric.buildActivity(VSDActivity.class, launch).setup();
		// runUntil reports whether the condition came true within the limit, so a missing dialog
		// fails here.
		assertTrue(TestPhone.runUntil(() -> ShadowDialog.getLatestDialog() != null, 5000));

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		TextView message = dialog.findViewById(android.R.id.message);
		// Texts are compared through the activity's getText, so the test follows the app's own
		// string resources.
		assertEquals(c.get().getText(R.string.LicenseError), message.getText().toString());
		assertEquals(c.get().getText(R.string.Purchase), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals(c.get().getText(R.string.Close), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		assertEquals(-2, c.get().licenseStatus);

		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Gives the click's posted work time to run before isFinishing is checked.
		TestPhone.run(200);
		assertTrue(c.get().isFinishing());
	}
}
