/*
 * Renders one row of a group list: the Group's name, a skinned background, and a checkbox and
 * "more" icon whose visibility follows the owning GroupListView's select and manage modes. The
 * constructor passes the row layout to BaseItem, initView looks up the child views, and bind
 * stores the group and position and then redraws every part of the row. Checkbox changes are
 * written into the list view's shared selection-state map, keyed by group id, and passed on to its
 * item-selected listener.
 */
package com.chinamobile.icontacts.im.contact.view;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.app.BaseItem;
import com.chinamobile.icontacts.im.model.Group;
import com.chinamobile.icontacts.im.model.SkinPackageInfo;
import com.chinamobile.icontacts.im.util.SkinManager;

public class GroupListItem extends BaseItem<Group> {
    private final String TAG = "GroupListItem";
    private final boolean DEBUG = false;
    private int position;
    private TextView textGroupName;
    private Group mGroup;
    private LinearLayout mLayout;
    private GroupListView mGroupsView;
    private CheckBox groupCheck;
    private ImageView mImgMoreIcon;

    public GroupListItem(Context context, GroupListView view) {
        super(context, R.layout.group_list_item);
        this.mGroupsView = view;
    }

    @Override
    protected void initView() {
        super.initView();
        this.textGroupName = (TextView) findViewById(R.id.txt_group_name);
        this.mLayout = (LinearLayout) findViewById(R.id.group_list_item_layout);
        this.groupCheck = (CheckBox) findViewById(R.id.check_group_select);
        this.mImgMoreIcon = (ImageView)findViewById(R.id.group_more_detail);

        this.textGroupName.setTextColor(0xff444444);
    }

    @Override
    public void bind(Group group, int position) {
        mGroup = group;
        // The position is kept for the check listener, which reports it to the list view's
        // listener.
        this.position = position;
        displayData();
    }

    private void displayData() {
        displayGroupName();
        displayBackground();
        displayCheckBox();
        displayMoreIcon();
    }

    private void displayCheckBox() {
        // Detaching the old listener first stops setChecked from writing a recycled row's previous
        // state into the shared map under the new group's id.
        if (mGroupsView.isDisplaySelectState()) {
            groupCheck.setVisibility(View.VISIBLE);
            groupCheck.setOnCheckedChangeListener(null);
            // The listener is attached after setChecked, so restoring the stored state here does
            // not fire it for a recycled row.
            boolean isCheck = mGroupsView.getSelectionStates().get(mGroup.getId());
            groupCheck.setChecked(isCheck);
            groupCheck.setOnCheckedChangeListener(checkListener);
        } else {
            groupCheck.setVisibility(View.GONE);
        }
    }

    private void displayMoreIcon() {
        if (mGroupsView.isDisplayManageState()) {
            mImgMoreIcon.setVisibility(View.VISIBLE);
        } else {
            mImgMoreIcon.setVisibility(View.GONE);
        }
    }

    private void displayGroupName() {
        this.textGroupName.setText(mGroup.getName());
    }

    private void displayBackground() {
        SkinPackageInfo skinInfo = SkinManager.getInstance().getThemeSkinInfo();

        // The default drawable and text color are applied on every bind, so a recycled row that
        // was focused loses its highlight when select or manage mode is on.
        this.mLayout.setBackgroundDrawable(skinInfo.getSkinContext().getResources().getDrawable(R.drawable.a_group_list_item_state));
        this.textGroupName.setTextColor(0xff444444);
        // Focus highlighting applies only outside select and manage modes; in those modes the text
        // keeps the default color set above.
        if (!mGroupsView.isDisplayManageState() && !mGroupsView.isDisplaySelectState()) {
            if (mGroup.isFocuse()) {
                this.mLayout.setBackgroundDrawable(skinInfo.getSkinContext().getResources().getDrawable(R.drawable.a_group_list_item_bg_selected));
                this.textGroupName.setTextColor(0xffffffff);
            } else {
                this.mLayout.setBackgroundDrawable(skinInfo.getSkinContext().getResources().getDrawable(R.drawable.a_group_list_item_state));
                this.textGroupName.setTextColor(0xff444444);
            }
        }
    }

    public void clickCheckBox() {
        // Toggling through performClick goes through the same path as a tap, so the selection map
        // and listener are updated once select mode has attached checkListener.
        groupCheck.performClick();
    }

    private CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Unchecking removes the id instead of storing false, so the map holds entries only
            // for selected groups.
            if (isChecked) {
                mGroupsView.getSelectionStates()
                        .put(mGroup.getId(), isChecked);
            } else {
                mGroupsView.getSelectionStates().delete(mGroup.getId());
            }
            // The listener is optional; when set, it receives the bound position and the whole
            // selection map, not only this row's state.
            if (mGroupsView.getOnGroupItemSelectedListener() != null)
                mGroupsView.getOnGroupItemSelectedListener()
                        .onGroupItemSelected(position, mGroupsView.getSelectionStates());
        }
    };

    @Override
    public void unbind() {
    }

}
