/*
 * Builds a vertical alphabet index bar and turns touches on it into letter selections. The letters
 * come from a string array and the bar fills the screen height less a reserved span. After the
 * base view's setup loads the backgrounds and window manager, initMyView computes the bar height
 * and the height of each letter. createIndexWord then fills the inner LinearLayout with one
 * TextView per letter. Each touch maps its y position to a letter by dividing by the per-letter
 * height, then passes that letter to an optional IndexPopView and an optional
 * OnIndexTouchListener. Changing the text size or width clears the letter views and rebuilds them.
 */
package com.chinamobile.icontacts.im.contact.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.app.BaseView;

public class IndexBarView extends BaseView implements View.OnTouchListener {
    private final String TAG = IndexBarView.class.getSimpleName();

    private final String[] mIndexWords;
    private LinearLayout mLayout;
    private WindowManager mWindowManager;
    private Drawable mIndexBg, mIndexOnTouchBg;
    private IndexPopView mIndexPopView;
    private OnIndexTouchListener mListener;
    private float mDefaultTextSize = 12;
    private float mScale;
    /**
     * mIndexWidth and mSpanHeight are in dp and are multiplied by mScale before use, while
     * mIndexHeight and mItemHeight are in pixels.
     */
    private int mItemHeight, mIndexHeight, mIndexWidth = 25, mSpanHeight = 160;
    private Display mDisplay;

    private boolean DEBUG = false;
    /**
     * Fixed per-screen text sizes in dp, used only when the display's pixel height and width match
     * the pair in the name exactly; they take precedence over mDefaultTextSize.
     */
    public static final float TEXT_SIZE_480_320 = 10;
    public static final float TEXT_SIZE_960_640 = 10;
    public static final float TEXT_SIZE_800_480 = 12;
    public static final float TEXT_SIZE_960_540 = 14;
    public static final float TEXT_SIZE_320_240 = 8;

    private IndexBarView(Context context) {
        super(context, R.layout.contact_index_bar);
        mIndexWords = context.getResources().getStringArray(R.array.Letters);
        initMyView();
    }

    /**
     * size is the fallback text size in dp, width is the letter column width in dp, and spanHeight
     * is the dp of screen height left outside the bar.
     */
    private IndexBarView(Context context, float size, int width, int spanHeight) {
        super(context, R.layout.contact_index_bar);
        mIndexWords = context.getResources().getStringArray(R.array.Letters);
        this.mIndexWidth = width;
        this.mDefaultTextSize = size;
        mSpanHeight = spanHeight;
        initMyView();

    }

    public void setListener(OnIndexTouchListener listener) {
        this.mListener = listener;
    }

    /**
     * This overload and the one after it add the new bar to layout; the overloads without a layout
     * return a detached bar that the caller must place.
     */
    public static IndexBarView create(Context context, ViewGroup layout, int size, int width,
            int spanHeight) {
        IndexBarView indexBarView = new IndexBarView(context, size, width, spanHeight);
        layout.addView(indexBarView);
        return indexBarView;
    }

    public static IndexBarView create(Context context, ViewGroup layout) {
        IndexBarView indexBarView = new IndexBarView(context);
        layout.addView(indexBarView);
        return indexBarView;
    }

    public static IndexBarView create(Context context) {
        return new IndexBarView(context);
    }

    public static IndexBarView create(Context context, float size, int width, int spanHeight) {
        return new IndexBarView(context, size, width, spanHeight);
    }

    @Override
    protected void initVar(Context context) {
        super.initVar(context);
        mIndexOnTouchBg = mContext.getResources().getDrawable(R.drawable.index_touch_bg);
        mIndexBg = mContext.getResources().getDrawable(R.drawable.index_bg);
        // The context must be an Activity, as the casts here and in getScale assume; initMyView
        // reads mWindowManager and mIndexBg, so this setup has to run before it.
        mWindowManager = ((Activity) mContext).getWindowManager();
        this.setOnTouchListener(this);
    }

    /**
     * Sizes the bar to the display height minus the span and fills it with the index letters.
     */
    protected void initMyView() {
        this.setBackgroundDrawable(mIndexBg);
        mLayout = (LinearLayout) this.findViewById(R.id.right_index_bar);
        mScale = getScale();
        mDisplay = mWindowManager.getDefaultDisplay();
        // Example: an 800 px tall display at density 1.5 with the default 160 dp span gives 800 -
        // 240 = 560 px of bar.
        mIndexHeight = mDisplay.getHeight() - (int) (mSpanHeight * mScale);
        mLayout.getLayoutParams().height = mIndexHeight;
        // Integer division: 560 px over 28 letters gives 20 px per letter, and any remainder is
        // left as unused space at the bottom of the bar.
        mItemHeight = mIndexHeight / mIndexWords.length;
        createIndexWord();
    }

