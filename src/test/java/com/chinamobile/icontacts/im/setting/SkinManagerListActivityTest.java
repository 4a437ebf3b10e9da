/*
 * Robolectric tests for the skin list. A skin package is registered with the shadow package
 * manager, the app is launched through Phone, and the skin list screen is built straight from
 * SkinManagerListActivity.createIntent. The skins helper turns each row's name and check state
 * into one string, so a single assertion covers both the order of the rows and which skin is
 * chosen. colour reads the solid colour of a GradientDrawable. The first test picks the installed
 * skin and checks the saved SKIN_KEY value and the group list background; the second stores a key
 * whose package is not installed and expects only the checked default row.
 */
package com.chinamobile.icontacts.im.setting;

import static com.chinamobile.icontacts.im.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.chinamobile.icontacts.im.Phone;
import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.config.GlobalConfig;

/**
 * Skins (J23): skins are other apps on the phone; the skin list (its settings row is hidden)
 * shows them and applies one, which the contacts tab's group list then wears.
 */
@RunWith(RobolectricTestRunner.class)
public class SkinManagerListActivityTest {

	private static final String SEA_BLUE = "com.chinamobile.icontacts.im.skin.seablue";

	/** the stand-in skin (stubs/skin), installed on the phone */
	private static void installSkin() {
		PackageInfo skin = new PackageInfo();
		skin.packageName = SEA_BLUE;
		skin.applicationInfo = new ApplicationInfo();
		skin.applicationInfo.packageName = SEA_BLUE;
		// The package file is looked up at this absolute path; the relative name resolves against
		// the working directory of the test run.
		skin.applicationInfo.sourceDir = new File("target/skin-seablue.ap_").getAbsolutePath();
		skin.applicationInfo.publicSourceDir = skin.applicationInfo.sourceDir;
		// From here on the package manager reports the skin; the first test calls this before
		// launching the app and opening the list.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(skin);
	}

	/** each row's name, with "*" when it is the chosen skin */
	private static List<String> skins(Activity screen) {
		ListView list = laidOut((ListView) screen.findViewById(R.id.skin_list));
		List<String> skins = new ArrayList<String>();
		// getChildCount counts only the row views the list currently holds, which is why the list
		// goes through laidOut first.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			skins.add(((TextView) row.findViewById(R.id.skin_item_name)).getText()
					+ (((CompoundButton) row.findViewById(R.id.skin_item_selection)).isChecked() ? "*" : ""));
		}
		return skins;
	}

	/**
	 * A ClassCastException here means the drawable is not a GradientDrawable, so each call also
	 * checks that a skin drawable is in place; the default colour of its ColorStateList is
	 * compared as an ARGB int.
	 */
	private static int colour(Drawable drawable) {
		return ((GradientDrawable) drawable).getColor().getDefaultColor();
	}

	@Test
	public void anInstalledSkinIsListedAndAppliedToTheGroupList() throws Exception {
		installSkin();
		usedBefore().commit();
		ActivityGroup main = (ActivityGroup) Phone.launch().get();
		ListView groups = groups(main.getLocalActivityManager().getActivity("tab1"));
		// The group adapter fills asynchronously, so the test polls until at least one group
		// exists before it reads row 0.
		Phone.waitUntil("the groups", () -> groups.getAdapter() != null && groups.getAdapter().getCount() > 0);
		// With no skin chosen, the group row background is not a GradientDrawable; the last
		// assertion checks the opposite after the choice.
		assertFalse(laidOut(groups).getChildAt(0).findViewById(R.id.group_list_item_layout).getBackground()
				instanceof GradientDrawable);

		Activity settings = openSettings(main);
		// The settings row for skins exists but is not shown, so the list screen is built from its
		// intent instead of being reached by a click.
		assertFalse(settings.findViewById(R.id.setting_skin_item).isShown());
		Activity screen = Robolectric.buildActivity(SkinManagerListActivity.class,
				SkinManagerListActivity.createIntent(settings)).setup().get();
		// The default skin comes first and is checked; the installed skin follows under its own
		// label.
		assertEquals(List.of("默认皮肤*", "蓝色海洋"), skins(screen));
		ListView list = laidOut((ListView) screen.findViewById(R.id.skin_list));
		// Row 1 is the installed skin; its thumbnail colour must equal the colour the group row
		// wears at the end.
		assertEquals(0xff1e5fa8, colour(((ImageView) list.getChildAt(1).findViewById(R.id.skin_item_thumbnail)).getDrawable()));

		list.getChildAt(1).performClick();
		// The click's effects are posted to the main looper; idling runs them before the rows and
		// the preference are read.
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("默认皮肤", "蓝色海洋*"), skins(screen));
		// The choice is stored as the package name under SKIN_KEY in the shared settings file.
		assertEquals(SEA_BLUE, settings.getSharedPreferences(GlobalConfig.SETTING_NAME, Context.MODE_PRIVATE)
				.getString("SKIN_KEY", null));
		// back on the contacts tab, the focused group wears the skin's deep sea blue
		click(main, R.id.tab_contact);
		assertEquals(0xff1e5fa8, colour(laidOut(groups).getChildAt(0).findViewById(R.id.group_list_item_layout)
				.getBackground()));
	}

	@Test
	public void aSkinTakenOffThePhoneLeavesTheDefault() throws Exception {
		// SKIN_KEY names a package that this test never installs.
		usedBefore().putString("SKIN_KEY", SEA_BLUE).commit();
		ActivityGroup main = (ActivityGroup) Phone.launch().get();
		ListView groups = groups(main.getLocalActivityManager().getActivity("tab1"));
		Phone.waitUntil("the groups", () -> groups.getAdapter() != null && groups.getAdapter().getCount() > 0);
		assertFalse(laidOut(groups).getChildAt(0).findViewById(R.id.group_list_item_layout).getBackground()
				instanceof GradientDrawable);
		Activity screen = Robolectric.buildActivity(SkinManagerListActivity.class,
				SkinManagerListActivity.createIntent(main)).setup().get();
		// The package that is not installed gets no row, and the default row is checked instead.
		assertEquals(List.of("默认皮肤*"), skins(screen));
	}
}
