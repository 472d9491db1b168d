/*
 * Configures and draws one wallpaper variant on top of BaseWallpaper. init assigns the feature
 * flags, then calls super.init and super.init2, and then fills imgPictId, imgNum and bitmap with
 * resources. mainShow runs for each frame. It calls super.mainShow, paints the background and nine
 * drawNum2 groups, calls kiraInit while kiraOk is false and kiraDraw once it is true, advances
 * cnt1, and always ends with super.mainShowAfter.
 */
package jp.misarel.android.ko785;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.MotionEvent;

import jp.misarel.android.k2h.BaseWallpaper;

public class Wallpaper extends BaseWallpaper {

	// 初期化
	@Override
	public void init() {
		Log.d("MyApp", "W init");
		// 個体IDの設定
		auth_szid = "ko785";
		// フレーム画像に表示する正式な認証されたユーザIDのフラグ
		auth_flag = false;
		// 更新分のフレーム ON / OFF の設定
		frame_flag = false;
		// アイコン設定
		iconFlag = true;
		// 初期値設定
		initialFlag = false;
		// 時間表示のズレを調整
		flagAlign = 0;
		
		// 親クラスの初期化
		super.init();

		Resources res = getResources();

		// 親クラスの初期化(2)
		super.init2(res, R.drawable.bt0, R.drawable.bt1, R.drawable.bakicon, R.drawable.bar);

		// 画像の拡大縮小を無効化
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// Decodes the background at its stored pixel size instead of scaling it to the screen
		// density.
		opt.inScaled = false;

		// アイコン画像のセット
		if (iconFlag) {
			// 36x36用
			imgPictId = new int[10];
			// Ten slots, where entries 0 and 1 hold the same drawable.
			imgPictId[0] = R.drawable.den_1_36x36;
			imgPictId[1] = R.drawable.den_1_36x36;
			imgPictId[2] = R.drawable.den_2_36x36;
			imgPictId[3] = R.drawable.den_3_36x36;
			imgPictId[4] = R.drawable.den_4_36x36;
			imgPictId[5] = R.drawable.bat_a_36x36;
			imgPictId[6] = R.drawable.bat_b_36x36;
			imgPictId[7] = R.drawable.bat_c_36x36;
			imgPictId[8] = R.drawable.bat_d_36x36;
			imgPictId[9] = R.drawable.bat_e_36x36;
		}

		// 数字アイコンのセット
		imgNum = new Bitmap[27];
		// Twenty-seven entries: 0–9 and 10–19 both load n0 to n9, and 20–26 load w0 to w6, each
		// passed through bitmapSetColor with 0xFFFFFF.
		imgNum[0] = bitmapSetColor(res, R.drawable.n0, 0xFFFFFF);
		imgNum[1] = bitmapSetColor(res, R.drawable.n1, 0xFFFFFF);
		imgNum[2] = bitmapSetColor(res, R.drawable.n2, 0xFFFFFF);
		imgNum[3] = bitmapSetColor(res, R.drawable.n3, 0xFFFFFF);
		imgNum[4] = bitmapSetColor(res, R.drawable.n4, 0xFFFFFF);
		imgNum[5] = bitmapSetColor(res, R.drawable.n5, 0xFFFFFF);
		imgNum[6] = bitmapSetColor(res, R.drawable.n6, 0xFFFFFF);
		imgNum[7] = bitmapSetColor(res, R.drawable.n7, 0xFFFFFF);
		imgNum[8] = bitmapSetColor(res, R.drawable.n8, 0xFFFFFF);
		imgNum[9] = bitmapSetColor(res, R.drawable.n9, 0xFFFFFF);

 		imgNum[10] = bitmapSetColor(res, R.drawable.n0, 0xFFFFFF);
		imgNum[11] = bitmapSetColor(res, R.drawable.n1, 0xFFFFFF);
		imgNum[12] = bitmapSetColor(res, R.drawable.n2, 0xFFFFFF);
		imgNum[13] = bitmapSetColor(res, R.drawable.n3, 0xFFFFFF);
		imgNum[14] = bitmapSetColor(res, R.drawable.n4, 0xFFFFFF);
		imgNum[15] = bitmapSetColor(res, R.drawable.n5, 0xFFFFFF);
		imgNum[16] = bitmapSetColor(res, R.drawable.n6, 0xFFFFFF);
		imgNum[17] = bitmapSetColor(res, R.drawable.n7, 0xFFFFFF);
		imgNum[18] = bitmapSetColor(res, R.drawable.n8, 0xFFFFFF);
		imgNum[19] = bitmapSetColor(res, R.drawable.n9, 0xFFFFFF);

		imgNum[20] = bitmapSetColor(res, R.drawable.w0, 0xFFFFFF);
		imgNum[21] = bitmapSetColor(res, R.drawable.w1, 0xFFFFFF);
		imgNum[22] = bitmapSetColor(res, R.drawable.w2, 0xFFFFFF);
		imgNum[23] = bitmapSetColor(res, R.drawable.w3, 0xFFFFFF);
		imgNum[24] = bitmapSetColor(res, R.drawable.w4, 0xFFFFFF);
		imgNum[25] = bitmapSetColor(res, R.drawable.w5, 0xFFFFFF);
		imgNum[26] = bitmapSetColor(res, R.drawable.w6, 0xFFFFFF);

		// 背景画像のロード
		bitmap = new Bitmap[1];
		bitmap[0] = BitmapFactory.decodeResource(res, R.drawable.img1, opt);

		kira_size = 200;
	}

	// Wallpaper 描画の処理
	@Override
	public void mainShow() {
		super.mainShow();
		if (canvas != null) {
			canvas.drawColor(Color.BLACK);
			// Shifts the background left by x2 * ox and down by y2; all three values are inherited
			// from the base class.
			canvas.drawBitmap(bitmap[0], -(x2 * ox), y2, null);

			// The nine calls pass 0 through 8, in order, as their sixth argument.
			drawNum2(canvas, 257, 302, 341, 0.66f,255, 0, 0, 0, 0.0f);
			drawNum2(canvas, 300, 300, 346, 0.50f,250, 1, 0, 0, 0.0f);
			drawNum2(canvas, 347, 290, 348, 0.48f,255, 2, 0, 0, 0.0f);
			drawNum2(canvas, 378, 260, 357, 0.65f,250, 3, 0, 0, 0.0f);
			drawNum2(canvas, 421, 295, 333, 0.29f,250, 4, 0, 0, 0.0f);
			drawNum2(canvas, 443, 286, 352, 0.29f,250, 5, 0, 0, 0.0f);
			drawNum2(canvas, 416, 221, 353, 0.22f,200, 6, 10, 0,0.0f);
			drawNum2(canvas, 430, 219, 354, 0.22f,230, 7, 10, 0,0.0f);
			drawNum2(canvas, 356, 230, 353, 0.19f,250, 8, 20, 0,0.0f);

			if (!kiraOk) {
				kiraInit(0, res, R.drawable.pf1, null);
			} else {
				kiraDraw();
			}
		}
		// cnt1 cycles through 0 to 20: at 20 the increment gives 21, which is reset to 0, for a
		// period of 21 frames.
		cnt1++;
		if (cnt1 > 20) { cnt1 = 0; }

		// Runs even when canvas is null, so the base post-draw step happens on every frame.
		super.mainShowAfter();
	}

	@Override
	protected void mainTouchEvent(MotionEvent event) {
		// Touch events are only logged; nothing else reacts to them.
		Log.d("MyApp", "W onTouchEvent");
	}

}
