package velbetor.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velbetor.InstantResult2.R;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;

/**
 * View factory. Sizes and margins are given in a design space (designWidth x designHeight) and
 * scaled to the real screen: widths and left/right by scaleW, heights and top/bottom by scaleH,
 * text by scaleFont. -1 and -2 stay MATCH_PARENT and WRAP_CONTENT. A background resource with a
 * 0 width and height sizes the view to that image, whose design-space size is its raw pixel size.
 */
public class Velbetor_UI {

	public enum defaultWH { DEFAULT_WCW_WCH, DEFAULT_WCW_FPH, DEFAULT_FPW_WCH, DEFAULT_FPW_FPH }

	/**
	 * Screen change transitions, in the order of MyData's ACTIVITY_EFFECTS_* values.
	 */
	public enum EFFECTS { ACTIVITY_EFFECTS_BACK, ACTIVITY_EFFECTS_NEXT, ACTIVITY_EFFECTS_ROTATE, ACTIVITY_EFFECTS_ZOOM, ACTIVITY_EFFECTS_FADE }

	public static class CustomListView extends ListView {
		public CustomListView(Context context) {
			super(context);
		}
	}

	private Activity activity;
	private Context context;

	public float  scaleW;
	public float  scaleH;
	public float  scaleFont;
	public int    screenWidth;
	public int    screenHeight;
	public int    screenWxH;
	public double screenSize;                               //inches

	public Velbetor_UI(Activity activity, Context context, int designHeight, int designWidth) {
		this.activity = activity;
		this.context = context;

		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		screenWxH = screenWidth * screenHeight;
		screenSize = Math.sqrt(Math.pow(screenWidth / dm.xdpi, 2) + Math.pow(screenHeight / dm.ydpi, 2));

		scaleW = (float) screenWidth / designWidth;
		scaleH = (float) screenHeight / designHeight;
		// TextView.setTextSize(float) takes sp, so the design pixel size is turned into sp.
		scaleFont = Math.min(scaleW, scaleH) / dm.scaledDensity;
	}

	/********************************************************************
	 * views
	 *******************************************************************/
	public FrameLayout createFrameLayout(ViewGroup parent, int resId, int width, int height, int gravity,
			int left, int top, int right, int bottom) {
		FrameLayout fl = new FrameLayout(context);
		setLayout(parent, fl, resId, width, height, gravity, left, top, right, bottom, defaultWH.DEFAULT_WCW_WCH);
		parent.addView(fl);
		return fl;
	}

