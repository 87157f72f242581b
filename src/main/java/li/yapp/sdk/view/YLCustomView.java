/*
 * Static helpers that restyle views from string settings read through YLApplication.getConfig:
 * background, border, text and tab colors, plus cell margins. Most helpers apply a setting only
 * when it is non-null and non-empty; otherwise the view keeps what it had. Cell text color and tab
 * colors fall back to fixed defaults instead. Colors go through Color.parseColor and margins
 * through Integer.parseInt, so a malformed value throws. Icon helpers tint bitmaps with a SRC_ATOP
 * color filter, taking them either from resources scaled from 160 dpi or from URLs through Glide;
 * tab icons are combined into a selected/normal StateListDrawable.
 */
package li.yapp.sdk.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.model.YLRouteitem;
import li.yapp.sdk.module.GlideApp;
import li.yapp.sdk.util.YLStringUtil;

/**
 * カスタム表示を提供するクラス。
 *
 */
public class YLCustomView {

	/**
	 * Applies the background color, hides the background image unless "tableview-background" is
	 * set, and tints the toolbar if the layout has one. The two background views are used without
	 * a null check, so the activity layout must contain both.
	 */
	public static void customActivityView(Activity activity) {
		// 全体の背景色

		YLApplication application = (YLApplication) activity.getApplication();
		String backgroundColorPref = application
				.getConfig("tableview-background-color");
		if (backgroundColorPref != null && !backgroundColorPref.equals("")) {
			int backgroundColor = Color.parseColor(backgroundColorPref);
			View view = activity
					.findViewById(li.yapp.sdk.R.id.custom_background_view);
			view.setBackgroundColor(backgroundColor);
		}

		// バックグラウンド画像

		ImageView iv = (ImageView) activity
				.findViewById(li.yapp.sdk.R.id.custom_background_image_view);
		// Hidden first so that a screen without a background setting shows no image; it becomes
		// visible again only when a value is about to be loaded.
		iv.setVisibility(View.GONE);
		String backgroundPref = application
				.getConfig("tableview-background");
		if (backgroundPref != null && !backgroundPref.equals("")) {
			iv.setVisibility(View.VISIBLE);
			// The setting value itself is handed to Glide as the image source.
			GlideApp.with(activity)
					.load(backgroundPref)
					.into(iv);
		}

		// toolbar

		LinearLayout toolbar = (LinearLayout) activity
				.findViewById(li.yapp.sdk.R.id.toolbar);
		if (toolbar != null) {
			String toolbarColor = application
					.getConfig("toolbar-tint-color");
			if (toolbarColor != null && !toolbarColor.equals("")) {
				int color = Color.parseColor(toolbarColor);
				toolbar.setBackgroundColor(color);
			}
		}
	}

	/**
	 * Colors parentView itself, not a child found by id.
	 */
	public static void customItemInfoView(Activity activity, View parentView) {

		// 背景色

		YLApplication application = (YLApplication) activity.getApplication();
		String backgroundColorPref = application
				.getConfig("tableview-background-color");
		if (backgroundColorPref != null && !backgroundColorPref.equals("")) {
			int backgroundColor = Color.parseColor(backgroundColorPref);
			parentView.setBackgroundColor(backgroundColor);
		}
	}

	/**
	 * Styles the list view and the toolbar, both found inside fragmentView. The toolbar step
	 * matches the one in customActivityView. The fragment must be attached, because its activity
	 * supplies the application.
	 */
	public static void customFragmentView(Fragment fragment, View fragmentView) {

		YLApplication application = (YLApplication) fragment.getActivity()
				.getApplication();

		// ListView

		ListView listView = (ListView) fragmentView
				.findViewById(li.yapp.sdk.R.id.list);
		customListView(application, listView);

		// toolbar

		LinearLayout toolbar = (LinearLayout) fragmentView
				.findViewById(li.yapp.sdk.R.id.toolbar);
		if (toolbar != null) {
			String toolbarColor = application
					.getConfig("toolbar-tint-color");
			if (toolbarColor != null && !toolbarColor.equals("")) {
				int color = Color.parseColor(toolbarColor);
				toolbar.setBackgroundColor(color);
			}
		}

	}

