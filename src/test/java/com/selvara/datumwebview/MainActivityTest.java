package com.selvara.datumwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInfo;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launcherStartShowsSplashWithVersionAndLinks() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		PackageInfo info = activity.getPackageManager().getPackageInfo("com.selvara.datumwebview", 0);
		TextView label = activity.findViewById(R.id.textview_splashLabel);
		assertEquals("v" + info.versionName + "." + info.versionCode, label.getText().toString());
		TextView content = activity.findViewById(R.id.textview_splashContent);
		assertTrue(content.getText().toString().startsWith("This app is intended as a companion"));
		assertEquals(2, ((Spanned) content.getText()).getSpans(0, content.length(), URLSpan.class).length);
		assertTrue(content.getMovementMethod() instanceof LinkMovementMethod);
	}
}
