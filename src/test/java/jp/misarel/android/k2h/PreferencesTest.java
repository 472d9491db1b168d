/*
 * Opens the settings activity under Robolectric over the "K2Hprefs" file that the wallpaper
 * writes. Values stored before open() decide which items exist. Values changed afterwards check
 * that summaries and enabled states follow without reopening. The image pick is driven through
 * shadowed activity results. A MediaStore shadow decodes the served bytes, so both a real picture
 * and undecodable content can be fed in.
 */
package jp.misarel.android.k2h;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.Preference;
import android.provider.MediaStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jp.misarel.android.ko785.R;
import jp.misarel.android.ko785.Wallpaper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;

/** The settings screen as its host opens it, over the "K2Hprefs" file that the wallpaper shares. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreferencesTest {
	private SharedPreferences prefs;

	@Before
	public void start() {
		// The same file name and private mode that BaseWallpaper.prefs() opens.
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("K2Hprefs", 0);
	}

	@Test
	public void opensWithTheWallpapersItems() {
		// With a null holder, onCreate only runs init(), which stores this wallpaper's flags. The
		// absent items asserted below follow from those flags.
		Robolectric.setupService(Wallpaper.class).onCreateEngine().onCreate(null);
		prefs.edit().putString("preferenceKeyIcon", "3").commit();
		Preferences screen = open();
		// Stored value "3" maps to entry 2. The values are one-based against the array.
		assertEquals(items(R.array.pict_setting_string)[2], screen.findPreference("preferenceKeyIcon").getSummary());
		for (String key : new String[] {"preferenceKeyKira", "preferenceKeyScroll", "preferenceKey_web"}) {
			assertNotNull(key, screen.findPreference(key));
		}
		for (String key : new String[] {"key_frame", "preferenceKey_image", "preferenceInitial1", "preferenceInitial2"}) {
			assertNull(key, screen.findPreference(key));
		}
	}

	@Test
	public void iconSummaryFollowsTheStoredChoice() {
		// With no icon value stored, the summary shows entry 1, matching the wallpaper's default
		// of "2".
		prefs.edit().putBoolean("iconFlag", true).commit();
		Preferences screen = open();
		String[] items = items(R.array.pict_setting_string);
		assertEquals(items[1], screen.findPreference("preferenceKeyIcon").getSummary());
		// The screen is not reopened, so the summary must track changes to the file while open.
		prefs.edit().putString("preferenceKeyIcon", "3").commit();
		assertEquals(items[2], screen.findPreference("preferenceKeyIcon").getSummary());
		prefs.edit().putString("preferenceKeyIcon", "1").commit();
		assertEquals(items[0], screen.findPreference("preferenceKeyIcon").getSummary());
	}

	@Test
	public void webItemOpensTheAuthorsPage() {
		Preferences screen = open();
		// The listener is called directly. An item with no listener would throw here.
		click(screen, "preferenceKey_web");
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://www.wallpaper-maker.example/", intent.getDataString());
	}

	@Test
	public void frameSwitchEnablesTheImageItem() {
		// frame_flag makes the frame items appear, and key_frame "ON" is what enables the image
		// item.
		prefs.edit().putBoolean("frame_flag", true).putString("key_frame", "ON").commit();
		Preferences screen = open();
		assertEquals("ON", screen.findPreference("key_frame").getSummary());
		assertTrue(screen.findPreference("preferenceKey_image").isEnabled());
		prefs.edit().putString("key_frame", "OFF").commit();
		assertEquals("OFF", screen.findPreference("key_frame").getSummary());
		assertFalse(screen.findPreference("preferenceKey_image").isEnabled());
	}

	@Test
	@Config(shadows = PreferencesTest.DecodingMedia.class)
	public void pickedImageIsSavedUprightAtScreenWidth() throws Exception {
		// canvas_xs is the width the wallpaper saves in onSurfaceChanged. The picked image is
		// scaled to it.
		prefs.edit().putBoolean("frame_flag", true).putString("key_frame", "ON").putInt("canvas_xs", 240).commit();
		Preferences screen = open();
		click(screen, "preferenceKey_image");
		ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// 選択の取り消し: 画面はそのまま
		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
		// A cancelled pick leaves the screen open with no dialog.
		assertFalse(screen.isFinishing());
		assertNull(ShadowDialog.getLatestDialog());

		// 横長の画像 (ピッカーの役)
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// The image is 200×100 landscape. Turned upright it is 100×200, and scaled to width 240
		// that becomes 240×480, as asserted below.
		Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri uri = Uri.parse("content://media/external/images/media/1");
		// The content resolver shadow serves these bytes for the URI.
		shadowOf(screen.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
		waitToClose(screen);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// A dialog was shown during the save and must be dismissed by the end.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(prefs.getBoolean("select_pict_flg", false));
		// The activity's private file is where the chosen frame image is stored.
		Bitmap saved = BitmapFactory.decodeStream(screen.openFileInput("imgfrm.jpg"));
		assertEquals(240, saved.getWidth());
		assertEquals(480, saved.getHeight());
	}

	@Test
	@Config(shadows = PreferencesTest.DecodingMedia.class)
	public void undecodablePickClosesWithoutSettingTheImage() throws Exception {
		prefs.edit().putBoolean("frame_flag", true).putString("key_frame", "ON").commit();
		Preferences screen = open();
		click(screen, "preferenceKey_image");
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		// 画像ではない内容
		Uri uri = Uri.parse("content://media/external/images/media/2");
		// These bytes are not an image, so decodeStream in DecodingMedia returns null.
		shadowOf(screen.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("text".getBytes()));
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		waitToClose(screen);
		// A failed decode finishes with RESULT_CANCELED and leaves select_pict_flg unset.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(prefs.getBoolean("select_pict_flg", false));
	}

	@Test
	public void initialValueSummaries() {
		// initialFlag makes both initial items appear. Values "2" and "3" map to entries 1 and 2.
		prefs.edit().putBoolean("initialFlag", true)
				.putString("preferenceInitial1", "2").putString("preferenceInitial2", "3").commit();
		Preferences screen = open();
		String[] items = items(R.array.initial_string);
		assertEquals(items[1], screen.findPreference("preferenceInitial1").getSummary());
		assertEquals(items[2], screen.findPreference("preferenceInitial2").getSummary());
	}

	private Preferences open() {
		// setup() runs create, start and resume, as the host would.
		return Robolectric.buildActivity(Preferences.class).setup().get();
	}

	private void waitToClose(Preferences screen) throws InterruptedException {
		// The loop waits up to 5 seconds of real time (500 × 10 ms), draining the main looper
		// between sleeps. Work finishing off the main thread can post back before finish() is
		// checked.
		for (int i = 0; i < 500 && !screen.isFinishing(); i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
		assertTrue(screen.isFinishing());
	}

	private String[] items(int id) {
		return RuntimeEnvironment.getApplication().getResources().getStringArray(id);
	}

	private void click(Preferences screen, String key) {
		Preference item = screen.findPreference(key);
		item.getOnPreferenceClickListener().onPreferenceClick(item);
	}

	/** The system's MediaStore decodes the picked content; Robolectric's returns a blank bitmap. */
	@Implements(MediaStore.Images.Media.class)
	public static class DecodingMedia {
		@Implementation
		protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
			return BitmapFactory.decodeStream(resolver.openInputStream(uri));
		}
	}
}
