/*
 * Scrolls its children horizontally as screens, each one view-width wide, placed side by side.
 * onInterceptTouchEvent claims a drag once the finger moves over 40 px sideways before it moves 40
 * px vertically. onTouchEvent then scrolls by the finger's delta within the content bounds. On
 * release, a fast fling moves one screen, otherwise the view snaps to the nearest screen, and
 * computeScroll drives the Scroller animation. mScrollX caches the offset shared by these steps.
 * After a snap settles only the current child stays visible; dragging shows all children again.
 */
package com.chinamobile.icontacts.im.app;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.chinamobile.icontacts.im.util.LogCat;

public class DraggableView extends ViewGroup {

	private final String TAG = DraggableView.class.getSimpleName();
	private static final String LOG_TAG = DraggableView.class.getSimpleName();
	
    /**
     * This value is in pixels per second, because release computes velocity in 1000 ms units.
     */
    private static final int SNAP_VELOCITY = 1000;
    private static final int MESSAGE_WHAT = 1;
    private static final int TOUCH_STATE_REST = 0;
    private static final int TOUCH_STATE_SCROLLING = 1;

    private VelocityTracker mVelocityTracker;
    private Scroller mScroller;

    /**
     * A cached copy of getScrollX, refreshed after each touch event, each measure and each
     * Scroller step. The drag bounds and snap maths read it.
     */
    private int mScrollX = 0;
    /**
     * The screen last snapped or set to. onMeasure scrolls back to it on every measure.
     */
    private int mCurrentScreen = 0;
    private int mTouchState = TOUCH_STATE_REST;
    
    private float mLastMotionX;
    private float mLastMotionY;

	private int mXTouchDistance = 40;		//横坐标阈值
	private int mYTouchDistance = 40;		//纵坐标阈值
    /**
     * This latches once the finger moves more than mYTouchDistance vertically, leaving the gesture
     * to the children until UP or CANCEL clears it.
     */
    private boolean mIsYMoved = false;
	private boolean DEBUG = false;
    /**
     * While a finger is down, computeScroll does not hide the other children.
     */
    private boolean mIsTouched = false;
    /**
     * Set after computeScroll hides the other children. Each snap or set clears it, so the hiding
     * runs once per settle.
     */
    private boolean mIsCalled = false;
    /**
     * setTouchUnabledOnMenuOpened clears this flag. While it is false, moves are ignored. The next
     * UP restores it without snapping; a CANCEL restores it and snaps.
     */
    private boolean mTouchEnabledOnMenuOpened = true;
    /**
     * When this is false, onInterceptTouchEvent claims every event, so children get none and this
     * view handles all touches.
     */
    private boolean mTouchEnabled = true;
    
    private Context mContext;
    
