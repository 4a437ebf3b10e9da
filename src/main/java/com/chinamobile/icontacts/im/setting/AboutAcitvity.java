/*
 * Shows the About screen: a light theme chosen by platform level, no title bar, a fixed image, and
 * a text view whose whole text is one tappable link.
 */
package com.chinamobile.icontacts.im.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.chinamobile.icontacts.im.R;

public class AboutAcitvity extends Activity {

	TextView about_gotoWeb;
	ImageView about_img;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setTheme runs before super.onCreate and setContentView so the theme applies to the
		// inflated views. Holo exists only from API 14, so older devices get Theme_Light.
		if(Build.VERSION.SDK_INT<14){
			this.setTheme(android.R.style.Theme_Light); 
		}else{
			this.setTheme(android.R.style.Theme_Holo_Light); 
		}
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);
		about_gotoWeb = (TextView) findViewById(R.id.about_gotoWeb);
		about_img = (ImageView) findViewById(R.id.about_img);
		about_img.setBackgroundResource(R.drawable.about_us);
		
		String text = "访问移动通信录";
		SpannableString sp = new SpannableString(text);  
        // The span covers the full text, and the LinkMovementMethod set below is what makes the
        // span respond to taps.
        sp.setSpan(new URLSpan("http://portal.example/"), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);  
        about_gotoWeb.setText(sp);
        about_gotoWeb.setMovementMethod(LinkMovementMethod.getInstance());
	
	}
	
	

	public static Intent createIntent(Context context) {
		Intent intent = new Intent(context, AboutAcitvity.class);
		return intent;
	}

}
