package com.chinamobile.icontacts.im.contact.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.app.BaseView;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom bar with two layouts, a default menu and a selection action row; only one shows at a
 * time.
 */
public class BottomBarView extends BaseView implements View.OnClickListener {
    private final String TAG = BottomBarView.class.getSimpleName();

    public static final int DEFAULT_MENU_STATE = 0;

    public static final int SELECTION_MENU_STATE = 1;

    public static final int BUTTON_ADD_CONTACT = R.id.btn_menu_add;

    /**
     * The id of the delete btn
     */
    public static final int BUTTON_DELETE_CONTACTS = R.id.btn_action_delete;

    /**
     * The id of the send messages btn
     */
    public static final int BUTTON_SEND_MESSAGES = R.id.btn_action_send_messages;

    /**
     * The id of the move out btn
     */
    public static final int BUTTON_MOVE_OUT = R.id.btn_action_move_out;

    /**
     * The id of the copy to other btn
     */
    public static final int BUTTON_COPY_TO_OTHER = R.id.btn_action_copy_to_other;

    /**
     * The id of the selection btn in defalut menu layout
     */
    public static final int BUTTON_SELECTION = R.id.btn_menu_selection;

    /**
     * The id of the hidden groups btn in default menu layout
     */
    public static final int BUTTON_HIDDEN_MENU = R.id.btn_menu_hidden;

    /**
     * Bottom bar relative layout for showing the default menu components.
     */
    private RelativeLayout mMenuLayout;

    /**
     * Linear layout for showing the selection components in selection state.
     */
    private LinearLayout mMenuActionLayout;

    private ContactsBottomBarClickListener mClickListener;

    private ContactBottomBarStateListener mStateListener;

    /**
     * The add contact btn when normal state
     */
    private ImageButton mBtnAddContact;

    /**
     * The btn which display and hidden the groups that not in display when
     * normal state
     */
    private ImageButton mBtnHiddenGroups;

    /**
     * The selection btn when normal state
     */
    private ImageButton mBtnSelection;

    /**
     * The btn which can perform delete action when selectece state
     */
    private Button mBtnDeleteContacts;

    /**
     * The btn which can send message to the specify contact when selected state
     */
    private Button mBtnSendMessages;

    /**
     * The btn which can perform move out action when selected state
     */
    private Button mBtnMoveOutContacts;

    /**
     * The btn which can perform copy action when selected state
     */
    private Button mBtnCopyContactsToOther;

    private List<Button> mButtons;

    /**
     * Private, so instances are made through the create methods.
     */
    private BottomBarView(Context context) {
        super(context, R.layout.contact_bottom_bar);
    }

    public void setBottomBarClickListener(ContactsBottomBarClickListener clickListener) {
        this.mClickListener = clickListener;
    }

    public void setBottomBarStateListener(
            ContactBottomBarStateListener stateListener) {
        this.mStateListener = stateListener;
    }

    public static BottomBarView create(Context context) {
        return new BottomBarView(context);
    }

    public static BottomBarView create(Context context, ViewGroup parent) {
        BottomBarView footerView = new BottomBarView(context);
        // Attaches to the given parent; the one-argument form leaves attaching to the caller.
        parent.addView(footerView);
        return footerView;
    }

    @Override
    protected void initView() {
        super.initView();
        mMenuLayout = (RelativeLayout) findViewById(R.id.contact_bottom_bar_menu);
        mMenuActionLayout = (LinearLayout) findViewById(R.id.contact_bottom_bar_menu_selection);
        mBtnAddContact = (ImageButton) findViewById(R.id.btn_menu_add);
        mBtnHiddenGroups = (ImageButton) findViewById(R.id.btn_menu_hidden);
        // Starts with the highlighted background, which setClickButtonBackground later toggles.
        mBtnHiddenGroups.setBackgroundResource(R.drawable.bottom_menu_select_bg);
        mBtnSelection = (ImageButton) findViewById(R.id.btn_menu_selection);

        mBtnDeleteContacts = (Button) findViewById(R.id.btn_action_delete);
        mBtnSendMessages = (Button) findViewById(R.id.btn_action_send_messages);
        mBtnMoveOutContacts = (Button) findViewById(R.id.btn_action_move_out);
        mBtnCopyContactsToOther = (Button) findViewById(R.id.btn_action_copy_to_other);

        // 默认显示普通菜单
        setMenuLayoutState(DEFAULT_MENU_STATE);

        // Only the selection-state buttons, which are enabled and disabled together.
        mButtons = new ArrayList<Button>();
        mButtons.add(mBtnDeleteContacts);
        mButtons.add(mBtnSendMessages);
        mButtons.add(mBtnMoveOutContacts);
        mButtons.add(mBtnCopyContactsToOther);
    }

