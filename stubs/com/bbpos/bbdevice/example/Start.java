// The start and the tests' harness: opens -Dscreen with both stand-ins, taps -Dtap (button ids, comma separated), prints
// the log after each step. -Dfirmware: the reader's version (empty: none); -DnoPermission, -DserverDown.
package com.bbpos.bbdevice.example;

import android.app.Activity;

import com.bbpos.bbdevice.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class Start {
	static <T extends Activity> T open(Class<T> screen, String firmwareVersion, boolean permission, boolean serverUp) throws Exception {
		ShadowCardReader.attach(firmwareVersion, permission);
		OTAServer.run(serverUp);
		return Robolectric.buildActivity(screen).setup().get();
	}

	/** Taps the button (0: none), runs the main looper until the log shows the text or the screen finishes. */
	static String run(Activity activity, int button, String text) throws InterruptedException {
		if (button != 0) {
			activity.findViewById(button).performClick();
		}
		for (int i = 0; i < 500 && !BaseActivity.statusEditText.getText().toString().contains(text) && !activity.isFinishing(); i++) {
			ShadowLooper.idleMainLooper(100);
			Thread.sleep(20);
		}
		return BaseActivity.statusEditText.getText().toString();
	}

	@Test
	public void start() throws Exception {
		String firmware = System.getProperty("firmware", "0.06.30.00");
		Activity activity = open(Class.forName(getClass().getPackageName() + "." + System.getProperty("screen")).asSubclass(Activity.class),
				firmware.isEmpty() ? null : firmware, !Boolean.getBoolean("noPermission"), !Boolean.getBoolean("serverDown"));
		for (String button : ("-," + System.getProperty("tap", "")).split(",")) {
			int id = activity.getResources().getIdentifier(button, "id", activity.getPackageName());
			System.out.print("[after " + button + "]\n" + run(activity, id, "\0"));
		}
	}
}
