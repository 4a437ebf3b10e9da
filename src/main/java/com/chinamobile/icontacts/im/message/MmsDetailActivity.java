/*
 * Shows one stored multimedia message as a vertical stack of views. onCreate reads the row id,
 * message type and subject from the intent packed by createIntent, then loadPdu builds a
 * SlideshowModel from the Mms provider row and walks it slide by slide, appending image, text,
 * audio and video views to the pdu_layout container. Audio and video are written out through
 * MmsFileUtil, and the returned Uri is kept as the view's tag and handed to an ACTION_VIEW intent
 * on click. onDestroy removes those written files. The overloads that take a PduPart build the
 * same kinds of views from raw parts instead of slide models.
 */
package com.chinamobile.icontacts.im.message;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Video.Thumbnails;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.chinamobile.icontacts.im.R;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.MultimediaMessagePdu;
import com.google.android.mms.pdu.NotificationInd;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.PduPersister;
import com.chinamobile.icontacts.im.message.model.AudioModel;
import com.chinamobile.icontacts.im.message.model.ImageModel;
import com.chinamobile.icontacts.im.message.model.MmsMessage;
import com.chinamobile.icontacts.im.message.model.SlideModel;
import com.chinamobile.icontacts.im.message.model.SlideshowModel;
import com.chinamobile.icontacts.im.message.model.TextModel;
import com.chinamobile.icontacts.im.message.model.VideoModel;
import android.provider.Telephony;
import com.chinamobile.icontacts.im.message.util.MessageUtils;
import com.chinamobile.icontacts.im.util.ApplicationUtils;
import com.chinamobile.icontacts.im.util.LogCat;
import com.chinamobile.icontacts.im.util.MmsFileUtil;

import java.util.List;