	public LinearLayout createLinearLayout(ViewGroup parent, int resId, boolean isVertical, int width, int height,
			int gravity, int left, int top, int right, int bottom) {
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(isVertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		setLayout(parent, ll, resId, width, height, gravity, left, top, right, bottom, defaultWH.DEFAULT_WCW_WCH);
		parent.addView(ll);
		return ll;
	}

	public ScrollView createScrollView(ViewGroup parent, int resId, int width, int height, int gravity,
			int left, int top, int right, int bottom) {
		ScrollView sv = new ScrollView(context);
		setLayout(parent, sv, resId, width, height, gravity, left, top, right, bottom, defaultWH.DEFAULT_WCW_WCH);
		parent.addView(sv);
		return sv;
	}

	/**
	 * textColor may be a color or a color resource id; id is set when not 0.
	 */
	public TextView createTextView(ViewGroup parent, int id, String text, int textSize, int width, int height,
			int textColor, int textGravity, int gravity, int left, int top, int right, int bottom) {
		TextView tv = new TextView(context);
		if (id != 0)
			tv.setId(id);
		tv.setText(text);
		tv.setTextSize(textSize * scaleFont);
		tv.setTextColor(getColor(textColor));
		tv.setGravity(textGravity);
		setLayout(parent, tv, 0, width, height, gravity, left, top, right, bottom, defaultWH.DEFAULT_WCW_WCH);
		parent.addView(tv);
		return tv;
	}

	/**
	 * The image is the view's background, as the callers change it; with a 0 width and height the
	 * view takes the image's size. type 1 shows pressedResId while the view is pressed. id is set
	 * when not 0. The view takes clicks only when a listener is given.
	 */
	public ImageView createImageView(ViewGroup parent, int id, int resId, int pressedResId, int width, int height,
			int type, int gravity, int left, int top, int right, int bottom, View.OnClickListener listener) {
		return createImageView(parent, id, resId, pressedResId, width, height, type, gravity, left, top, right,
				bottom, listener, listener != null);
	}

	public ImageView createImageView(ViewGroup parent, int id, int resId, int pressedResId, int width, int height,
			int type, int gravity, int left, int top, int right, int bottom, View.OnClickListener listener,
			boolean isClickable) {
		ImageView iv = new ImageView(context);
		if (id != 0)
			iv.setId(id);
		setLayout(parent, iv, resId, width, height, gravity, left, top, right, bottom, defaultWH.DEFAULT_WCW_WCH);
		if (type == 1 && resId != 0 && pressedResId != 0) {
			StateListDrawable states = new StateListDrawable();
			states.addState(new int[] { android.R.attr.state_pressed }, readBitmapDrawableForWR(pressedResId));
			states.addState(new int[] {}, iv.getBackground());
			iv.setBackgroundDrawable(states);
		}
		if (listener != null)
			iv.setOnClickListener(listener);
		iv.setClickable(isClickable);
		parent.addView(iv);
		return iv;
	}

	/**
	 * id is set when not 0; textColor 0 keeps the default color; padding is the text's inset at
	 * left and right; inputType 0 and maxLength 0 keep the defaults.
	 */
	public EditText createEditText(ViewGroup parent, int id, String text, int textColor, String hint, int textSize,
			int width, int height, int gravity, int left, int top, int right, int bottom, int padding, int inputType,
			boolean isPassword, int maxLength, TextWatcher watcher) {
		EditText et = new EditText(context);
		if (id != 0)
			et.setId(id);
		et.setText(text);
		et.setHint(hint);
		et.setTextSize(textSize * scaleFont);
		if (textColor != 0)
			et.setTextColor(getColor(textColor));
		et.setGravity(gravity);
		et.setSingleLine(true);
		et.setPadding((int) (padding * scaleW), et.getPaddingTop(), (int) (padding * scaleW), et.getPaddingBottom());
		if (inputType != 0)
			et.setInputType(inputType);
		if (isPassword)
			et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		if (maxLength > 0)
			et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
		if (watcher != null)
			et.addTextChangedListener(watcher);
		setLayout(parent, et, 0, width, height, gravity, left, top, right, bottom, defaultWH.DEFAULT_WCW_WCH);
		parent.addView(et);
		return et;
	}

	/**
	 * header and footer are added when not null; dividerHeight is in design pixels, at least one
	 * screen pixel.
	 */
	public CustomListView createListView(ViewGroup parent, View header, View footer, int dividerHeight,
			ListAdapter adapter, int width, int height, int dividerColor, Drawable selector, int backgroundColor,
			int cacheColorHint, int gravity, int left, int top, int right, int bottom,
			AdapterView.OnItemClickListener clickListener, AdapterView.OnItemLongClickListener longClickListener) {
		CustomListView list = new CustomListView(context);
		if (header != null)
			list.addHeaderView(header);
		if (footer != null)
			list.addFooterView(footer);
		list.setDivider(new ColorDrawable(dividerColor));
		list.setDividerHeight(dividerHeight > 0 ? Math.max(1, (int) (dividerHeight * scaleH)) : 0);
		if (selector != null)
			list.setSelector(selector);
		list.setBackgroundColor(backgroundColor);
		list.setCacheColorHint(cacheColorHint);
		if (adapter != null)
			list.setAdapter(adapter);
		if (clickListener != null)
			list.setOnItemClickListener(clickListener);
		if (longClickListener != null)
			list.setOnItemLongClickListener(longClickListener);
		setLayout(parent, list, 0, width, height, gravity, left, top, right, bottom, defaultWH.DEFAULT_WCW_WCH);
		parent.addView(list);
		return list;
	}

	public GridView createGridView(ViewGroup parent, int resId, int width, int height, int gravity,
			int left, int top, int right, int bottom, AdapterView.OnItemClickListener listener) {
		GridView grid = new GridView(context);
		if (listener != null)
			grid.setOnItemClickListener(listener);
		setLayout(parent, grid, resId, width, height, gravity, left, top, right, bottom, defaultWH.DEFAULT_WCW_WCH);
		parent.addView(grid);
		return grid;
	}

	/**
	 * Adds a view made elsewhere; a 0 width or height takes the size that def names (FPW/FPH fill
	 * the parent, WCW/WCH wrap the content).
	 */
	public void ViewAddToFrameLayout(FrameLayout parent, View view, int resId, int id, int width, int height,
			int gravity, int left, int top, int right, int bottom, defaultWH def) {
		if (id != 0)
			view.setId(id);
		setLayout(parent, view, resId, width, height, gravity, left, top, right, bottom, def);
		parent.addView(view);
	}

	/**
	 * Lays out a view already in its parent again; def is a defaultWH ordinal.
	 */
	public void reSetUiPosition(View view, int resId, int width, int height, int def, int gravity,
			int left, int top, int right, int bottom) {
		ViewGroup parent = (ViewGroup) view.getParent();
		setLayout(parent, view, resId, width, height, gravity, left, top, right, bottom, defaultWH.values()[def]);
	}

	/********************************************************************
	 * images
	 *******************************************************************/
	/**
	 * The image's raw pixel size; isScreenSize turns it into screen pixels.
	 */
	public BitmapFactory.Options getImageWH(int resId, boolean isScreenSize) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		opts.inScaled = false;
		BitmapFactory.decodeResource(context.getResources(), resId, opts);
		return toScreenSize(opts, isScreenSize);
	}

