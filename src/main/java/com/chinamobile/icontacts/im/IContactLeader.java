/*
 * Runs a three-page swipe guide. Horizontal flings step a ViewFlipper between pages image1, image2
 * and image3. Three dot images mark the current page: point_two is the active dot and point_one
 * the others, as set for the first page in onCreate. The enter image appears only on reaching the
 * last page. Tapping it, or flinging left on the last page, ends the activity with result code 1.
 */
package com.chinamobile.icontacts.im;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ViewFlipper;

public class IContactLeader extends Activity implements View.OnClickListener,GestureDetector.OnGestureListener{
	private ViewFlipper flipper;
	private GestureDetector mGestureDetector;
	private ImageView point1,point2,point3,imageInto;
	private int currentViewId;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.contact_leader);
		// onTouchEvent forwards the activity's touches to this detector, which is how flings reach
		// onFling.
		mGestureDetector = new GestureDetector(this);
		flipper = (ViewFlipper) findViewById(R.id.flipper);
		imageInto = (ImageView) findViewById(R.id.in_to);		
		point1 = (ImageView) findViewById(R.id.pointOne);
		point1.setBackgroundResource(R.drawable.point_two);
		point2 = (ImageView) findViewById(R.id.pointTwo);
		point2.setBackgroundResource(R.drawable.point_one);
		point3 = (ImageView) findViewById(R.id.pointThree);
		point3.setBackgroundResource(R.drawable.point_one);
		imageInto.setOnClickListener(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	public void finish() {
		// Setting the result here also covers a back press, not only a close through onClick.
		setResult(1);
		super.finish();
	}
	public void onClick(View v) {
		setResult(1);
		finish();
	}
	public boolean onDown(MotionEvent e) {
		return false;
	}

	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		
		// The id is read before showNext or showPrevious, so each branch below acts on the page
		// being left.
		currentViewId = flipper.getCurrentView().getId();
		// A start X greater than the end X is a leftward fling, which advances. Equal X values
		// match neither branch and change nothing.
		if (e1.getX() > e2.getX()) {
			if(currentViewId==R.id.image1){
				point2.setBackgroundResource(R.drawable.point_two);
				point1.setBackgroundResource(R.drawable.point_one);
				point3.setBackgroundResource(R.drawable.point_one);
			}
			flipper.setInAnimation(getApplicationContext(),
					R.anim.push_right_in);
			flipper.setOutAnimation(getApplicationContext(),
					R.anim.push_left_out);
			flipper.showNext();
			// Leaving image2 means the last page is now shown, so the third dot lights and the
			// enter image appears.
			if(currentViewId==R.id.image2){
				point3.setBackgroundResource(R.drawable.point_two);
				point1.setBackgroundResource(R.drawable.point_one);
				point2.setBackgroundResource(R.drawable.point_one);
				imageInto.setVisibility(View.VISIBLE);
				Log.e("image3","visible");
			}
			// A left fling on the last page closes the guide, after the flip above has already
			// run.
			if(currentViewId==R.id.image3){
				finish();
			}
		} else if (e1.getX() < e2.getX()) {
			
			// A right fling on the first page is ignored. Otherwise the previous page's dot lights
			// and the enter image is hidden.
			if(currentViewId!=R.id.image1){
				if(currentViewId==R.id.image3){
					point2.setBackgroundResource(R.drawable.point_two);
					point1.setBackgroundResource(R.drawable.point_one);
					point3.setBackgroundResource(R.drawable.point_one);
				}else if(currentViewId==R.id.image2){
					point1.setBackgroundResource(R.drawable.point_two);
					point2.setBackgroundResource(R.drawable.point_one);
					point3.setBackgroundResource(R.drawable.point_one);
				}
				imageInto.setVisibility(View.GONE);
				flipper.setInAnimation(getApplicationContext(), R.anim.push_left_in);
				flipper.setOutAnimation(getApplicationContext(), R.anim.push_right_out);
				flipper.showPrevious();
			}
		}
		return false;
	}

	public void onLongPress(MotionEvent e) {
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
}
