/*
 * Builds and shows one quick-send prompt whose content comes from the constructor's type.
 * initDialog inflates a shared layout and sets it on an AlertDialog.Builder. Each show(int) call
 * then fills the text, adds buttons to that builder, and creates a new Dialog stored in
 * freeSmsdlg, which the handlers dismiss. The confirm handlers drive the compose screen: they
 * queue the recipients, then split them between sendFreeSms, which takes one comma-joined string,
 * and sendIllgalMessage, which takes a list, and some then finish the activity. IllegalUserAdapter
 * lists the rejected entries with check boxes and keeps the checked ones for the ILLEGAL_USER
 * confirm handler.
 */
package com.chinamobile.icontacts.im.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.config.GlobalConfig;
import com.chinamobile.icontacts.im.message.ComposeMessageActivity;
import com.chinamobile.icontacts.im.message.util.SSOUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One dialog per instance for quick-send prompts. The type passed to the constructor picks the
 * content and buttons, and show(int) ignores its argument. The context must be an Activity; all
 * types but REGIST, which a conversation's featured-SMS button shows too, act on a
 * ComposeMessageActivity, the class their button handlers cast it to.
 */
public class FreeSmsDialog extends BaseDialog{
	
	//快捷发送的说明
	public static final int  EXPLAIN_FREESMS_TYPE = 0x1200;
	//非法号码的提示
	public static final int  ILLEGAL_USER = 0x1201;
	//邀请用户使用快捷发送
	public static final int  REGIST = 0x1202;
	//转发超过当日ts上限，提示
	public static final int  OUT_DAY_LIMIT_SIZE = 0x1204;
	//超过月额度
	public static final int  OUT_MONTH_LIMIT_SIZE = 0x1206;

	private Context mContext;
	/**
	 * Fixed at construction and picks the case in show(int); a value matching no case makes
	 * show(int) do nothing.
	 */
	private int msgType;
	/**
	 * Replaced by each show(int) call, so the button handlers always dismiss the dialog created
	 * most recently.
	 */
	private Dialog freeSmsdlg;
	/**
	 * Created once in initDialog and reused by every show(int) call, which adds buttons to it and
	 * then calls create().
	 */
	private AlertDialog.Builder builder;
	private View view;
	private ListView listview;
	/**
	 * Entries hold a name and a number joined by SEPARATOR. The list must be set before show(int)
	 * for ILLEGAL_USER, because the adapter constructor reads its size.
	 */
	private List<String> illegal_list;
	private TextView contentView;
	private TextView contentView1;
	private TextView contentView2;
	private CheckBox showdialog;
	private SharedPreferences sharedPreferences;
	private IllegalUserAdapter iua;
	private SSOUtils sso;
	
	/**
	 * NAME and NUMBER index the two parts an entry yields when split on SEPARATOR.
	 */
	private final int NAME = 0;
	private final int NUMBER = 1;
	/**
	 * String.split treats this as a regular expression; the character has no special meaning
	 * there, so it matches itself literally.
	 */
	private final String SEPARATOR = "✈";
	
	/**
	 * initVars must run before any handler reads sharedPreferences. initDialog casts the context
	 * to Activity to get a layout inflater, so a plain Context fails here.
	 */
	public FreeSmsDialog(Context context,int type)
	{
		mContext = context;
		msgType = type;
		sso = SSOUtils.getInstance(mContext);
		initVars();
		initDialog();
		
	}
	
	public void hide() {
		
	}

	@Override
	public void initVars() {
		sharedPreferences = mContext.getSharedPreferences(GlobalConfig.SETTING_NAME,Context.MODE_PRIVATE); 
		
	}

	@Override
	public void show() {
		
	}
	
	private void saveData(boolean yesOrno)
	{
		// commit() writes the flag synchronously; only false is ever passed in, when the "don't
		// show again" box is checked.
		sharedPreferences.edit().putBoolean("freesms_dialog__show", yesOrno).commit();
	
	}
	
	public void show(String msg) {
		
	}
	
	public void setIllegal_list(List<String> illegal_list) {
		this.illegal_list = illegal_list;
	}