	public BitmapFactory.Options getImageWH(File file, boolean isScreenSize) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
		return toScreenSize(opts, isScreenSize);
	}

	/**
	 * The image at its raw pixel size; a view's layout size stretches it.
	 */
	public BitmapDrawable readBitmapDrawableForWR(int resId) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inScaled = false;
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId, opts);
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	/**
	 * The largest power of two (or, above 8, multiple of 8) sample size that keeps the decoded
	 * image within maxNumOfPixels and its shorter side at least minSideLength; -1 leaves either
	 * limit out.
	 */
	public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);
		int roundedSize;
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize)
				roundedSize <<= 1;
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}
		return roundedSize;
	}

	private static int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;

		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math.floor(w / minSideLength),
				Math.floor(h / minSideLength));

		if (upperBound < lowerBound)
			return lowerBound;
		if (maxNumOfPixels == -1 && minSideLength == -1)
			return 1;
		else if (minSideLength == -1)
			return lowerBound;
		else
			return upperBound;
	}

	/**
	 * Decodes file at sampleSize; when memory runs out the sample size is doubled until it fits.
	 * The reference holds null when the file can't be decoded.
	 */
	public static Reference<Bitmap> getBitmapFromFile(File file, int sampleSize) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = Math.max(1, sampleSize);
		Bitmap bitmap = null;
		while (bitmap == null && opts.inSampleSize <= 1024) {
			try {
				bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
				break;
			} catch (OutOfMemoryError e) {
				opts.inSampleSize *= 2;
			}
		}
		return new SoftReference<Bitmap>(bitmap);
	}

	/********************************************************************
	 * screen change
	 *******************************************************************/
	public static void changeUi(Activity activity, Context context, Class<?> cls) {
		changeUi(activity, context, cls, EFFECTS.ACTIVITY_EFFECTS_FADE);
	}

	/**
	 * Starts cls, finishes activity and plays the transition of effect.
	 */
	public static void changeUi(Activity activity, Context context, Class<?> cls, EFFECTS effect) {
		Intent intent = new Intent(context, cls);
		activity.startActivity(intent);
		activity.finish();
		switch (effect) {
		case ACTIVITY_EFFECTS_BACK:
			activity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
			break;
		case ACTIVITY_EFFECTS_NEXT:
			activity.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
			break;
		case ACTIVITY_EFFECTS_ROTATE:
			activity.overridePendingTransition(R.anim.rotate_in, R.anim.rotate_out);
			break;
		case ACTIVITY_EFFECTS_ZOOM:
			activity.overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
			break;
		default:
			activity.overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
			break;
		}
	}

	/********************************************************************
	 * layout
	 *******************************************************************/
	private void setLayout(ViewGroup parent, View view, int resId, int width, int height, int gravity,
			int left, int top, int right, int bottom, defaultWH def) {
		int w = toScreen(width, scaleW, def == defaultWH.DEFAULT_FPW_WCH || def == defaultWH.DEFAULT_FPW_FPH);
		int h = toScreen(height, scaleH, def == defaultWH.DEFAULT_WCW_FPH || def == defaultWH.DEFAULT_FPW_FPH);
		if (resId != 0) {
			view.setBackgroundDrawable(readBitmapDrawableForWR(resId));
			if (width == 0 && height == 0) {
				BitmapFactory.Options opts = getImageWH(resId, true);
				w = opts.outWidth;
				h = opts.outHeight;
			}
		}

		ViewGroup.MarginLayoutParams params;
		if (parent instanceof LinearLayout) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
			lp.gravity = gravity;
			params = lp;
		} else {
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
			lp.gravity = gravity;
			params = lp;
		}
		params.setMargins((int) (left * scaleW), (int) (top * scaleH), (int) (right * scaleW), (int) (bottom * scaleH));
		view.setLayoutParams(params);
	}

	private static int toScreen(int size, float scale, boolean isFillParent) {
		if (size > 0)
			return (int) (size * scale);
		if (size == 0)
			return isFillParent ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
		return size;
	}

	private BitmapFactory.Options toScreenSize(BitmapFactory.Options opts, boolean isScreenSize) {
		if (isScreenSize) {
			opts.outWidth = (int) (opts.outWidth * scaleW);
			opts.outHeight = (int) (opts.outHeight * scaleH);
		}
		return opts;
	}

	private int getColor(int color) {
		// A color resource id (package 0x7f) is read from the resources.
		if ((color >>> 24) == 0x7f) {
			try {
				Resources res = context.getResources();
				if ("color".equals(res.getResourceTypeName(color)))
					return res.getColor(color);
			} catch (Resources.NotFoundException e) {
			}
		}
		return color;
	}
}