    @Override
    protected void addListener() {
        super.addListener();
        mBtnSelection.setOnClickListener(this);
        mBtnAddContact.setOnClickListener(this);
        mBtnHiddenGroups.setOnClickListener(this);
        mBtnDeleteContacts.setOnClickListener(this);
        mBtnSendMessages.setOnClickListener(this);
        mBtnMoveOutContacts.setOnClickListener(this);
        mBtnCopyContactsToOther.setOnClickListener(this);
    }


	/**
	 * 方法：通过判断传入的参数来设置menu的显示状态
	 * @param displayMenu
	 */
    public void setMenuLayoutState(int displayMenu) {
        // Other values change no visibility but are still passed to the state listener.
        switch (displayMenu) {
            case DEFAULT_MENU_STATE:
                mMenuLayout.setVisibility(View.VISIBLE);
                mMenuActionLayout.setVisibility(View.GONE);
                break;
            case SELECTION_MENU_STATE:
                mMenuLayout.setVisibility(View.GONE);
                mMenuActionLayout.setVisibility(View.VISIBLE);
                break;
        }
        if (mStateListener != null) {
            // The listener hears the requested state even when it was already shown.
            mStateListener.onBottomBarStateChange(displayMenu);
        }
    }

    public boolean isMenuDefaultLayoutVisible() {
        return mMenuLayout.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onClick(View v) {
        if (mClickListener != null) {
            // Every button reports only its view id, so the listener tells the buttons apart by
            // the BUTTON_ ids.
            mClickListener.onBarButtonClick(v.getId());
        }
    }

    public void setClickButtonBackground(int viewId) {
        switch (viewId) {
            case R.id.btn_menu_hidden:
                // The background itself works as the toggle state: present means on, so clearing
                // it turns it off.
                if (mBtnHiddenGroups.getBackground() != null) {
                    mBtnHiddenGroups.setBackgroundResource(0);
                } else {
                    mBtnHiddenGroups
                            .setBackgroundResource(R.drawable.bottom_menu_select_bg);
                }
                break;

            default:
                break;
        }
    }

    public Button getMenuSelectionButton(int viewId) {
        // Returns null for an id that is not one of the four action buttons.
        Button button = null;
        switch (viewId) {
            case R.id.btn_action_delete:
                button = mBtnDeleteContacts;
                break;
            case R.id.btn_action_send_messages:
                button = mBtnSendMessages;
                break;
            case R.id.btn_action_move_out:
                button = mBtnMoveOutContacts;
                break;
            case R.id.btn_action_copy_to_other:
                button = mBtnCopyContactsToOther;
                break;
            default:
                break;
        }
        return button;
    }

    public void setMenuSelectionButtonEnabled(boolean enabled) {
        if (enabled) {
            for (Button btn : mButtons) {
                // Colour is set along with the enabled flag so disabled buttons also look grey.
                btn.setTextColor(Color.WHITE);
                btn.setEnabled(enabled);
            }
        } else {
            for (Button btn : mButtons) {
                btn.setTextColor(Color.GRAY);
                btn.setEnabled(enabled);
            }
        }
    }

    public interface ContactsBottomBarClickListener {
        public void onBarButtonClick(int id);
    }

    public interface ContactBottomBarStateListener {
        public void onBottomBarStateChange(int state);
    }

}