	public static void customListView(YLApplication application, ListView list) {
		// A null list is ignored. With a border color set, the divider becomes a 1-pixel line of
		// that color; without one, the list keeps its current divider.
		if (list != null) {

			String separatorColorPref = application
					.getConfig("tableviewcell-border-color");
			if (separatorColorPref != null && !separatorColorPref.equals("")) {
				int separatorColor = Color.parseColor(separatorColorPref);
				list.setDivider(new ColorDrawable(separatorColor));
				list.setDividerHeight(1);
			}
		}
	}

	/**
	 * 各ビューの背景に枠線色を設定する
	 */
	@SuppressLint("NewApi")
	public static void customCollectionView(Activity yLActivity,
			View[] views) {
		// A 3-pixel stroked rectangle outline in the border color becomes the background of each
		// view.
		YLApplication application = (YLApplication) yLActivity
				.getApplication();
		String separatorColorPref = application
				.getConfig("tableviewcell-border-color");
		if (separatorColorPref != null && !separatorColorPref.equals("")) {
			ShapeDrawable shapeDrawable = new ShapeDrawable(
					new RectShape());
			int separatorColor = Color.parseColor(separatorColorPref);
			shapeDrawable.getPaint().setColor(separatorColor);
			shapeDrawable.getPaint().setStyle(Paint.Style.STROKE);
			shapeDrawable.getPaint().setStrokeWidth(3.0f);
			// Every view gets the same drawable instance, so a later change to its paint would
			// show on all of them at once.
			for (View view : views) {
				view.setBackgroundDrawable(shapeDrawable);
			}
		}

	}

	@SuppressLint("NewApi")
	public static void customContentTab(Activity yLActivity,
			Button button, int containerWidth, Boolean isLast) {
		// A selected button shows the border color, and any other enabled button shows the cell
		// background color. StateListDrawable uses the first matching entry in the order added, so
		// a button that is both selected and enabled picks the border color.
		StateListDrawable selector = new StateListDrawable();
		YLApplication application = (YLApplication) yLActivity
				.getApplication();
		String separatorColorPref = application
				.getConfig("tableviewcell-border-color");
		if (separatorColorPref != null && !separatorColorPref.equals("")) {
			selector.addState(
					new int[] { android.R.attr.state_selected },
					new ColorDrawable(Color.parseColor(separatorColorPref)));
		}
		String backgroundColorPref = application
				.getConfig("tableviewcell-background-color");
		if (backgroundColorPref != null && !backgroundColorPref.equals("")) {
			selector.addState(new int[] { android.R.attr.state_enabled },
					new ColorDrawable(Color.parseColor(backgroundColorPref)));
		}
		button.setBackgroundDrawable(selector);

		String margin = application.getConfig("tableviewcell-margin");
		if (margin != null && !margin.equals("")) {
			int marginSize = Integer.parseInt(margin);
			LinearLayout.LayoutParams layoutParams = (android.widget.LinearLayout.LayoutParams) button
					.getLayoutParams();
			// Every tab but the last is narrowed by the margin to leave a gap before the next one.
			// For example, containerWidth 360 and margin 8 give a width of 352. The layout params
			// must be LinearLayout.LayoutParams or the cast throws.
			if (!isLast) {
				layoutParams.width = containerWidth - marginSize;
				button.setLayoutParams(layoutParams);
			}
		}

		// Tab text uses the detail-text color, not the cell text color.
		String colorPref = application
				.getConfig("tableviewcell-detailtext-color");
		if (colorPref != null && !colorPref.equals("")) {
			button.setTextColor(Color.parseColor(colorPref));
		}
	}