    public DraggableView(Context context) {
        super(context);
        mContext = context;
        mScroller = new Scroller(context);
        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.FILL_PARENT));
    }
    
	public DraggableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
        mScroller = new Scroller(context);
        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.FILL_PARENT));
	}
	
    
    private OnDisplayToScreenListener mListener;
    
    public void setOnDisplayToScreenListener(OnDisplayToScreenListener listener) {
        mListener = listener;
    }
    
    public interface OnDisplayToScreenListener {
        /**
         * Called with the target index when a snap starts or a screen is set, before any animation
         * has finished.
         */
        void onDisplayToScreen(int which);
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
    	if (DEBUG) {
    		Log.e(TAG, "onInterceptTouchEvent");
		}
    	
        if (mTouchEnabled) {
            /*
             * This method JUST determines whether we want to intercept the
             * motion. If we return true, onTouchEvent will be called and we do
             * the actual scrolling there.
             */

            /*
             * Shortcut the most recurring case: the user is in the dragging
             * state and he is moving his finger. We want to intercept this
             * motion.
             */
            final int action = ev.getAction();
            // A drag is already under way, so keep intercepting without re-checking the
            // thresholds.
            if ((action == MotionEvent.ACTION_MOVE)
                    && (mTouchState != TOUCH_STATE_REST)) {
            	if (DEBUG){
            		Log.e(TAG, "ACTION_MOVE");
            	}
                return true;
            }

            final float x = ev.getX();
            final float y = ev.getY();

            if (DEBUG) {
            	Log.e(TAG, "getX:" + x + " | getY:" + y);
			}
            
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                	if (DEBUG) {
                		Log.e(TAG, "ACTION_DOWN");
					}
                    /*
                     * Remember location of down touch. ACTION_DOWN always refers
                     * to pointer index 0.
                     */
                    mLastMotionX = x;
                    mLastMotionY = y;

                    // A touch during a running animation is claimed at once, so the finger can
                    // catch the moving screens.
                    mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST
                            : TOUCH_STATE_SCROLLING;
                    break;
                case MotionEvent.ACTION_CANCEL:
                	if (DEBUG) {
                    Log.e(TAG, "ACTION_CANCEL");
					}
                    // No break here: CANCEL falls through into UP, which resets the touch state
                    // too.
                    mIsYMoved = false;
                case MotionEvent.ACTION_UP:
                	
                	if (DEBUG) {
                		Log.e(TAG, "ACTION_UP");
					}
                    /* Release the drag */
                    mIsYMoved = false;
                    mTouchState = TOUCH_STATE_REST;
                    break;
                case MotionEvent.ACTION_MOVE:
                	if (DEBUG) {
                		Log.e(TAG, "ACTION_MOVE");
					}
                	if (!mIsYMoved) {
						// These are distances from the DOWN point, because mLastMotionX and
						// mLastMotionY are set only on DOWN in this method.
						int xDiff = (int) Math.abs(x - mLastMotionX);
						int yDiff = (int) Math.abs(y - mLastMotionY);
						if (yDiff > mYTouchDistance) {
							mIsYMoved = true;
						}
						
						boolean xMoved = xDiff > mXTouchDistance;
						if (DEBUG) {
							Log.e(TAG, "xMoved:" + xMoved);
							Log.e(TAG, "yMoved:" + mIsYMoved);
						}

						// Example: a move of 50 in x and 10 in y claims the drag. If y had first
						// moved 45, the latch blocks the drag for the rest of the gesture.
						if (xMoved && !mIsYMoved) {
							// Scroll if the user moved far enough along the X
							// axis
							mTouchState = TOUCH_STATE_SCROLLING;
						}
					}
					break;
            }

            /*
             * The only time we want to intercept motion events is if we are in
             * the drag mode.
             */
            return mTouchState != TOUCH_STATE_REST;
        }
        // Touch is disabled, so intercept everything.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	if (DEBUG) {
    		Log.e(TAG, "onTouchEvent");
		}
        // The tracker is created on demand, fed each event, and recycled on UP.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);

        final int action = event.getAction();
        final float x = event.getX();

        switch (action) {
	        case MotionEvent.ACTION_DOWN:
	        	if (DEBUG) {
	        		Log.i(LOG_TAG, "event : down");
				}
	
	            mIsTouched = true;
	        	
	            /*
	             * If being flinged and user touches, stop the fling. isFinished
	             * will be false if being flinged.
	             */
	            if (!mScroller.isFinished()) {
	                // Touching during a fling stops it where it is.
	                mScroller.abortAnimation();
	
	            }
	
	            // Remember where the motion event started
	            mLastMotionX = x;
	            break;
	        case MotionEvent.ACTION_MOVE:
	        	if (!mTouchEnabledOnMenuOpened) {
	        		// Returns true, so the move is consumed without scrolling.
	        		return !mTouchEnabledOnMenuOpened;
				}
	        	
	            mIsTouched = true;
	            // Screens hidden by showOneChild must be visible while they slide in.
	            showAllChild();
	            if (DEBUG) {
	            	Log.i(LOG_TAG, "event : move");
				}
	            
	            // Start scrolling!
	            int deltaX = (int) (mLastMotionX - x);
	            mLastMotionX = x;
	
	            if (DEBUG) {
	            	Log.i(LOG_TAG, "event : move, deltaX " + deltaX + ", mScrollX " + mScrollX);
				}
	            
	            // Yes, this is correct. If we scroll to the right, the elements
	            // should
	            // actually move left.
	            if (deltaX < 0) {
	                if (mScrollX > 0) {
	                    // Example: with mScrollX 30, a deltaX of -50 scrolls by only -30, stopping
	                    // at the left edge.
	                    scrollBy(Math.max(-mScrollX, deltaX), 0);
	                }
	            } else if (deltaX > 0) {
	                // Example: a last child's right edge of 960, width 480 and mScrollX 400 leave
	                // 80, so a deltaX of 100 scrolls only 80.
	                final int availableToScroll =
	                        getChildAt(getChildCount() - 1).getRight() - mScrollX
	                                - getWidth();
	
	                if (availableToScroll > 0) {
	                    scrollBy(Math.min(availableToScroll, deltaX), 0);
	                }
	            }
	            break;
	        case MotionEvent.ACTION_UP:
	        	if (DEBUG) {
	        		Log.i(LOG_TAG, "event : up");
				}
	            if (!mTouchEnabledOnMenuOpened) {//阻止直接从左边菜单关闭
	            	// This ends a gesture blocked by setTouchUnabledOnMenuOpened without snapping
	            	// or touching the tracker.
	            	mTouchEnabledOnMenuOpened = true;
					return mTouchEnabledOnMenuOpened;
				}
	            
	            mIsTouched = false;
	            
	            final VelocityTracker velocityTracker = mVelocityTracker;
	            velocityTracker.computeCurrentVelocity(1000);
	
	            final int velocityX = (int) velocityTracker.getXVelocity();
	            // A positive velocity is a rightward fling, which shows the previous screen. The
	            // index checks stop flings past the first or last screen.
	            if (velocityX > SNAP_VELOCITY && mCurrentScreen > 0) {
	                // Fling hard enough to move left
	                snapToScreen(mCurrentScreen - 1);
	            } else if (velocityX < -SNAP_VELOCITY
	                    && mCurrentScreen < getChildCount() - 1) {
	                // Fling hard enough to move right
	                snapToScreen(mCurrentScreen + 1);
	            } else {
	                snapToDestination();
	            }
	
	            if (mVelocityTracker != null) {
	                mVelocityTracker.recycle();
	                mVelocityTracker = null;
	            }
	
	            mTouchState = TOUCH_STATE_REST;
	            break;
	        case MotionEvent.ACTION_CANCEL:
	        	Log.i(LOG_TAG, "event : cancel");
	        	mTouchEnabledOnMenuOpened = true;
	            mIsTouched = false;
	            snapToDestination();
	            mTouchState = TOUCH_STATE_REST;
	            break;
        }
        // Refreshes the cache after any scrollBy above, so the next move's bounds use the new
        // offset.
        mScrollX = getScrollX();
        return true;
    }

    private void snapToDestination() {
        final int screenWidth = getWidth();
        // Rounds to the nearest screen. Example: width 480 and mScrollX 250 give (250 + 240) / 480
        // = 1, while 230 gives 0.
        final int whichScreen = (mScrollX + (screenWidth / 2)) / screenWidth;

        if (DEBUG) {
        	Log.i(LOG_TAG, "from destination");
		}
        snapToScreen(whichScreen);
    }

    public void snapToScreen(int whichScreen) {
    	
    	if (DEBUG) {
			Log.i(LOG_TAG, "snap To Screen " + whichScreen);
		}
    	
        mIsCalled = false;

        mCurrentScreen = whichScreen;

        // Example: screen 1 at width 480 targets 480. From mScrollX 300, the delta is 180 and the
        // animation lasts 270 ms, at 1.5 ms per pixel.
        final int newX = (whichScreen * getWidth());
        final int delta = newX - mScrollX;
        if (DEBUG) {
        	Log.i(LOG_TAG, "newX : " + newX);
			Log.i(LOG_TAG, "delta : " + delta);
        }
        
        mScroller.startScroll(mScrollX, 0, delta, 0, (int)(Math.abs(delta) * 1.5));

        invalidate();
        invokeDisplayToScreenListener(whichScreen);
    }

    public void setToScreen(int whichScreen) {
    	if (DEBUG) {
			Log.i(LOG_TAG, "set To Screen " + whichScreen);
		}
    	
        mIsCalled = false;
        mCurrentScreen = whichScreen;
        // getDisplayWidth lets this work before the first layout, while getWidth is still 0.
        final int newX = (whichScreen * getDisplayWidth());
        // A zero-length, zero-duration scroll starting at newX, so the next computeScroll jumps
        // there in one step.
        mScroller.startScroll(newX, 0, 0, 0, 0);
        invalidate();
        invokeDisplayToScreenListener(whichScreen);
    }
    
    private int getDisplayWidth() {
        // The fallback casts mContext to Activity, so this view needs an Activity context whenever
        // its width is still 0.
        return getWidth() == 0 ? ((Activity) mContext).getWindowManager().getDefaultDisplay().getWidth() : getWidth();
    }
    
    private void invokeDisplayToScreenListener(int which) {
        if (mListener != null) {
            mListener.onDisplayToScreen(which);
        }
    }
    
    private void showOneChild(int index) {
        for (int i = 0; i < getChildCount(); ++ i) {
            View view = getChildAt(i);
            if (i == index) {
                if (view.getVisibility() != View.VISIBLE) {
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                // GONE children stay GONE; the other non-current children become INVISIBLE and
                // keep their layout slot.
                if (view.getVisibility() != View.GONE) {
                    view.setVisibility(View.INVISIBLE);
                }   
            }
        }
    }
    
    private void showAllChild() {
        for (int i = 0; i < getChildCount(); ++ i) {
            View view = getChildAt(i);
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    	
        // Lays children out left to right in index order at their measured sizes; GONE children
        // take no slot.
        int childLeft = 0;
        final int count = getChildCount();

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            try {
                if (child.getVisibility() != View.GONE) {
                    final int childWidth = child.getMeasuredWidth();
                    child.layout(childLeft, 0, childLeft+childWidth, child.getMeasuredHeight());
                    childLeft += childWidth;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A child that throws is logged and skipped, and later children are still placed.
                LogCat.getInstance().log(e);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // Both specs must be EXACTLY, and any other mode throws, so the parent must give this view
        // a fixed size.
        if (widthMode != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("error mode.");
        }

        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("error mode.");
        }

        // The children are given the same width and height as this view
        final int count = getChildCount();
        
        for (int i = 0; i < count; i++) {
            // Each child gets this view's own specs, so each one is exactly one screen wide and
            // tall.
            getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
        }

        // Keeps the current screen in view after a size change.
        scrollTo(mCurrentScreen * width, 0);
        mScrollX = getScrollX();
    }

    @Override
    public void computeScroll() {
        // While the Scroller runs, apply each step and request another frame.
        if (mScroller.computeScrollOffset()) {
            mScrollX = mScroller.getCurrX();
            scrollTo(mScrollX, 0);
            postInvalidate();
        } else if (!mIsTouched && !mIsCalled) {
        	if (DEBUG) {
        		Log.e(TAG, "in the computeScroll call setAChildNotGone once");
			}
            // Runs once after the animation ends and no finger is down, hiding the off-screen
            // children.
            showOneChild(mCurrentScreen);
            mIsCalled = true;
        }
    }

    public boolean isTouchEnabled() {
		// Returns the menu-opened flag, not mTouchEnabled.
		return mTouchEnabledOnMenuOpened;
	}
    
    public void setTouchEnabled(boolean touchEnabled) {
    	this.mTouchEnabled = touchEnabled;
    }
    
    public void setTouchUnabledOnMenuOpened() {
		this.mTouchEnabledOnMenuOpened = false;
	}
    
    /**
     * A message whose what is MESSAGE_WHAT turns touch interception back on.
     */
    private Handler mHandler = new Handler() {
    	
    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		switch (msg.what) {
			case MESSAGE_WHAT:
				setTouchEnabled(true);
				break;
			default:
				break;
			}
    	};
    };
}
