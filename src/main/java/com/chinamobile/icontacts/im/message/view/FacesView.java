/*
 * Builds a grid of face images from a FaceConfig, laid out as rows of cols images, each tagged
 * with its face key. A click reads the key from the tag, looks up the Face and passes it to the
 * listener. The listener field is read at click time, so it can be set after construction, and
 * clicks are ignored while it is null.
 */
package com.chinamobile.icontacts.im.message.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.app.BaseView;
import com.chinamobile.icontacts.im.message.model.Face;
import com.chinamobile.icontacts.im.message.util.FaceConfig;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class FacesView extends BaseView{

	
	private int count;
	private int cols;
	private LinearLayout face_layout;
	private Context mContext;
	private FaceConfig config;
	private Set<String> faceKeys;
	private Map<String, Face> facesMap; 
	private OnFaceClickListener listener;
	
	public FacesView(Context mContext,FaceConfig config) {
		super(mContext, R.layout.face_layout);
		this.face_layout=(LinearLayout)findViewById(R.id.face_layout);
		this.mContext=mContext;
		this.config=config;
		faceKeys=config.getFacesMap().keySet();
		facesMap=config.getFacesMap();
		initFaces();
	}
	
	private void initFaces() {
		this.count=config.getFacesCount();
		this.cols=config.getCols();
		
		// Ceiling division. For example, count 10 with cols 4 gives 2 full rows plus 1 row for the
		// remaining 2, so 3 rows.
		int lines=(count%cols==0?count/cols:count/cols+1);
		int currentFaceIndex=0;
		Iterator<String> it=faceKeys.iterator();
		for(int i=0;i<lines;i++) {
			View itemview=View.inflate(mContext, R.layout.face_line_item, null);
			LinearLayout lineLayout=(LinearLayout)itemview;
			face_layout.addView(lineLayout);
			
			for(int j=0;j<cols;j++) {
				// The index counts from 1, so the break fires once count faces are placed and the
				// last row can be partly filled.
				currentFaceIndex++;
				if(currentFaceIndex>count) break;
				
				View view=View.inflate(mContext, R.layout.face_item, null);
				ImageView face_item=(ImageView)view.findViewById(R.id.face_item);
				lineLayout.addView(face_item);
				// Keys are taken in the key set's iteration order, so grid positions follow the
				// map's ordering, and the set needs at least count keys.
				String key=it.next();
				// The key in the tag lets each click handler find its Face without holding a
				// reference to it.
				face_item.setTag(key);
				face_item.setImageDrawable(facesMap.get(key).getDrawable());
				face_item.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String faceID=(String)v.getTag();
						if(listener!=null) {
							listener.onFaceClick(facesMap.get(faceID));
						}
					}
				});
			}
		}
	}
	
	public void setOnFaceClickListener(OnFaceClickListener listener) {
		this.listener=listener;
	}
	
	
	public static interface OnFaceClickListener {
		public void onFaceClick(Face face);
	}

}