    public float getScale() {
        return ((Activity) mContext).getResources().getDisplayMetrics().density;
    }

    public void addIndexPopView(IndexPopView indexPopView) {
        this.mIndexPopView = indexPopView;
    }

    private void createIndexWord() {
        if (DEBUG)
            Log.e(TAG, mDisplay.getHeight() + "X" + mDisplay.getWidth() + "-" + mScale);
        for (int i = 0; i < mIndexWords.length; i++) {
            TextView indexWordView = new TextView(mContext);
            indexWordView.setTextColor(Color.WHITE);
            indexWordView.setGravity(Gravity.CENTER);
            indexWordView.setText(mIndexWords[i].toString());
            indexWordView.setTypeface(Typeface.DEFAULT);
            indexWordView.setTextColor(Color.DKGRAY);
            // The width converts dp to pixels, e.g. 25 dp at density 1.5 becomes (int) 37.5 = 37
            // px; the height is the pixel share computed in initMyView.
            indexWordView.setLayoutParams(new LinearLayout.LayoutParams((int) (mIndexWidth * mScale),
                    mItemHeight));
            // The checks run in order and the first exact match wins; they compare raw pixel
            // sizes, so a display reporting 320 high by 480 wide matches none of them and falls
            // through to mDefaultTextSize.
            if (isFitDisplay(480, 320)) {
                indexWordView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE_480_320);
            } else if (isFitDisplay(960, 640)) {
                indexWordView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE_960_640);
            } else if (isFitDisplay(800, 480)) {
                indexWordView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE_800_480);
            } else if (isFitDisplay(960, 540)) {
                indexWordView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE_960_540);
            } else if (isFitDisplay(320, 240)) {
                indexWordView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE_320_240);
            } else {
                indexWordView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mDefaultTextSize);
            }
            mLayout.addView(indexWordView);
        }
    }

    private boolean isFitDisplay(int height, int width) {
        if (mDisplay.getHeight() == height && mDisplay.getWidth() == width) {
            return true;
        } else {
            return false;
        }
    }

    private void clearIndexWord() {
        // Removing all children first keeps a rebuild from appending a second set of letters.
        mLayout.removeAllViews();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Down and move show the pressed background; up, cancel and every other action
                // restore the normal one.
                this.setBackgroundDrawable(mIndexOnTouchBg);
                break;
            case MotionEvent.ACTION_MOVE:
                this.setBackgroundDrawable(mIndexOnTouchBg);
                break;
            default:
                this.setBackgroundDrawable(mIndexBg);
        }

        // y is relative to this view's top, so dragging above the bar gives negative values and
        // dragging below gives indexes past the last letter; both are ignored.
        float y = event.getY();
        // The explicit negative check is needed because the cast truncates toward zero: y = -5
        // with 20 px letters would otherwise give index 0. Example: y = 45 gives 45 / 20 = 2, the
        // third letter.
        int index = y < 0 ? -1 : (int) y / mItemHeight;
        if (index >= 0 && index < mIndexWords.length) {
            showPopView(mIndexWords[index].toString());
            if (mListener != null) {
                mListener.onIndex(mIndexWords[index]);
            }
        }
        // Consuming every event, including down, keeps move and up events coming to this bar
        // during a drag; the letter is reported on each in-range event, so dragging within one
        // letter reports it repeatedly.
        return true;
    }

    private void showPopView(String word) {
        if (mIndexPopView != null) {
            mIndexPopView.updateShowText(word);
        }
    }

    /**
     * @param size the textSize to set
     */
    public void setTextSize(float size) {
        // This only affects displays that match none of the fixed sizes in createIndexWord; the
        // letters are rebuilt so the change shows at once.
        mDefaultTextSize = size;
        clearIndexWord();
        createIndexWord();
    }

    /**
     * @return the textSize
     */
    public float getTextSize() {
        return mDefaultTextSize;
    }

    public int getmIndexWidth() {
        return mIndexWidth;
    }

    public void setmIndexWidth(int mIndexWidth) {
        // The item height is not recomputed; only the column width of the rebuilt letters changes.
        this.mIndexWidth = mIndexWidth;
        clearIndexWord();
        createIndexWord();
    }

    /**
     * Receives the letter under the finger on every in-range touch event, called from onTouch on
     * the UI thread.
     */
    public interface OnIndexTouchListener {
        void onIndex(String word);
    }
}
