/*
 * Launches VSDActivity from a resolved launcher intent and prints each new state of the screen
 * while it runs. show is called on every runUntil poll and prints only when the composed text
 * differs from last, so the output lists distinct states until the activity finishes or the 8000
 * limit passes.
 */
package com.prilaren.cvsd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app under Robolectric as a user starts it from the launcher, and prints what each
 * screen and dialog shows (README: mvn -B -q test -Dtest=AppRunner). The phone's part only: the
 * contacts provider, the launcher intent, and the services the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {
	/**
	 * Holds the last printed text so repeated states are not printed again.
	 */
	private String last = "";

	@Test
	public void run() {
		TestPhone.registerContacts();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(TestPhone.app().getPackageName());
		// resolveActivity returns null when the package declares no launcher activity.
		ResolveInfo info = TestPhone.app().getPackageManager().resolveActivity(launch, 0);
		System.out.println("Launcher starts " + info.activityInfo.name);
		Activity activity = Robolectric.buildActivity(VSDActivity.class, launch).setup().get();
		TestPhone.runUntil(() -> {
			show(activity);
			return activity.isFinishing();
		}, 8000);
		System.out.println(activity.isFinishing() ? "The screen closed." : "The screen stays open.");
	}

	private void show(Activity activity) {
		StringBuilder s = new StringBuilder();
		s.append("Screen: ").append(activity.getTitle());
		// Null when the current layout has no TEXT_MESSAGE view, and the line is then left out.
		TextView message = activity.findViewById(R.id.TEXT_MESSAGE);
		if (message != null) {
			s.append("\n  message: ").append(message.getText());
		}
		// The latest dialog may already be dismissed, so only a showing AlertDialog is printed.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog instanceof AlertDialog && dialog.isShowing()) {
			AlertDialog alert = (AlertDialog) dialog;
			TextView text = alert.findViewById(android.R.id.message);
			s.append("\nDialog: ").append(text != null ? text.getText() : "");
			for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE }) {
				Button b = alert.getButton(which);
				// Hidden or absent buttons are skipped, so only buttons a user could press appear.
				if (b != null && b.getVisibility() == Button.VISIBLE) {
					s.append("\n  [").append(b.getText()).append("]");
				}
			}
		}
		if (!s.toString().equals(last)) {
			last = s.toString();
			System.out.println(last);
		}
	}
}