	public void show(int msg)
	{
		// Each case fills the shared content views, sets the buttons, then creates and shows a new
		// dialog.
		switch(msgType)
		{
			case  EXPLAIN_FREESMS_TYPE:
				{
					final String cxmailUrl = "<a href=\"http://mail.10086.cn/\"><u>139邮箱 </u></a>";
					final String txt = "用户，使用时请确认。";
					// Linkify runs before the HTML text is set, so the clickable link comes from
					// the anchor parsed by Html.fromHtml. LinkMovementMethod is what makes taps on
					// that link open it.
					Linkify.addLinks(contentView2, Linkify.WEB_URLS);
					final String three = "快速发送仅面向注册用户及" + cxmailUrl + txt;
					contentView2.setMovementMethod(LinkMovementMethod.getInstance());
					contentView.setText(R.string.freesmsdialog_content1);
					contentView1.setVisibility(View.VISIBLE);
					contentView1.setText(R.string.freesmsdialog_content2);
				    contentView2.setVisibility(View.VISIBLE);
				    contentView2.setText(Html.fromHtml(three));
				    contentView.setFocusableInTouchMode(true);
					contentView.setClickable(true);
					// The check box is looked up only in this case; the handler reads its state
					// when the button is pressed.
					showdialog = (CheckBox)view.findViewById(R.id.freedlg_checkbox);
					showdialog.setVisibility(View.VISIBLE);
					if(Build.VERSION.SDK_INT>13){
						showdialog.setTextColor(Color.BLACK);
					}
					builder.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// A checked box stores false under "freesms_dialog__show". An
							// unchecked box leaves the stored value as it was, and showFreeDialog
							// runs in both cases.
							if(showdialog.isChecked())
							 {	//选中则不再显示
								 saveData(false);
							 }
							freeSmsdlg.dismiss();
							((ComposeMessageActivity)mContext).showFreeDialog();
						}
					});
					 freeSmsdlg = builder.create();
					 freeSmsdlg.show();
				}
				break;
			
			case ILLEGAL_USER:
				{
					contentView.setText(R.string.illegal_user);	
					listview = (ListView)view.findViewById(R.id.illegal_user_list);
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							freeSmsdlg.dismiss();
						}
					});
					
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							freeSmsdlg.dismiss();
							((ComposeMessageActivity)mContext).addNumbersToQueue();
							
							Log.e("ILLEGAL_USER Dialog remove no139User list ","size:"+iua.getChoosed_numbers()+"   content:"+iua.getChoosed_numbers().toString());
							// choosed_numbers starts with every entry, so it holds all the rows
							// the user did not uncheck. Each kept entry's number part is trimmed,
							// so " 555 " becomes "555".
							int size = iua.getChoosed_numbers().size();
							List<String> list = new ArrayList<String>();
							for(int i = 0 ;i < size;i++)
							{
								// Each entry must contain SEPARATOR; without it split yields one
								// element and reading index NUMBER throws.
								String[] s = iua.getChoosed_numbers().get(i).split(SEPARATOR);
								list.add(s[NUMBER].trim());
							}
							
							Log.e("The user choose numbers list is ","----------------------"+list.toString());
							// Only a non-empty list is handed to sendIllgalMessage.
							// removeNO139Contacts then runs either way, and whatever numbers
							// remain are joined for quick send.
							if(list.size()>0)
							{
								((ComposeMessageActivity)mContext).sendIllgalMessage(list);
							}
							((ComposeMessageActivity)mContext).removeNO139Contacts();
							
							String[]numbers = ((ComposeMessageActivity)mContext).getNumbersList();
							StringBuffer sb = new StringBuffer();
							for(int i = 0 ; i < numbers.length ; i++)
							{
								sb.append(numbers[i]+",");
							}
							String s = sb.toString();
							// Every number gets a trailing comma, which is cut off here: {"a","b"}
							// builds "a,b," and ends as "a,b". With no numbers s stays "" and the
							// cut is skipped.
							if(s.length()>1)
							{
								s = s.substring(0, s.length()-1);
							}
							((ComposeMessageActivity)mContext).sendFreeSms(s);
							
						}
					});
					// Created after the buttons are set but before create(); every entry starts
					// out checked.
					iua = new IllegalUserAdapter(illegal_list,mContext);
					listview.setVisibility(View.VISIBLE);
					listview.setAdapter(iua);
					freeSmsdlg = builder.create();
					freeSmsdlg.show();
				}
				break;
				
			case REGIST:
				{
					contentView.setText(R.string.regist_139);
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							freeSmsdlg.dismiss();
						}
					});
					
					builder.setPositiveButton("一键注册", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The number to register comes from "username1" in the settings file,
							// or "" if absent. Only this case checks the context type before
							// calling showFreeDialog, and a failed registration just shows a
							// toast.
							String nunmber = sharedPreferences.getString("username1", "");
							freeSmsdlg.dismiss();
							if(sso.regist(nunmber)){
								Toast.makeText(mContext, "已注册成功", Toast.LENGTH_SHORT).show();
								if (mContext instanceof ComposeMessageActivity) {
									((ComposeMessageActivity)mContext).showFreeDialog();
								}
								
							}else{
								Toast.makeText(mContext, "注册失败", Toast.LENGTH_SHORT).show();
							}
						}
					});
					 freeSmsdlg = builder.create();
					 freeSmsdlg.show();
				}
				break;
				
			case OUT_DAY_LIMIT_SIZE:
				{
					
					String content = mContext.getString(R.string.full_sms_today);
					int count = 0;
					// Numbers beyond the daily quick-send allowance of 2, shown as a positive
					// value. With 5 recipients this gives 3. With fewer than 2 none is over,
					// so 1 recipient gives 0.
					count = ((ComposeMessageActivity)mContext).getNumbersList().length-2;
					if (count < 0) count = 0;					
					// count is passed as a String, so the resource's placeholder must accept a
					// string argument such as %s.
					content = String.format(content, count + "");
					contentView.setText(content);
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							freeSmsdlg.dismiss();
						}
					});
					
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							((ComposeMessageActivity)mContext).addNumbersToQueue();
							String [] numbers = ((ComposeMessageActivity) mContext)
									.getNumbersList();
							// The first 2 numbers go by quick send and the rest by ordinary SMS.
							// With fewer than 2 recipients all of them go by quick send.
							int daylimit = 2;
							List<String> list = new ArrayList<String>();
							StringBuffer sb = new StringBuffer();
							int i = 0;
							// Both bounds are needed: daylimit caps quick send at 2, and
							// numbers.length stops early when there are fewer. With 5 numbers,
							// "n0,n1" is sent here.
							for (i = 0; i < daylimit && i < numbers.length; i++)
							{
								sb.append(numbers[i] + ",");
							}
							String s = sb.toString();
							if (s.length() > 1)
							{
								s = s.substring(0, s.length() - 1);
							}
							Log.e("OUT_DAY_LIMIT_SIZE-------", "send freesms to the numbers :   "+ s);
							((ComposeMessageActivity) mContext).sendFreeSms(s);
							
							// With 5 numbers, indexes 2 to 4 go into the list. With 2 or fewer the
							// loop does not run, and sendIllgalMessage still receives an empty
							// list.
							for (i = daylimit; i < numbers.length; i++) 
							{
								list.add(numbers[i]);
							}
							Log.e("OUT_DAY_LIMIT_SIZE****************",
									"send default sms to the numbers :   "+ list.toString());
							
							((ComposeMessageActivity) mContext).sendIllgalMessage(list);
							// The dialog is dismissed and then the compose activity is finished,
							// so the screen closes once both sends are handed off.
							freeSmsdlg.dismiss();
							((ComposeMessageActivity) mContext).finish();

						}
					});
					freeSmsdlg = builder.create();
					freeSmsdlg.show();
				}
				break;
				
			case OUT_MONTH_LIMIT_SIZE:
				{
					String content = mContext.getString(R.string.freesms_out_month_limit);
					
					int count = 0;
					count = ((ComposeMessageActivity)mContext).getNumbersList().length;
					// Same count as the daily case but with a monthly allowance of 4. With 6
					// recipients this gives 2, and with 3 it gives 0.
					count -= 4;					if(count < 0)count = 0;
					content = String.format(content, count+"");
					contentView.setText(content);
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							freeSmsdlg.dismiss();
						}
					});
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							((ComposeMessageActivity)mContext).addNumbersToQueue();
							String[]numbers = ((ComposeMessageActivity)mContext).getNumbersList();
							int monthlimit = 4;
							// With fewer than 4 numbers only addNumbersToQueue has run, and
							// neither send method is called.
							if(numbers.length>=monthlimit){
								List<String> list = new ArrayList<String>();
								StringBuffer sb = new StringBuffer();
								int i = 0;
								// The guard above ensures at least 4 numbers, so monthlimit alone
								// bounds this loop. With 6 numbers, n0 to n3 go by quick send and
								// n4 and n5 go into the list. With exactly 4, the list is empty.
								for(i = 0 ; i < monthlimit ; i++){
									sb.append(numbers[i]+",");
								}
								String s = sb.toString();
								if(s.length()>1)
								{
									s = s.substring(0, s.length()-1);
								}
								Log.e("OUT_MONTH_LIMIT_SIZE-------", "send freesms to the numbers :   "+s);
								((ComposeMessageActivity)mContext).sendFreeSms(s);
								for(i = monthlimit ; i < numbers.length;i++){
									list.add(numbers[i]);
								}
								Log.e("OUT_MONTH_LIMIT_SIZE****************", "send default sms to the numbers :   "+ list.toString());
								
								((ComposeMessageActivity)mContext).sendIllgalMessage(list);
								((ComposeMessageActivity)mContext).finish();
								freeSmsdlg.dismiss();
							}
							
						}
					});
					freeSmsdlg = builder.create();
					freeSmsdlg.show();
				}
				break;
		}
	}

	@Override
	public void initDialog() {
		 // The title and inflated layout are set once; every show(int) call reuses this view and
		 // only changes its text, visibility and buttons.
		 builder = new AlertDialog.Builder(mContext);
		 builder.setTitle("提示");
		 view = ((Activity) mContext).getLayoutInflater().inflate(
				R.layout.freesmsdlg, null);
		contentView = (TextView)view.findViewById(R.id.freesms_content_explain);
		contentView1 = (TextView)view.findViewById(R.id.freesms_content_explain1);
		contentView2=  (TextView)view.findViewById(R.id.freesms_content_explain2);

		
		// API level 14 and later get black text on all three content views.
		if(Build.VERSION.SDK_INT>13){
			contentView.setTextColor(Color.BLACK);
			contentView1.setTextColor(Color.BLACK);
			contentView2.setTextColor(Color.BLACK);
		}
		builder.setView(view);
		 
		 
	}
	
	
	/**
	 * Keeps user_list by reference and a separate choosed_numbers list that starts as a copy of
	 * every entry, so rows begin checked.
	 */
	private class IllegalUserAdapter extends BaseAdapter{

		private List<String> user_list;
		private List<String> choosed_numbers;
		private Context context;
		/**
		 * These row views are overwritten on each getView call; the listener uses the captured
		 * position, not these fields.
		 */
		private TextView nameview;
		private TextView numberview;
		private CheckBox checkbox;
		
		public IllegalUserAdapter(List<String> user_list,Context context){
			this.user_list = user_list;
			this.context = context;
			choosed_numbers = new ArrayList<String>();
			int size = user_list.size();
			for(int i = 0 ; i < size ; i++){
				choosed_numbers.add(user_list.get(i));
			}
		}
		
		@Override
		public int getCount() {
			return user_list.size();
		}

		@Override
		public String getItem(int position) {
			return user_list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on each call, and its check state is then set from
			// choosed_numbers.
			View view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.free_sms_illegal_item, parent, false);
			nameview = (TextView)view.findViewById(R.id.illegal_name);
			numberview = (TextView)view.findViewById(R.id.illegal_number);
			checkbox = (CheckBox)view.findViewById(R.id.illegal_checkbox);
			if(Build.VERSION.SDK_INT > 13)
			{
				nameview.setTextColor(Color.BLACK);
				numberview.setTextColor(Color.BLACK);
				checkbox.setTextColor(Color.BLACK);		
			}
			// The check state is restored from choosed_numbers before the listener is attached,
			// so a rebuilt row shows the stored choice for its entry.
			checkbox.setChecked(choosed_numbers.contains(user_list.get(position)));
			checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					String str = user_list.get(position);
					if(!isChecked)
					{
						// remove drops one equal entry; the contains guard below stops a
						// re-checked entry from being added twice.
						choosed_numbers.remove(str);
					}
					else{
						if(!choosed_numbers.contains(str))
							choosed_numbers.add(str);
					}
				}
			});
			
			// Like the confirm handler, this needs SEPARATOR in every entry, or reading s[NUMBER]
			// throws.
			String[] s = user_list.get(position).split(SEPARATOR);
			nameview.setText(s[NAME].trim());
			numberview.setText(s[NUMBER].trim());
			return view;
		}
		
		/**
		 * Returns the adapter's own list, so the confirm handler sees the choices made up to the
		 * moment it is pressed.
		 */
		public List<String> getChoosed_numbers()
		{
			return choosed_numbers;
		}
		
	}

}