public class MmsDetailActivity extends Activity {
	private final String TAG = MmsDetailActivity.class.getSimpleName();
	private final boolean DEBUG = false;
	private Context mContext;
	/**
	 * Row id taken from the "_id" extra, defaulting to 0; loadPdu appends it to
	 * Telephony.Mms.CONTENT_URI.
	 */
	private int mMmsId;
	/**
	 * Message type from the "m_type" extra; loadPdu compares it with
	 * PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND to decide whether the notification header is also
	 * loaded.
	 */
	private int mType;
	private String mTitle;
	/**
	 * Container that every create*Info method appends to, so views appear in the order those
	 * methods are called.
	 */
	private LinearLayout mMmsLayout;
	/**
	 * Used here only in loadPdu, to load the notification PDU.
	 */
	private PduPersister pduPersister;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mms_detail_activity);
		initVar(this);
		initView();
		addlistener();
		initData();
	}

	
	/**
	 * An MmsException is logged and swallowed, so views added before the failure stay on screen
	 * and the activity keeps running.
	 */
	private void initData() {
		try {
			loadPdu(mMmsId);
		} catch (MmsException e) {
			e.printStackTrace();
			LogCat.getInstance().log(e);
		}
	}

	private void addlistener() {

	}

	private void initView() {
		mMmsLayout = (LinearLayout)findViewById(R.id.pdu_layout);

	}

	/**
	 * Missing extras fall back to defaults: 0 for "_id" and "m_type", and null for the "sub"
	 * title.
	 */
	private void initVar(Context context) {
		mContext = context;
		pduPersister = PduPersister.getPduPersister(context);
		mMmsId = getIntent().getIntExtra("_id", 0);
		mType = getIntent().getIntExtra("m_type", 0);
		mTitle = getIntent().getStringExtra("sub");
	}

	/**
	 * The extra keys here must match the ones read back in initVar.
	 */
	public static Intent createIntent(Context context, int _id,
			int m_type, String sub) {
		Intent mIntent = new Intent(context, MmsDetailActivity.class);
		mIntent.putExtra("_id", _id);
		mIntent.putExtra("m_type", m_type);
		mIntent.putExtra("sub", sub);
		return mIntent;
	}

	private void createTitleInfo() {
		setTitle(mTitle);
	}

	/**
	 * A view is added only when the bitmap decodes; a null result adds nothing.
	 */
	private void createImageInfo(PduPart pduPart) {
		Bitmap bitmap = MmsMessage.getMmsImage(mContext, pduPart.getDataUri()); 
		if(bitmap != null){
			ImageView iamgeView = new ImageView(mContext);
			iamgeView.setScaleType(ImageView.ScaleType.CENTER);
			iamgeView.setImageBitmap(bitmap);
			mMmsLayout.addView(iamgeView);
		}
		// Logs the device manufacturer on each call, whether or not an image was added.
		Log.e(TAG, ApplicationUtils.getMobileManufacturer());

	}

	/**
	 * Decodes the part's raw bytes with the part's own charset. Only a null result is skipped, so
	 * an empty decoded string still adds a blank TextView, unlike the TextModel overload.
	 */
	private void createTextInfo(PduPart pduPart) {
		String text = MmsMessage.getMmsBody(pduPart.getData(), pduPart.getCharset());
		TextView info = new TextView(mContext);
		info.setTextColor(Color.DKGRAY);
		info.setTextSize(16.5f);
		info.setAutoLinkMask(Linkify.ALL);
		info.setPadding(5, 10, 5, 10);
		if(text !=null){
			info.setText(text.trim());
			mMmsLayout.addView(info);
		}
	}

	/**
	 * Builds a tappable audio icon from a raw part. The cursor lookup only logs the part's cl
	 * column; the filename is not shown.
	 */
	private void createAudioInfo(PduPart pduPart) {
		Log.e(TAG,"uri--------"+pduPart.getDataUri());
		ImageView imageView = new ImageView(mContext);
		LayoutParams params = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		imageView.setLayoutParams(params);
		imageView.setScaleType(ImageView.ScaleType.CENTER);

		// get the filename of the pduPart object
		String filename;

		Cursor cs = mContext.getContentResolver().query(
				pduPart.getDataUri(), null, null, null, null);
		if (cs.moveToFirst()) {
			filename = cs.getString(cs.getColumnIndex("cl"));
			Log.e(TAG, "the filename of the audio part is ------" + filename);
		}
		Bitmap bitmapTemp = BitmapFactory.decodeResource(
				mContext.getResources(), R.drawable.mms_audio_show);
		Drawable d = new BitmapDrawable(bitmapTemp);
		imageView.setBackgroundDrawable(d);
		imageView.setImageResource(R.drawable.mms_vedio_play);
		// The tag holds the Uri of the file written for this part; the click listener reads it
		// back.
		imageView.setTag(MmsFileUtil.createFileInSdcard(pduPart,this));
		imageView.setPadding(5, 0, 5, 10);
		mMmsLayout.addView(imageView);
		imageView.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// The Uri is read from the tag at click time, so the listener itself holds no part
				// state.
				Uri uri = (Uri) v.getTag();
				Intent intent = new Intent();  
				intent.setAction(android.content.Intent.ACTION_VIEW);   
				intent.setDataAndType(uri, "audio/*");
				mContext.startActivity(intent);
			}

		});
	}

	/**
	 * Builds a tappable video preview from a raw part, using the written file for both the
	 * thumbnail and playback.
	 */
	private void createVideoInfo(PduPart pduPart) {
		ImageView imageView = new ImageView(mContext);
		// get the file's name
		String filename;
		Cursor mCusor= mContext.getContentResolver().query(
				pduPart.getDataUri(), null, null, null, null);
		if (mCusor.moveToFirst()) {
			filename = mCusor.getString(mCusor.getColumnIndex("cl"));
			Log.e(TAG, "the filename of the video part is ------" + filename);
		}
		Uri uri = MmsFileUtil.createFileInSdcard(pduPart, this);
		imageView.setTag(uri);
		imageView.setPadding(5, 0, 5, 10);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		imageView.setLayoutParams(params);
		imageView.setScaleType(ImageView.ScaleType.CENTER);
		mMmsLayout.addView(imageView);
		Bitmap bitmap;
		// Devices whose manufacturer string contains "MOTOROLA" get a fixed drawable; all others
		// get a MINI_KIND thumbnail made from the written file's path.
		if(ApplicationUtils.getMobileManufacturer().contains("MOTOROLA")){
			bitmap = BitmapFactory.decodeResource(mContext.getResources(),
					R.drawable.mms_video_show);
		}else{
			bitmap = ThumbnailUtils.createVideoThumbnail(uri.getPath(),
					Thumbnails.MINI_KIND);
		}
		Drawable bgd = new BitmapDrawable(bitmap);
		imageView.setBackgroundDrawable(bgd);
		imageView.setImageResource(R.drawable.mms_vedio_play);
		imageView.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Uri uri = (Uri) v.getTag();
				Intent intent = new Intent();  
				intent.setAction(android.content.Intent.ACTION_VIEW);   
				intent.setDataAndType(uri, "video/*");
				mContext.startActivity(intent);
			}

		});
	}

    private void loadPdu(int id) throws MmsException {
    	Uri uri = ContentUris.withAppendedId(
                Telephony.Mms.CONTENT_URI, id);
        SlideshowModel slideshow = SlideshowModel.createFromMessageUri(mContext, uri);
        PduBody mPduBody = slideshow.toPduBody();
        Log.e(TAG, "SlideshowModel size:"+slideshow.size());
        Log.e(TAG, "PduBody size:"+mPduBody.getPartsNum());
        createTitleInfo();
        // Within one slide, views are added image, text, audio, then video, so a slide's picture
        // sits above its caption; slides follow in index order.
        for(int i=0;i<slideshow.size();i++){
        	SlideModel slideModel = slideshow.get(i);
        	if(slideModel.hasImage()){
        		ImageModel imgModel = slideModel.getImage();
        		Log.e(TAG, "the model uri is "+imgModel.getUri());
        		createImageInfo(imgModel);
        	}
        	if(slideModel.hasText()){
        		TextModel textModel = slideModel.getText();
        		createTextInfo(textModel);
        	}
        	if(slideModel.hasAudio()){
        		AudioModel audioModel = slideModel.getAudio();
        		Log.e(TAG, "the model uri is "+audioModel.getUri());
        		createAudioInfo(audioModel);
        	}
        	if(slideModel.hasVideo()){
        		VideoModel videoModel = slideModel.getVideo();
        		Log.e(TAG, "the model uri is "+videoModel.getUri());
        		createVideoInfo(videoModel);
        	}
        }
        
        // For a notification the PDU is loaded again and cast to NotificationInd; its content
        // location and sender are only logged, and no views are added.
        if(mType == PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND){
        	NotificationInd mNotificationInd = (NotificationInd)pduPersister.load(uri); 
        	String contentLocation = new String(mNotificationInd.getContentLocation());
            String from = mNotificationInd.getFrom().getString();
            Log.e(TAG, "contentLocation:"+contentLocation);
            Log.e(TAG, "from:"+from);
        }
    }
	
    /**
     * The thumbnail view and filename label are added to the layout before the file is written,
     * and the thumbnail is attached afterwards. The filename stays "" when the part row has no
     * first row.
     */
    private void createVideoInfo(VideoModel video) {
    	String filename="";  
    	ImageView imageView = new ImageView(mContext);  
    	TextView filenameView = new TextView(mContext);
    	 Cursor cs = mContext.getContentResolver().query(video.getUri(), null, null, null, null);   
    	        if (cs.moveToFirst()) {  
    	            filename = cs.getString(cs.getColumnIndex("cl"));
    	        }
    	        cs.close();
    	   filenameView.setText(filename);
		   filenameView.setGravity(Gravity.CENTER);
    	   imageView.setPadding(5, 0, 5, 10);  
    	   LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);  
    	   imageView.setLayoutParams(params);  
    	   imageView.setScaleType(ImageView.ScaleType.CENTER);  
    	   mMmsLayout.addView(imageView);
    	   mMmsLayout.addView(filenameView);
    	   // The part is copied to a file first: the thumbnail and the player both work from it.
    	   Uri uri = MmsFileUtil.createFileInSdcardFromModel(video.getUri(), mContext);
    	   imageView.setTag(uri);
    	   // If no file Uri comes back, the bitmap is null and the background drawable has no
    	   // image; the play icon is still set.
    	   Bitmap bitmap = uri == null ? null : ThumbnailUtils.createVideoThumbnail(uri.getPath(),Thumbnails.MINI_KIND); 
    	   Drawable d = new BitmapDrawable(bitmap);   
    	   imageView.setBackgroundDrawable(d);   
    	   imageView.setImageResource(R.drawable.mms_vedio_play);
    	   imageView.setOnClickListener(new OnClickListener(){
   			@Override
   			public void onClick(View v) {
   				Uri uri = (Uri) v.getTag();
   				Intent intent = new Intent();  
   				intent.setAction(android.content.Intent.ACTION_VIEW);   
   				intent.setDataAndType(uri, "video/*");
   				mContext.startActivity(intent);
   			}
       });
    	}
    
    /**
     * Same layout as the video overload, but with a fixed large audio background under the play
     * icon, and the label filled from the part's cl column.
     */
    private void createAudioInfo(AudioModel audio) {  
    	 String filename =""; 
    	 Log.e(TAG,"uri--------"+audio.getUri());
    	 ImageView imageView = new ImageView(mContext);
    	 LayoutParams params = new LayoutParams(  
    	           LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);  
    	   imageView.setLayoutParams(params);  
    	   imageView.setScaleType(ImageView.ScaleType.CENTER);  	  
    	   TextView filenameView = new TextView(mContext);
    	   Cursor cs = mContext.getContentResolver().query(audio.getUri(), null, null, null, null); 
    	   if (cs.moveToFirst()) {  
     	        filename =  cs.getString(cs.getColumnIndex("cl"));    
           }
           cs.close();
           	filenameView.setText(filename);
           	filenameView.setGravity(Gravity.CENTER);
    	   Bitmap bitmapTemp = BitmapFactory.decodeResource(mContext.getResources(),  
    	           R.drawable.mms_audio_big);
	       Drawable d = new BitmapDrawable(bitmapTemp);
	       imageView.setBackgroundDrawable(d);
	       imageView.setImageResource(R.drawable.mms_vedio_play);
	       // The tag is whatever Uri the file copy returns; the click handler passes it to the
	       // audio player as-is.
	       imageView.setTag(MmsFileUtil.createFileInSdcardFromModel(audio.getUri(), mContext));
	       imageView.setPadding(5, 0, 5, 10); 
    	   mMmsLayout.addView(imageView);
    	   mMmsLayout.addView(filenameView);
    	   imageView.setOnClickListener(new OnClickListener(){

      	@Override
      	public void onClick(View v) {
      		Uri uri = (Uri) v.getTag();
      		Intent intent = new Intent();  
      		intent.setAction(android.content.Intent.ACTION_VIEW);   
      		intent.setDataAndType(uri, "audio/*");
      		mContext.startActivity(intent);
      	}

         });
    }
	
    /**
     * TextUtils.isEmpty skips both null and "", so blank slide text adds no view; otherwise the
     * trimmed text is centred with links made clickable.
     */
    private void createTextInfo(TextModel textModel) {
    	String text = textModel.getText();
    	if(!TextUtils.isEmpty(text)){
    		TextView info = new TextView(mContext);
    		info.setTextColor(Color.DKGRAY);
    		info.setTextSize(16.5f);
    		info.setAutoLinkMask(Linkify.ALL);
    		info.setPadding(5, 10, 5, 10);
    		info.setGravity(Gravity.CENTER);
    		info.setText(text.trim());
			mMmsLayout.addView(info);
    	}
	}

    /**
     * The image view is added only when the model yields a bitmap, and its tag holds the model's
     * Uri.
     */
    private void createImageInfo(ImageModel imageModel) {
		ImageView iamgeView = new ImageView(mContext);
		if(imageModel.getBitmap() != null){
			iamgeView.setImageBitmap(imageModel.getBitmap());
			iamgeView.setTag(imageModel.getUri());
			mMmsLayout.addView(iamgeView);
		}
	}
    
	/**
	 * Logs each part's content id in the order returned by MessageUtils.getSortedPartsFromBody,
	 * followed by the message type, the sender when present, and the part count.
	 */
	private void printDebugInfo2(MultimediaMessagePdu msg) {
		PduBody pduBody = msg.getBody();
		List<PduPart> parts = MessageUtils.getSortedPartsFromBody(pduBody);
		for (int i = 0; i < parts.size(); i++) {
			byte[] ContentId = parts.get(i).getContentId();
			String contentIdstr = null;
			if (ContentId != null)
				contentIdstr = new String(ContentId);
			Log.e(TAG, contentIdstr);
		}
		int type = msg.getMessageType();
		int count = pduBody.getPartsNum();
		Log.d(TAG, "type--->" + type);
		EncodedStringValue from = msg.getFrom();
		if (from != null)
			Log.d(TAG, "from--->" + from.getString());
		Log.d(TAG, "pduBody count--->" + count);
		Log.d(TAG, "********************************");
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
	protected void onDestroy() {
		super.onDestroy();
		// Deletes the files that MmsFileUtil wrote for audio and video playback when this screen
		// goes away.
		MmsFileUtil.deleteAllFile();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity, and the event is still passed on to the superclass.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Logs one part's headers. Each optional byte array is turned into a string only when it is
	 * non-null; the content type is converted without a null check.
	 */
	private void printDebugInfo1(PduPart pduPart) {
		String dataUri = pduPart.getDataUri().toString();
		byte[] ContentId = pduPart.getContentId();
		String contentIdstr = null;
		if (ContentId != null)
			contentIdstr = new String(ContentId);
		byte[] fileNameData = pduPart.getFilename();
		String fileName = null;
		if (fileNameData != null)
			fileName = new String(fileNameData);
		byte[] contentData = pduPart.getContentLocation();
		String mbody = null;
		if (contentData != null)
			mbody = new String(contentData);
		byte[] data = pduPart.getContentDisposition();
		if (data != null)
			Log.d(TAG, "ContentDisposition:" + new String(data));
		data = pduPart.getName();
		if (data != null)
			Log.d(TAG, "Name:" + new String(data));
		data = pduPart.getContentTransferEncoding();
		if (data != null)
			Log.d(TAG, "ContentTransferEncoding:" + new String(data));
		String dataType = new String(pduPart.getContentType());
		Log.d(TAG, "generateLocation:" + pduPart.generateLocation());
		Log.d(TAG, "dataUri--->" + dataUri);
		Log.d(TAG, "dataType--->" + dataType);
		Log.d(TAG, "contentId--->" + contentIdstr);
		Log.d(TAG, "fileName--->" + fileName);
		Log.d(TAG, "mbody--->" + mbody);
		Log.d(TAG, "********************************");
	}
}
