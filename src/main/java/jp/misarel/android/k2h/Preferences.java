/*
 * Settings screen for the wallpaper, backed by the shared preferences file "K2Hprefs". onCreate
 * loads the preference XML, then shows or removes the frame, icon and initial-value entries
 * according to feature flags stored in that same file. The listener, registered only between
 * onResume and onPause, refreshes the entry summaries when a value changes. Choosing the image
 * entry opens an image picker. onActivityResult then decodes the picked image on a worker thread,
 * turns it to portrait and scales it to the canvas width. It saves it as a private JPEG and
 * reports back through imgHandler, which closes the progress dialog and the screen.
 */
package jp.misarel.android.k2h;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import java.io.FileOutputStream;

import jp.misarel.android.ko785.R;

public class Preferences extends PreferenceActivity {

	/**
	 * Ties the picker launched from the image entry's click handler to the requestCode check in
	 * onActivityResult; both must use this same value.
	 */
	final int REQUEST_PICK_IMAGE = 99;
	/**
	 * Holds the picker result so the worker thread started in onActivityResult can read its Uri.
	 */
	protected Intent intent2;
	/**
	 * Shown by onActivityResult before the worker starts and dismissed by imgHandler, so it is
	 * never null when the handler runs.
	 */
	protected ProgressDialog progressDialog;

