/*
 * Runs a live wallpaper's frame loop. Each frame locks the surface and reads the clock, the sticky
 * battery broadcast and the icon setting. The subclass then draws with drawNum2 and kiraDraw, and
 * mainShowAfter overlays the battery strip, posts the canvas and queues the next frame 50 ms
 * later, but only while visible. All state lives in the service's fields. Engines write them from
 * surface, offset and visibility callbacks. The frame methods share the same canvas, cal, ox, x2
 * and y2, so drawing helpers work only between mainShow and mainShowAfter.
 */
package jp.misarel.android.k2h;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.Calendar;
import java.util.Random;

/**
 * Live wallpaper base: its Engine hands the surface, offsets, visibility and touches here. The
 * subclass sets the flags and images in init() and draws each frame in mainShow(), between
 * super.mainShow() (locks the canvas) and super.mainShowAfter() (icon strip, post, next frame).
 * Settings are read from and flags written to "K2Hprefs", the file of the settings screen.
 */
public abstract class BaseWallpaper extends WallpaperService {

	// 個体ID
	protected String auth_szid;
	// 認証されたユーザIDのフラグ
	protected boolean auth_flag;
	// フレーム ON / OFF
	protected boolean frame_flag;
	// アイコン表示
	protected boolean iconFlag;
	// 初期値設定
	protected boolean initialFlag;
	// 時間表示のズレ (縦, 0: なし)
	protected int flagAlign;
	// 電池アイコン (0-4: 電池, 5-9: バッテリー)
	protected int[] imgPictId;
	// 数字と曜日の画像
	protected Bitmap[] imgNum;
	// 背景画像
	protected Bitmap[] bitmap;
	// キラキラの最大サイズ (px)
	protected int kira_size;
	// 描画中のキャンバス (ロックできないときは null)
	protected Canvas canvas;
	// 背景のスクロール幅と上端
	protected int x2;
	/**
	 * Both are set in onSurfaceChanged from bitmap[0]. For example, a 960-wide background on a
	 * 480-wide surface gives x2 480, and y2 goes negative when the image is taller than the
	 * surface.
	 */
	protected int y2;
	// スクロール位置 (0..1)
	protected float ox = 0.5f;
	/**
	 * Set true only by kiraInit and cleared whenever the wallpaper becomes visible, so the sparkle
	 * array can be rebuilt with the current count after the settings screen closes.
	 */
	protected boolean kiraOk;
	/**
	 * Stored by init2 and used later by mainShowAfter to decode icons lazily, so init2 must run
	 * before the first frame that shows icons.
	 */
	protected Resources res;
	protected int cnt1;

	/**
	 * Replaced by every surface callback. With a null holder, mainShow leaves canvas null and no
	 * frame is posted.
	 */
	private SurfaceHolder holder;
	private int width;
	private int height;
	/**
	 * Gates rescheduling in mainShowAfter, so the loop dies on its own once hidden.
	 */
	private boolean visible;
	/**
	 * Handler() binds to the looper of the thread that builds the service, so every frame runs on
	 * that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * One shared Runnable lets removeCallbacks drop a pending frame before another is posted,
	 * which keeps at most one frame queued.
	 */
	private final Runnable drawRunner = new Runnable() {
		public void run() {
			mainShow();
		}
	};
	/**
	 * Shared by drawNum2 and kiraDraw. Each sets its own alpha before drawing, and the last alpha
	 * stays on the paint.
	 */
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Matrix matrix = new Matrix();
	private final Random rnd = new Random();
	private Bitmap imgBt0, imgBt1, imgBakicon, imgBar;
	private Bitmap[] imgPict;
	private Calendar cal;
	/**
	 * Percent from 0 to 100. It keeps the previous value when no battery broadcast is available.
	 */
	private int batLevel;
	private boolean charging;
	private String iconSetting;
	private Bitmap imgKira;
	private Rect kiraArea;
	// キラキラ毎の x, y, サイズ, 明るさの段階 (0..20)
	private int[][] kira;

	// 初期化: 設定画面が読むフラグを保存
	public void init() {
		Log.d("MyApp", "B init");
		// commit() writes synchronously, so the settings screen sees the flags at once. The
		// subclass must assign the flags before calling super.init().
		prefs().edit()
			.putBoolean("frame_flag", frame_flag)
			.putBoolean("iconFlag", iconFlag)
			.putBoolean("initialFlag", initialFlag)
			.commit();
	}

	// 初期化(2): ボタンとアイコン背景の画像
	public void init2(Resources res, int bt0, int bt1, int bakicon, int bar) {
		this.res = res;
		imgBt0 = BitmapFactory.decodeResource(res, bt0);
		imgBt1 = BitmapFactory.decodeResource(res, bt1);
		imgBakicon = BitmapFactory.decodeResource(res, bakicon);
		imgBar = BitmapFactory.decodeResource(res, bar);
	}

