/*
 * Shows one media attachment panel at a time inside this LinearLayout. createView hides the panel
 * shown before and notifies MmsPartObserver of an MMS change. For an image, video or audio type
 * code it then inflates the matching ViewStub on first use, makes the panel visible and wires its
 * remove button. The last panel is kept in mView for hideView, and its layout in mLayout for
 * getmLayout.
 */
package com.chinamobile.icontacts.im.message.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.LinearLayout;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.message.view.MmsViewInterface;
import com.chinamobile.icontacts.im.observer.MmsPartObserver;

public class AttachmentEditor extends LinearLayout{

	private static final String TAG = "AttachmentEditor";
	
	private final Context mContext;
    private MmsViewInterface mView;
    private LinearLayout mLayout;
    
	public AttachmentEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public void hideView(){
    	if (mView != null) {
			((View) mView).setVisibility(View.GONE);
		}
    }
    
    public LinearLayout getmLayout() {
		return mLayout;
	}

	/**
	 * Looks up the inflated view by its own id first, because an inflated ViewStub is removed from
	 * the hierarchy. A second lookup by stubId would then find nothing, so the panel could not be
	 * reached.
	 */
	private View getStubView(int stubId, int viewId) {
        View view = findViewById(viewId);
        if (view == null) {
            view = ((ViewStub) findViewById(stubId)).inflate();
        }
        return view;
    }
	
	/**
	 * Any other type code still hides the current panel and returns the previous mView, which is
	 * null until the first media panel is made.
	 */
	public MmsViewInterface createView(int type) {
		// Hiding first means a switch from image to video leaves only the video panel visible.
		hideView();
		MmsPartObserver.getInstance().notifyMmsChange();
        switch (type) {
            // image attachments
            case 5120:
            case 5121:
            	mView = createMediaView(R.id.image_attachment_view_stub,
            			R.id.image_attachment_view, R.id.view_image_button, R.id.remove_image_button);
            	return mView;

            // video attachments
            case 5122:
            case 5123:
            	mView = createMediaView(R.id.video_attachment_view_stub,
            			R.id.video_attachment_view, R.id.view_video_button, R.id.remove_video_button);
                return mView;

            // audio attachments
            case 5124:
            case 5125:
            	mView = createMediaView(R.id.audio_attachment_view_stub,
            			R.id.audio_attachment_view, R.id.play_audio_button,
            			R.id.remove_audio_button);
                return mView;

            default:
                return mView;
        }
    }
	
	/**
	 * The inflated layout is cast both to LinearLayout and to MmsViewInterface, so the layout
	 * behind each stub must be a LinearLayout subclass implementing that interface.
	 */
	private MmsViewInterface createMediaView(int stub_view_id,int real_view_id,int view_button_id,int remove_button_id) {
		final LinearLayout view = (LinearLayout) getStubView(stub_view_id,
				real_view_id);
		view.setVisibility(View.VISIBLE);
        // mLayout follows the most recently created panel, whatever its type.
        this.mLayout = view;
        final Button button = (Button) view.findViewById(view_button_id);
        final Button removeButton = (Button) view.findViewById(remove_button_id);

        // Removing tells observers to clear the MMS part and hides this panel. mView still points
        // to it, so a later hideView only sets GONE again.
        removeButton.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
            	MmsPartObserver.getInstance().notifyClearMmsPart();
                view.setVisibility(View.GONE);
            }
        });
        return (MmsViewInterface) view;
	}
	
}