	// 設定画面のリスナー
	private SharedPreferences.OnSharedPreferenceChangeListener listener =
		new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			Log.d("MyApp", "P onSharedPreferenceChanged");
			// フレームの設定変更時
			if ( prefs.getBoolean("frame_flag", false) ) {
				// Entries removed from the hierarchy in onCreate are no longer found, so the null
				// checks skip updating them.
				ListPreference prefFrame = (ListPreference)findPreference("key_frame");
				PreferenceScreen nextImg = (PreferenceScreen)findPreference("preferenceKey_image");
				if (prefFrame != null && nextImg != null) {
					if ( prefs.getString("key_frame", "OFF").equals("ON") ) {
						prefFrame.setSummary("ON");
						nextImg.setSelectable(true);
						nextImg.setEnabled(true);
					} else {
						prefFrame.setSummary("OFF");
						nextImg.setSelectable(false);
						nextImg.setEnabled(false);
					}
				}
			}
			// アイコン設定の変更時
			Preference prefIcon = findPreference("preferenceKeyIcon");
			if (prefIcon != null) {
				String[] itemList = getResources().getStringArray(R.array.pict_setting_string);
				// The stored value is parsed as an integer: "2" picks itemList[1], "3" picks
				// itemList[2], and anything else, such as "1", picks itemList[0]. A non-numeric
				// value would throw NumberFormatException.
				switch ( Integer.parseInt(prefs.getString("preferenceKeyIcon", "2")) ) {
					case 2: prefIcon.setSummary(itemList[1]);break;
					case 3: prefIcon.setSummary(itemList[2]);break;
					default: prefIcon.setSummary(itemList[0]);break;
				}
			}
			// 初期値設定の変更時
			Preference preferenceInitial1 = findPreference("preferenceInitial1");
			if (preferenceInitial1 != null) {
				Preference preferenceInitial2 = findPreference("preferenceInitial2");
				if (preferenceInitial2 != null) {
					if ( prefs.getBoolean("initialFlag", false) ) {
						String[] itemList = getResources().getStringArray(R.array.initial_string);
						// Stored values are 1-based, so "1" maps to itemList[0]. A value of 0, or
						// one past the array length, would throw ArrayIndexOutOfBoundsException.
						int i1 = Integer.parseInt(prefs.getString(
								"preferenceInitial1", "1"));
						int i2 = Integer.parseInt(prefs.getString(
								"preferenceInitial2", "1"));
						preferenceInitial1.setSummary(itemList[i1 - 1]);
						preferenceInitial2.setSummary(itemList[i2 - 1]);
					} else {
						PreferenceGroup prefMain = (PreferenceGroup)findPreference("preferenceMain");
						prefMain.removePreference(preferenceInitial1);
						prefMain.removePreference(preferenceInitial2);
					}
				}
			}
		}
	};

	// 初期化
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("MyApp", "P onCreate");
		super.onCreate(savedInstanceState);
		// The name must match the "K2Hprefs" file read later in onCreate and in the worker thread,
		// so the screen edits the same values the code reads.
		getPreferenceManager().setSharedPreferencesName("K2Hprefs");
        addPreferencesFromResource(R.xml.preferences);

		// 作者情報をクリックしたときの処理
        PreferenceScreen nextWeb = (PreferenceScreen) findPreference("preferenceKey_web");
        nextWeb.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				String str_url = "http://www.wallpaper-maker.example/";
				Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse(str_url) );
				startActivity(intent);
				return true;
			}
		});

		SharedPreferences prefs = getSharedPreferences("K2Hprefs", Context.MODE_PRIVATE);
		// With frame_flag false, both frame entries are removed, so the picker click handler is
		// only attached when the flag is true.
		if ( prefs.getBoolean("frame_flag", false) ) {
	        // 画像選択をクリックしたときの処理
			ListPreference prefFrame = (ListPreference)findPreference("key_frame");
			PreferenceScreen nextImg = (PreferenceScreen)findPreference("preferenceKey_image");
			// The image entry is usable only when key_frame is exactly "ON"; the default "OFF"
			// disables it.
			if ( prefs.getString("key_frame", "OFF").equals("ON") ) {
				prefFrame.setSummary("ON");
				nextImg.setSelectable(true);
				nextImg.setEnabled(true);
			} else {
				prefFrame.setSummary("OFF");
				nextImg.setSelectable(false);
				nextImg.setEnabled(false);
			}
			nextImg.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(Intent.ACTION_PICK);
					intent.setType("image/*");
					startActivityForResult(intent, REQUEST_PICK_IMAGE);
					return true;
				}
			});
		} else {
			PreferenceGroup prefMain = (PreferenceGroup)findPreference("preferenceMain");
			Preference prefFrame = findPreference("key_frame");
			if (prefFrame != null) {
				prefMain.removePreference(prefFrame);
			}
			Preference prefImg = findPreference("preferenceKey_image");
			if (prefImg != null) {
				 prefMain.removePreference(prefImg);
			}
		}

		// アイコン設定
		Preference prefIcon = findPreference("preferenceKeyIcon");
		if (prefIcon != null) {
			if ( prefs.getBoolean("iconFlag", false) ) {
				String[] itemList = getResources().getStringArray(R.array.pict_setting_string);
				switch ( Integer.parseInt(prefs.getString("preferenceKeyIcon", "2")) ) {
					case 2: prefIcon.setSummary(itemList[1]);break;
					case 3: prefIcon.setSummary(itemList[2]);break;
					default: prefIcon.setSummary(itemList[0]);break;
				}
			} else {
				PreferenceGroup prefMain = (PreferenceGroup)findPreference("preferenceMain");
				prefMain.removePreference(prefIcon);
			}
		}
		// 初期値設定
		final Preference preferenceInitial1 = findPreference("preferenceInitial1");
		if (preferenceInitial1 != null) {
			final Preference preferenceInitial2 = findPreference("preferenceInitial2");
			if (preferenceInitial2 != null) {
				if ( prefs.getBoolean("initialFlag", false) ) {
					String[] itemList = getResources().getStringArray(R.array.initial_string);
					int i1 = Integer.parseInt(prefs.getString(
							"preferenceInitial1", "1"));
					int i2 = Integer.parseInt(prefs.getString(
							"preferenceInitial2", "1"));
					preferenceInitial1.setSummary(itemList[i1 - 1]);
					preferenceInitial2.setSummary(itemList[i2 - 1]);
				} else {
					PreferenceGroup prefMain = (PreferenceGroup)findPreference("preferenceMain");
					prefMain.removePreference(preferenceInitial1);
					prefMain.removePreference(preferenceInitial2);
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Pairs with the unregister in onPause, so summaries are only refreshed while the screen
		// is in front.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(listener);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("MyApp", "P onActivityResult");
		if (requestCode == REQUEST_PICK_IMAGE) {
			// A null result, for example when the picker is cancelled, does nothing and leaves the
			// screen open.
			if (data != null) {
				progressDialog = new ProgressDialog(this);
				progressDialog.setTitle("Please wait");
				progressDialog.setMessage("Set of image");
				progressDialog.setIndeterminate(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();

				intent2 = data;
				// Decoding and saving run off the UI thread; imgHandler brings completion back to
				// it.
				new Thread(new Runnable() {
					public void run() {
						Uri photoUri = intent2.getData();
						ContentResolver conReslv = getContentResolver();
						// 設定できなかったときは 1
						int what = 1;
						if(photoUri != null && conReslv != null){
							try{
								SharedPreferences preference = getSharedPreferences(
										"K2Hprefs", Context.MODE_PRIVATE);
								int w1 = preference.getInt("canvas_xs", 320);
								Bitmap bitmap = MediaStore.Images.Media.getBitmap(conReslv, photoUri);
								// Landscape images are rotated 90 degrees so width is the shorter
								// side; an 800x600 image becomes 600x800.
								if (bitmap.getHeight() < bitmap.getWidth()) {
									Matrix matrix1 = new Matrix();
									matrix1.postRotate(90);
									int width1 = bitmap.getWidth();
									int height1 = bitmap.getHeight();
									bitmap = Bitmap.createBitmap(
											bitmap, 0, 0, width1, height1, matrix1, true);
								}
								// Keeps the aspect ratio at width w1, multiplying before dividing
								// to limit integer truncation: 600x800 with w1 = 320 gives 320 *
								// 800 / 600 = 426.
								int h1 = w1 * bitmap.getHeight() / bitmap.getWidth();
								bitmap = Bitmap.createScaledBitmap(bitmap, w1, h1, false);
								Log.d("MyApp", "P onActivityResult w="+w1+"/h="+h1);

								// Replaces any earlier saved image with the same file name in
								// app-private storage.
								FileOutputStream out = openFileOutput("imgfrm.jpg",
										Context.MODE_PRIVATE);
								bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
								out.close();

								SharedPreferences.Editor editor = preference.edit();
								// Records that a picked image has been saved, in the same
								// preferences file the screen uses.
								editor.putBoolean("select_pict_flg", true);
								editor.commit();

								// RESULT_OK is set only on the success path; on failure the result
								// is left unset.
								setResult(RESULT_OK);
								what = 0;
							}catch(Exception e){
								Log.e("MyApp", String.valueOf(e.getMessage()));
								e.printStackTrace();
							}
						}
						// This is sent on success and failure alike, so the dialog is always
						// dismissed and the screen always closes; what tells the two apart.
						imgHandler.sendEmptyMessage(what);
					}
				}).start();
			}
		}
	}

	/**
	 * Created when the activity is constructed, so it is bound to the main thread's looper; the
	 * dialog and toast calls therefore run on the UI thread even though the message comes from the
	 * worker.
	 */
	private Handler imgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
			// 失敗を知らせる
			if (msg.what != 0) {
				Toast.makeText(Preferences.this, "Image was not set", Toast.LENGTH_LONG).show();
			}
			// Closes the settings screen after both success and failure.
			finish();
		}
	};


}