	// 画像の透明度はそのままで色を rgb に
	protected Bitmap bitmapSetColor(Resources res, int id, int rgb) {
		// Decoded only to read its alpha. The tinted copy is the one returned.
		Bitmap src = BitmapFactory.decodeResource(res, id);
		Bitmap dst = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		Paint p = new Paint();
		// Forcing alpha to 0xFF lets SRC_IN keep only the source's coverage. For example, rgb
		// 0x00FF00 turns opaque pixels pure green and leaves half-transparent pixels
		// half-transparent green.
		p.setColorFilter(new PorterDuffColorFilter(0xFF000000 | rgb, PorterDuff.Mode.SRC_IN));
		new Canvas(dst).drawBitmap(src, 0, 0, p);
		return dst;
	}

	// 描画の開始: キャンバス、時刻、電池、設定
	public void mainShow() {
		// lockCanvas can also give null. mainShowAfter then skips drawing and posting but still
		// reschedules.
		canvas = (holder == null) ? null : holder.lockCanvas();
		// Taken once per frame, so every digit drawn in the frame comes from the same instant.
		cal = Calendar.getInstance();
		// A null receiver only returns the last sticky battery broadcast without registering
		// anything. The result is null if none was ever sent.
		Intent bat = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (bat != null) {
			// Integer percent. For example, level 150 with scale 200 gives 75. A missing scale
			// defaults to 100, so the level is used as-is.
			batLevel = bat.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100
					/ bat.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			// Only the CHARGING status counts, so a full battery on the charger shows as not
			// charging.
			charging = bat.getIntExtra(BatteryManager.EXTRA_STATUS, 0)
					== BatteryManager.BATTERY_STATUS_CHARGING;
		}
		// Read every frame, so a changed setting shows on the next frame with no restart.
		iconSetting = prefs().getString("preferenceKeyIcon", "2");
		// With scrolling off, the view stays centred and later offsets are ignored.
		if (!scrollOn()) {
			ox = 0.5f;
		}
	}

	// 数字の描画 item: 0-1 時, 2-3 分, 4-5 秒, 6-7 日 (十の位, 一の位), 8 曜日
	protected void drawNum2(Canvas canvas, int x, int y, int deg, float scale, int alpha,
			int item, int offset, int a, float b) {
		// For example, at 14:07:35, item 3 reads MINUTE (3/2 = 1) and, being odd, takes 7 % 10 =
		// 7. Item 4 takes 35 / 10 = 3.
		int v;
		if (item < 8) {
			final int[] field = {Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.DAY_OF_MONTH};
			// Any item of 8 or more takes the weekday, which runs from 0 for Sunday to 6 for
			// Saturday.
			v = cal.get(field[item / 2]);
			v = (item % 2 == 0) ? v / 10 : v % 10;
		} else {
			v = cal.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		}
		// 背景と一緒にスクロール
		matrix.setScale(scale, scale);
		// Scale, then rotation, then translation, so the glyph turns about its own top-left corner
		// rather than its centre.
		matrix.postRotate(deg + b);
		// Shift left by x2 * ox. For example, with x2 480, ox 0 gives no shift, 0.5 gives 240 and
		// 1 gives 480.
		matrix.postTranslate(x + a - x2 * ox, y + y2 + flagAlign);
		paint.setAlpha(alpha);
		canvas.drawBitmap(imgNum[offset + v], matrix, paint);
	}

	// キラキラの初期化 (area が null なら画面全体)
	protected void kiraInit(int no, Resources res, int id, Rect area) {
		// width and height come from the last onSurfaceChanged, so this must run after the surface
		// has a size.
		kiraArea = (area == null) ? new Rect(0, 0, width, height) : area;
		imgKira = BitmapFactory.decodeResource(res, id);
		// "0" gives an empty array and kiraDraw then draws nothing. A non-numeric value throws
		// NumberFormatException.
		kira = new int[Integer.parseInt(prefs().getString("preferenceKeyKira", "20"))][4];
		for (int[] k : kira) {
			kiraPut(k);
			// A random starting phase from 0 to 20 keeps the sparkles from pulsing in step.
			k[3] = rnd.nextInt(21);
		}
		kiraOk = true;
	}

	// キラキラの描画: 明るくなって暗くなると別の場所へ
	protected void kiraDraw() {
		Rect dst = new Rect();
		for (int[] k : kira) {
			// Alpha forms a triangle over the phase. Phase 10 gives 255, phases 5 and 15 give 130,
			// and phases 0 and 20 give 5.
			paint.setAlpha(255 - Math.abs(k[3] - 10) * 25);
			// Integer halving means a size of 1 yields an empty rectangle.
			dst.set(k[0] - k[2] / 2, k[1] - k[2] / 2, k[0] + k[2] / 2, k[1] + k[2] / 2);
			canvas.drawBitmap(imgKira, null, dst, paint);
			// One cycle lasts 21 frames, about a second at 50 ms, before the sparkle moves to a
			// new position.
			if (++k[3] > 20) {
				k[3] = 0;
				kiraPut(k);
			}
		}
	}