	public static void customListViewSection(Activity yLActivity,
			View sectionView) {
		YLApplication application = (YLApplication) yLActivity
				.getApplication();
		// Section headers take the border color as their background.
		String colorPref = application.getConfig("tableviewcell-border-color");
		if (colorPref != null && !colorPref.equals("")) {
			sectionView.setBackgroundColor(Color.parseColor(colorPref));
		}
	}

	public static void customListViewCell(Activity yLActivity,
			View cellView, boolean opaque) {
		YLApplication application = (YLApplication) yLActivity
				.getApplication();
		String colorPref = application
				.getConfig("tableviewcell-background-color");
		if (colorPref != null && !colorPref.equals("")) {
			// With opaque false, the first three characters are dropped and "#" is put back. This
			// expects a #AARRGGBB string: "#80336699" becomes "#336699", which removes the alpha
			// pair.
			if (!opaque) {
				colorPref = String.format("#%s", colorPref.substring(3));
			}

			// The color goes on the cell_container child when the cell has one, otherwise on the
			// cell itself.
			View backgroundView = cellView.findViewById(li.yapp.sdk.R.id.cell_container);
			if(backgroundView == null)
				cellView.setBackgroundColor(Color.parseColor(colorPref));
			else
				backgroundView.setBackgroundColor(Color.parseColor(colorPref));
		}

		// The margin becomes the height, in pixels, of cell_margin_view when that view exists. Its
		// params must be LinearLayout.LayoutParams.
		String margin = application.getConfig("tableviewcell-margin");
		if (margin != null && !margin.equals("")) {
			View marginView = cellView.findViewById(li.yapp.sdk.R.id.cell_margin_view);
			if(marginView != null) {
				LinearLayout.LayoutParams layoutParams = (android.widget.LinearLayout.LayoutParams) marginView
						.getLayoutParams();
				layoutParams.height = Integer.parseInt(margin);
				marginView.setLayoutParams(layoutParams);
			}
		}
	}

	public static void customContentTabLayout(Activity activity,LinearLayout mTabHost) {
		YLApplication application = (YLApplication) activity.getApplication();
		String margin = application.getConfig("tableviewcell-margin");
		if (margin != null && !margin.equals("")) {
			int marginSize = Integer.parseInt(margin);
			// The same margin is used as top and bottom padding of the tab container: "8" gives 8
			// px above and 8 px below.
			mTabHost.setPadding(0, marginSize, 0, marginSize);
		}
	}

	/**
	 * 一般的な ListView の cell の設定
	 */
	public static void customListViewCell(Activity yLActivity,
			View cellView) {
		// opaque true means the configured color string is used as is.
		customListViewCell(yLActivity, cellView, true);
	}

	public static void customListViewCellText(Activity yLActivity,
			TextView textView) {
		textView.setTextColor(listViewCellTextColor(yLActivity));
	}

	/**
	 * 一般的な ListView の テキストカラー
	 */
	public static int listViewCellTextColor(Activity yLActivity) {
		YLApplication application = (YLApplication) yLActivity.getApplication();
		String colorPref = application.getConfig("tableviewcell-text-color");
		
		// Falls back to black when unset. This value also drives the text, icon and background
		// colors of customWiredButtonWithIconUrl.
		if (colorPref != null && !colorPref.equals(""))
			return Color.parseColor(colorPref); 
		else
			return Color.parseColor("#000000");
		
	}

	public static void customListViewCellDetailText(Activity yLActivity,
			TextView textView) {
		YLApplication application = (YLApplication) yLActivity
				.getApplication();
		String colorPref = application
				.getConfig("tableviewcell-detailtext-color");
		if (colorPref != null && !colorPref.equals("")) {
			textView.setTextColor(Color.parseColor(colorPref));
		}
	}

