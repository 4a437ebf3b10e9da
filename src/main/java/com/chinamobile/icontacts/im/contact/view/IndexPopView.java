/*
 * Shows the currently touched index letter in a small box and hides it again after a short delay.
 * The box is either added to a parent layout or created through the WindowManager. In the
 * WindowManager case it can be attached as a floating application window that neither takes focus
 * nor receives touches. updateShowText makes the letter visible and reposts a RemoveWindow
 * runnable on a Handler, so the box stays up while letters keep arriving and disappears mDelay ms
 * after the last one. The mShowing flag is shared between the two so that each changes visibility
 * only when needed.
 */
package com.chinamobile.icontacts.im.contact.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView.OnScrollListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.app.BaseView;
import com.chinamobile.icontacts.im.util.LogCat;

public class IndexPopView extends BaseView {
    private LinearLayout mLayout;
    private TextView mTextNameKey;
    private WindowManager mManager;
    private boolean mShowing;
    /**
     * Created with no Looper argument, so it posts to the Looper of the thread that builds this
     * view, and RemoveWindow runs on that thread.
     */
    private Handler mHandler = new Handler();
    private RemoveWindow mRemoveWindow = new RemoveWindow();
    private boolean mReady = true;
    private long mDelay = 500;

    private IndexPopView(Context context) {
        super(context, R.layout.index_key_box);
        // Only this constructor keeps a WindowManager; views built with a parent layout leave
        // mManager null, and removeFromWindow does nothing for them.
        mManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public IndexPopView(Context context, ViewGroup layout) {
        super(context, R.layout.index_key_box);
        mLayout = (LinearLayout) layout;
    }

    public static IndexPopView create(Context context, boolean isAdd) {
        IndexPopView mNamePopupWindow = new IndexPopView(context);
        if (isAdd) {
            // Not focusable and not touchable, so the overlay never takes key input and touches
            // pass through to the window below.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSLUCENT);
            WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            manager.addView(mNamePopupWindow, lp);
        }
        return mNamePopupWindow;
    }

    public static IndexPopView create(Context context, ViewGroup layout) {
        IndexPopView mNamePopupWindow = new IndexPopView(context, layout);
        layout.addView(mNamePopupWindow);
        return mNamePopupWindow;
    }

    /**
     * Shows the given letter and hides it again after the delay.
     * @param text the letter to show
     */
    public void updateShowText(String text) {
        if (mReady) {
            // The box becomes visible whenever it is hidden; while it is up, a new letter only
            // keeps it up longer.
            if (!mShowing) {
                mShowing = true;
                mTextNameKey.setVisibility(View.VISIBLE);
            }

            mTextNameKey.setText(text);
            // Cancelling the pending hide first restarts the timer: with a 500 ms delay, letters
            // at 0 ms and 300 ms hide the box at 800 ms rather than at 500 ms.
            mHandler.removeCallbacks(mRemoveWindow);
            mHandler.postDelayed(mRemoveWindow, mDelay);
        }
    }

    /**
     * The mShowing check makes a late or repeated run harmless.
     */
    private final class RemoveWindow implements Runnable {
        @Override
        public void run() {
            if (mShowing) {
                mShowing = false;
                mTextNameKey.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected void initView() {
        // mTextNameKey is null until this runs, and both updateShowText and RemoveWindow
        // dereference it.
        mTextNameKey = (TextView) this.findViewById(R.id.index_key_box);
    }

    public void removeFromWindow() {
        if (mManager != null) {
            try {
                // Any exception, such as for a view never added because create was called with
                // isAdd false, is logged instead of propagated.
                this.mManager.removeView(this);
            } catch (Exception e) {
                LogCat.getInstance().log(e);
            }
        }
    }

    public void setScrollState(int state) {
        // Each of the three scroll states sets mReady to true; any other value leaves it as it is.
        switch (state) {
            case OnScrollListener.SCROLL_STATE_FLING:
                mReady = true;
                break;
            case OnScrollListener.SCROLL_STATE_IDLE:
                mReady = true;
                break;
            case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                mReady = true;
                break;
            default:
                break;
        }
    }

    /**
     * @return the delay
     */
    public long getDelay() {
        return mDelay;
    }

    /**
     * @param delay the delay to set
     */
    public void setDelay(long delay) {
        // A hide that is already posted keeps its old delay; the new value applies from the next
        // updateShowText.
        this.mDelay = delay;
    }

}
