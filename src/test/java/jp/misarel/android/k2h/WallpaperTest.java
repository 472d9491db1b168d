/*
 * Runs the wallpaper through its engine as a host would, handing it a proxy SurfaceHolder whose
 * canvas draws into a 480×800 bitmap. Frames are produced by advancing the main looper's clock,
 * which fires the posted 50 ms draws. Checks read either the bitmaps passed to the matrix form of
 * drawBitmap, which is how the digits are drawn, or pixel colours of this wallpaper's images. The
 * setup stores settings and a battery broadcast before creating the engine, so the first frame
 * already sees them.
 */
package jp.misarel.android.k2h;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.BatteryManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.stream.IntStream;

import jp.misarel.android.ko785.Wallpaper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/** The wallpaper as its host runs it: the test hands the engine a surface that draws on a bitmap. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {
	private final Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
	// 数字は行列つきの drawBitmap で描かれる
	private final List<Bitmap> digits = new ArrayList<>();
	/**
	 * Only the matrix overload is recorded. Icons use the x,y overload and sparkles use the Rect
	 * overload, so the list holds only digits.
	 */
	private final Canvas canvas = new Canvas(screen) {
		@Override
		public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
			digits.add(bitmap);
			super.drawBitmap(bitmap, matrix, paint);
		}
	};
	/**
	 * Counts unlockCanvasAndPost calls, which is one per drawn frame.
	 */
	private int posts;
	private SharedPreferences prefs;
	private Wallpaper wallpaper;
	private WallpaperService.Engine engine;

	@Before
	public void start() {
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("K2Hprefs", 0);
		// アイコンとキラキラなし: 白っぽい画素は数字だけ
		prefs.edit().putString("preferenceKeyIcon", "1").putString("preferenceKeyKira", "0").commit();
		// Sent before any frame so that registerReceiver(null, …) in mainShow finds it.
		battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING);
		// Every other SurfaceHolder method does nothing and returns null.
		SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> {
					if (method.getName().equals("lockCanvas")) {
						return canvas;
					}
					if (method.getName().equals("unlockCanvasAndPost")) {
						posts++;
					}
					return null;
				});
		wallpaper = Robolectric.setupService(Wallpaper.class);
		engine = wallpaper.onCreateEngine();
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		// This sets x2 and y2 from the background and saves canvas_xs 480.
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
	}

	@Test
	public void framesWhileVisibleOnly() {
		engine.onVisibilityChanged(true);
		frame(500);
		// One frame is drawn at once on becoming visible, then 500 ms at 50 ms each adds 10,
		// giving 11.
		assertEquals(11, posts);
		assertEquals(0xFF203050, screen.getPixel(240, 790));
		engine.onVisibilityChanged(false);
		frame(500);
		// Once hidden, no frame is rescheduled, so the count stays put.
		assertEquals(11, posts);
		assertEquals(480, prefs.getInt("canvas_xs", 0));
	}

	@Test
	public void digitsShowTheTime() {
		engine.onVisibilityChanged(true);
		Bitmap[] n = wallpaper.imgNum;
		// The loop retries until one frame falls inside a single second, so the sampled time
		// matches the drawn digits.
		while (true) {
			Calendar c = Calendar.getInstance();
			int h = c.get(Calendar.HOUR_OF_DAY), m = c.get(Calendar.MINUTE), s = c.get(Calendar.SECOND);
			int d = c.get(Calendar.DAY_OF_MONTH), w = c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
			digits.clear();
			frame(50);
			if (Calendar.getInstance().get(Calendar.SECOND) == s) {
				// Drawn in order: hour, minute and second digits, then day digits from offset 10,
				// then the weekday from offset 20.
				assertEquals(Arrays.asList(n[h / 10], n[h % 10], n[m / 10], n[m % 10], n[s / 10], n[s % 10],
						n[10 + d / 10], n[10 + d % 10], n[20 + w]), digits);
				return;
			}
		}
	}

	@Test
	public void scrollFollowsOffsetOnlyWhenOn() {
		engine.onVisibilityChanged(true);
		engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, 0, 0);
		frame(50);
		int centre = leftmostDigit();
		engine.onOffsetsChanged(0f, 0, 0.25f, 0, 0, 0);
		frame(50);
		// Moving ox from 0.5 to 0 shifts the digits right by x2 × 0.5 = 240, so x2 is 480 here.
		assertEquals(centre + 240, leftmostDigit());
		prefs.edit().putString("preferenceKeyScroll", "0").commit();
		frame(50);
		// With scrolling off, mainShow resets ox to 0.5, bringing the digits back to centre.
		assertEquals(centre, leftmostDigit());
		engine.onOffsetsChanged(1f, 0, 0.25f, 0, 0, 0);
		frame(50);
		assertEquals(centre, leftmostDigit());
	}

	@Test
	public void sparkleCountTakesEffectWhenShownAgain() {
		engine.onVisibilityChanged(true);
		assertEquals(0, sparklePixels());
		prefs.edit().putString("preferenceKeyKira", "40").commit();
		frame(50);
		// The new count is not read while the wallpaper stays visible.
		assertEquals(0, sparklePixels());
		engine.onVisibilityChanged(false);
		// Showing the wallpaper again clears kiraOk, so the next frame rebuilds the sparkles with
		// 40.
		engine.onVisibilityChanged(true);
		// 最初のフレームは kiraInit だけ
		frame(50);
		assertTrue(sparklePixels() > 0);
	}

	@Test
	public void batteryIconPerSetting() {
		prefs.edit().putString("preferenceKeyIcon", "3").commit();
		battery(50, BatteryManager.BATTERY_STATUS_CHARGING);
		engine.onVisibilityChanged(true);
		// (20,20) lies in the battery icon drawn at (2,2), and (54,20) lies in the charge button
		// drawn at x 44.
		assertEquals(0xFF808000, screen.getPixel(20, 20));
		assertEquals(0xFF00C0FF, screen.getPixel(54, 20));
		battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING);
		frame(50);
		assertEquals(0xFFA0A0A0, screen.getPixel(54, 20));
		prefs.edit().putString("preferenceKeyIcon", "1").commit();
		frame(50);
		// Setting "1" draws no strip, so the background shows through.
		assertEquals(0xFF203050, screen.getPixel(20, 20));
	}

	@Test
	public void batteryLevelInFiveSteps() {
		engine.onVisibilityChanged(true);
		// The levels sit on both sides of each 20% step: 19 and 20 differ in step, and 100 stays
		// in the top step.
		int[] levels = {0, 19, 20, 40, 59, 60, 80, 100};
		int[] den = {0xFFE00000, 0xFFE00000, 0xFFE00000, 0xFFE08000, 0xFFE08000, 0xFFE0E000, 0xFF00E000, 0xFF00E000};
		int[] bat = {0xFF800000, 0xFF800000, 0xFF804000, 0xFF808000, 0xFF808000, 0xFF008000, 0xFF008080, 0xFF008080};
		for (int i = 0; i < levels.length; i++) {
			battery(levels[i], BatteryManager.BATTERY_STATUS_DISCHARGING);
			// Both icon sets are checked at each level by switching the setting between frames.
			prefs.edit().putString("preferenceKeyIcon", "2").commit();
			frame(50);
			assertEquals("den " + levels[i], den[i], screen.getPixel(20, 20));
			prefs.edit().putString("preferenceKeyIcon", "3").commit();
			frame(50);
			assertEquals("bat " + levels[i], bat[i], screen.getPixel(20, 20));
		}
	}

	@Test
	public void touchReachesTheWallpaper() {
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// The touch passes through Engine.onTouchEvent to the wallpaper's mainTouchEvent, which
		// logs this message.
		assertTrue(ShadowLog.getLogsForTag("MyApp").stream().anyMatch(l -> l.msg.equals("W onTouchEvent")));
	}

	private void battery(int level, int status) {
		// Sticky, so mainShow's registerReceiver(null, …) returns the latest one.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_STATUS, status));
	}

	private void frame(long ms) {
		// Advances the looper clock by ms and runs every frame that falls due.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	// 黄色いキラキラの画素の数と、白い数字の左端 (背景の赤は 0x20)
	private int sparklePixels() {
		// A pixel is counted as sparkle when green exceeds blue by more than 0x40.
		return (int) IntStream.of(pixels()).filter(p -> Color.green(p) > Color.blue(p) + 0x40).count();
	}

	private int leftmostDigit() {
		int[] p = pixels();
		// Red above 0x80 picks out white digit pixels, and i % 480 gives the column. The result is
		// -1 when no digit is drawn.
		return IntStream.range(0, p.length).filter(i -> Color.red(p[i]) > 0x80).map(i -> i % 480).min().orElse(-1);
	}

	private int[] pixels() {
		int[] p = new int[480 * 800];
		screen.getPixels(p, 0, 480, 0, 0, 480, 800);
		return p;
	}
}