	public static void customListViewCellAccesoryText(Activity yLActivity,
			TextView textView) {
		YLApplication application = (YLApplication) yLActivity
				.getApplication();
		String colorPref = application
				.getConfig("tableviewcell-accessorytext-color");
		if (colorPref != null && !colorPref.equals("")) {
			textView.setTextColor(Color.parseColor(colorPref));
		}
	}

	public static void customMusicIconColor(Activity yLActivity,
			ImageView imageView, int imageID) {

		YLApplication application = (YLApplication) yLActivity
				.getApplication();
		String colorPref = application.getConfig("tableviewcell-text-color");

		// With no text color setting, the image view is left untouched and the resource is never
		// decoded or set.
		if (colorPref != null && !colorPref.equals("")) {
			int color = Color.parseColor(colorPref);
			customImageWithColorOverlay(yLActivity, imageView, imageID, color);
		}

	}

	public static void customImageWithColorOverlay(final Activity activity,
			ImageView imageView0, Bitmap imageBitmap, int color) {

		// カラーオーバーレイ
		imageView0.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		imageView0.setImageBitmap(imageBitmap);
	}

	public static void customImageWithColorOverlay(final Activity activity,
			ImageView imageView0, int imageID, int color) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decodes the resource as a 160 dpi image and scales it to the screen density. On a 480
		// dpi screen, a 24x24 px source comes out at 72x72.
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int targetDensity = metrics.densityDpi;
		int sampleDensity = 160;
		options.inDensity = sampleDensity;
		options.inTargetDensity = targetDensity;
		options.inScaled = true;
		Bitmap imageBitmap = BitmapFactory.decodeResource(activity.getResources(),
				imageID, options);
		customImageWithColorOverlay(activity, imageView0, imageBitmap, color);
	}

	public static void customImageWithColorOverlay(
			final Activity activity, final ImageView imageView0, String url,
			final int color) {

		// The tint is applied only when Glide delivers the bitmap; if the load fails, nothing is
		// set.
		GlideApp.with(activity)
				.asBitmap()
				.load(url)
				.into(new SimpleTarget<Bitmap>() {
					@Override
					public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
						customImageWithColorOverlay(activity, imageView0, bitmap, color);
					}
				});
	}

	public static void customImageWithColorOverlay(
			final Activity activity, final ImageView imageView0,
			final YLRouteitem routeitem, final int color) {

		// A non-empty icon_url takes priority and is loaded from the network. Otherwise the item's
		// icon field goes to the matching overload.
		if (routeitem.icon_url != null && !routeitem.icon_url.equals("")) {
			customImageWithColorOverlay(activity, imageView0, routeitem.icon_url, color);
		} else {
			customImageWithColorOverlay(
					activity, imageView0, routeitem.icon, color);
		}
	}

	public static void customListIconColor(Activity yLActivity,
			ImageView listIconImageView, YLRouteitem routeitem) {
		YLApplication application = (YLApplication) yLActivity
				.getApplication();
		String colorPref = application
				.getConfig("tableviewcell-detailtext-color");

		// List icons use the detail-text color. Without that setting, the icon is not loaded at
		// all.
		if (colorPref != null && !colorPref.equals("")) {
			customImageWithColorOverlay(yLActivity,
					(ImageView) listIconImageView, routeitem,
					Color.parseColor(colorPref));
		}
	}

	public static StateListDrawable getTabIconDrawable(final Activity activity, Bitmap selectedBitmap, Bitmap normalBitmap) {

		YLApplication application = (YLApplication) activity
				.getApplication();
		// Each input bitmap is drawn onto a new ARGB_8888 bitmap through its tint, so the inputs
		// themselves stay unmodified. The selected entry is added before the enabled one, so a
		// selected tab matches it first. Any other enabled tab shows the normal bitmap in the
		// title color.
		StateListDrawable drawable = new StateListDrawable();

		String tabColorSelected = application
				.getConfig("tabbar-selected-image-title-color");
		if (tabColorSelected == null || tabColorSelected.equals(""))
			tabColorSelected = "#007aff";

		Bitmap customIconSelectedBitmap = Bitmap.createBitmap(selectedBitmap.getWidth(), selectedBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(customIconSelectedBitmap);
		Paint paint = new Paint();

		// カラーオーバーレイ
		ColorFilter filter = new PorterDuffColorFilter(Color.parseColor(tabColorSelected), PorterDuff.Mode.SRC_ATOP);
		paint.setColorFilter(filter);
		canvas.drawBitmap(selectedBitmap, 0, 0, paint);
		drawable.addState(new int[] { android.R.attr.state_selected },
				new BitmapDrawable(activity.getResources(),
						customIconSelectedBitmap));

		String tabColorNormal = application
				.getConfig("tabbar-title-color");
		if (tabColorNormal == null || tabColorNormal.equals(""))
			tabColorNormal = "#c0c0c0";

		Bitmap customIconDisabledBitmap = Bitmap.createBitmap(normalBitmap.getWidth(), normalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		canvas = new Canvas(customIconDisabledBitmap);
		paint = new Paint();

		// カラーオーバーレイ
		filter = new PorterDuffColorFilter(Color.parseColor(tabColorNormal), PorterDuff.Mode.SRC_ATOP);
		paint.setColorFilter(filter);
		canvas.drawBitmap(normalBitmap, 0, 0, paint);
		drawable.addState(new int[] { android.R.attr.state_enabled },
				new BitmapDrawable(activity.getResources(),
						customIconDisabledBitmap));

		return drawable;
	}
	
	public static void customTabIconColor(final Activity activity, final ImageView imageView, final YLRouteitem item) {
		// アイコン取得
		if (item.icon_url != null && !item.icon_url.equals(""))	{ //アイコンURLを指定されていた場合NormalとSelectedのURLを替えたものを使う
			customTabIconColor(activity, imageView, item.icon_url);
		} else {	//通常タブ
			customTabIconColor(activity, imageView, item.icon);
		}
	}
	public static void customTabIconColor(final Activity activity, final ImageView imageView0, int imageID) {

		// アイコン取得
		final BitmapFactory.Options options = new BitmapFactory.Options();
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int targetDensity = metrics.densityDpi;
		int sampleDensity = 160;
		options.inDensity = sampleDensity;
		options.inTargetDensity = targetDensity;
		options.inScaled = true;
		final Bitmap imageBitmap = BitmapFactory.decodeResource(activity.getResources(),
				imageID, options);

		Bitmap selectedBitmap, normalBitmap;
		// One decoded bitmap serves both states; only the tint tells them apart.
		selectedBitmap = normalBitmap = imageBitmap;
		
		imageView0.setImageDrawable(getTabIconDrawable(activity, selectedBitmap, normalBitmap));
	}


	public static void customTabIconColor(final Activity activity, final ImageView imageView0, final String url) {
		// The two loads are chained: the selected variant is requested only after the normal image
		// arrives, and only the inner callbacks set a drawable. If the normal image fails, nothing
		// is set. If only the selected one fails, the normal image is used for both states.
		GlideApp.with(activity)
				.asBitmap()
				.load(url)
				.into(new SimpleTarget<Bitmap>() {
					@Override
					public void onResourceReady(final Bitmap normalBitmap, Transition<? super Bitmap> transition) {
						// Same rule as in YLCustomImageView: "tab.png" becomes "tab-selected.png".
						// A URL that does not end in ".png" is simply requested a second time
						// unchanged.
						String selectedTabUrl = url.replaceFirst("\\.png$","-selected.png");

						// Glideで選択時は対応したリソースから読み込む
						GlideApp.with(activity)
								.asBitmap()
								.load(selectedTabUrl)
								.into(new SimpleTarget<Bitmap>() {
									@Override
									public void onResourceReady(Bitmap selectedBitmap, Transition<? super Bitmap> transition) {
										imageView0.setImageDrawable(getTabIconDrawable(
												activity,
												selectedBitmap,
												normalBitmap
										));
									}

									@Override
									public void onLoadFailed(Drawable errorDrawable) {
										imageView0.setImageDrawable(getTabIconDrawable(
												activity,
												normalBitmap,
												normalBitmap
										));
									}
								});
					}
				});
	}
	
    public static void setButtonEnabled(ImageButton button, Boolean enabled) {
    	// ImageButton.setAlpha(int) sets the image alpha on a 0 to 255 scale, not the view alpha.
    	// A disabled button is also set to GONE, so it takes no layout space.
    	button.setEnabled(enabled);

		if (!enabled) {
            button.setAlpha(100);
            button.setVisibility(View.GONE);
		} else {
            button.setAlpha(255);
            button.setVisibility(View.VISIBLE);
        }
    }
    
	public static void customBackgroundBorder(Activity yLActivity, View listView ) {
        YLApplication application = (YLApplication) yLActivity.getApplication();
		String separatorColorPref = application
				.getConfig("tableviewcell-border-color");
		// Paints the whole background of the given view in the border color; any View type is
		// accepted.
		if (separatorColorPref != null && !separatorColorPref.equals("")) {
			int separatorColor = Color.parseColor(separatorColorPref);
			listView.setBackgroundColor(separatorColor);
		}
	}

	public static void customWiredButtonWithIconUrl(final Activity yLActivity, final Button button, final String iconUrl ) {
		// Text, icon and the shop_wired_button background all take the cell text color. Text and
		// background are set right away, while the icon arrives later from Glide and is placed at
		// the left as a compound drawable.
		final int color = listViewCellTextColor(yLActivity);

		// ボタンアイコン処理
		GlideApp.with(yLActivity)
				.asBitmap()
				.load(iconUrl)
				.into(new SimpleTarget<Bitmap>() {
					@Override public void onResourceReady(Bitmap srcBitmap, Transition<? super Bitmap> transition) {
						// 右端と下端の1ピクセルを除いて切り出す
						Bitmap customIconBitmap = Bitmap.createBitmap(
								srcBitmap,
								0,
								0,
								srcBitmap.getWidth()-1,
								srcBitmap.getHeight()-1
						).copy(Bitmap.Config.ARGB_8888, true);
						Canvas canvas = new Canvas(customIconBitmap);
						Paint paint = new Paint();

						// カラーオーバーレイ
						ColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
						paint.setColorFilter(filter);
						// The bitmap is drawn onto itself through the tint filter, which recolors
						// it in place.
						canvas.drawBitmap(customIconBitmap, 0, 0, paint);

						Drawable customIcon = new BitmapDrawable(yLActivity.getResources(), customIconBitmap);
						// setCompoundDrawables needs explicit bounds; the intrinsic size of a
						// BitmapDrawable built with resources follows the screen density.
						customIcon.setBounds(0, 0, customIcon.getIntrinsicWidth(), customIcon.getIntrinsicHeight());
						button.setCompoundDrawables(customIcon, null, null, null);
					}
				});
		// ボタンテキスト処理
		button.setTextColor(color);

		Drawable customDrawable = yLActivity.getResources().getDrawable(li.yapp.sdk.R.drawable.shop_wired_button);
		customDrawable
				.setColorFilter(
						new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
		button.setBackgroundDrawable(customDrawable);
	}

	public static void setCSSBorder(Context context, View view, String border, float leftRight) {
		if (border != null && !border.isEmpty()) {

			// The four returned values are applied as left, top, right and bottom padding, in that
			// order. leftRight is passed through to the converter. A null or empty border leaves
			// the padding untouched.
			int[] padding = YLStringUtil.cssPositionToAndroidPosition(border, leftRight);
			view.setPadding(padding[0], padding[1], padding[2], padding[3]);
		}
	}
}