	private void kiraPut(int[] k) {
		// The +1 makes the right and bottom edges reachable. kira_size must be positive, because
		// nextInt rejects 0, and sizes then run from 1 to kira_size.
		k[0] = kiraArea.left + rnd.nextInt(kiraArea.width() + 1);
		k[1] = kiraArea.top + rnd.nextInt(kiraArea.height() + 1);
		k[2] = 1 + rnd.nextInt(kira_size);
	}

	// 描画の終了: アイコン、表示、次のフレーム
	public void mainShowAfter() {
		if (canvas != null) {
			// 設定 "2": 電池, "3": バッテリー, それ以外: なし
			int set = iconSetting.equals("2") ? 0 : iconSetting.equals("3") ? 5 : -1;
			// Icons decode once, on the first frame that shows them. Indices up to 9 are read when
			// the setting is "3".
			if (iconFlag && set >= 0) {
				if (imgPict == null) {
					imgPict = new Bitmap[imgPictId.length];
					for (int i = 0; i < imgPictId.length; i++) {
						imgPict[i] = BitmapFactory.decodeResource(res, imgPictId[i]);
					}
				}
				// 残量 20% 毎に 5 段階
				canvas.drawBitmap(imgBar, 0, 0, null);
				canvas.drawBitmap(imgBakicon, 0, 0, null);
				// batLevel / 20 is capped at 4. So 0–19 maps to 0, 20–39 to 1, 40–59 to 2, 60–79
				// to 3, and 80–100 to 4, since 100 / 20 = 5 is clamped.
				canvas.drawBitmap(imgPict[set + Math.min(batLevel / 20, 4)], 2, 2, null);
				canvas.drawBitmap(charging ? imgBt1 : imgBt0, 44, 2, null);
			}
			holder.unlockCanvasAndPost(canvas);
		}
		// Runs on every path, so a frame started from onVisibilityChanged while another is queued
		// cannot double the loop.
		handler.removeCallbacks(drawRunner);
		if (visible) {
			// The delay counts from the end of drawing, so frames come slightly slower than 20 per
			// second.
			handler.postDelayed(drawRunner, 50);
		}
	}

	protected abstract void mainTouchEvent(MotionEvent event);

	private SharedPreferences prefs() {
		return getSharedPreferences("K2Hprefs", MODE_PRIVATE);
	}

	private boolean scrollOn() {
		// Scrolling is on unless the stored value is something other than "1".
		return prefs().getString("preferenceKeyScroll", "1").equals("1");
	}

	@Override
	public Engine onCreateEngine() {
		// Every engine writes the same outer fields, so whichever engine received the latest
		// callback owns holder, size and visibility.
		return new Engine();
	}

	// 壁紙のエンジン
	public class Engine extends WallpaperService.Engine {

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			Log.d("MyApp", "B onCreate");
			holder = surfaceHolder;
			setTouchEventsEnabled(true);
			// Runs at creation, so the flags are saved before any frame is drawn.
			init();
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			visible = false;
			handler.removeCallbacks(drawRunner);
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder surfaceHolder) {
			super.onSurfaceCreated(surfaceHolder);
			holder = surfaceHolder;
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int w, int h) {
			super.onSurfaceChanged(surfaceHolder, format, w, h);
			// The size is kept for kiraInit's default area.
			holder = surfaceHolder;
			width = w;
			height = h;
			// 画像選択で使う画面の幅
			prefs().edit().putInt("canvas_xs", w).commit();
			// bitmap[0] must already be assigned when the surface first changes.
			x2 = bitmap[0].getWidth() - w;
			// Centres the background vertically. For example, an 800-high surface with a 1000-high
			// image gives -100.
			y2 = (h - bitmap[0].getHeight()) / 2;
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xStep, float yStep,
				int xPixels, int yPixels) {
			super.onOffsetsChanged(xOffset, yOffset, xStep, yStep, xPixels, yPixels);
			if (scrollOn()) {
				// xOffset runs from 0 to 1 across the launcher pages.
				ox = xOffset;
			}
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			// The parameter shadows the field, so the outer field is named explicitly.
			BaseWallpaper.this.visible = visible;
			if (visible) {
				// キラキラの数の変更はここで反映
				kiraOk = false;
				// Draws at once, and the subclass's frame ends in mainShowAfter, which starts the
				// 50 ms loop again.
				mainShow();
			} else {
				handler.removeCallbacks(drawRunner);
			}
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			super.onTouchEvent(event);
			mainTouchEvent(event);
		}
	}
}
