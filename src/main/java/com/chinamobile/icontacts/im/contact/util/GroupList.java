/*
 * Keeps the device's groups in memory and mirrors each change through the IContactIMAccessor
 * singleton. Membership changes update the in-memory group first, then pass the affected ids to
 * the accessor on the caller's thread. Deleting and renaming change memory at once and write on a
 * new thread, while creating waits for the accessor to return the new id. Those three methods wrap
 * their write in closing ContactsObserver and reopening it with 500L.
 */
package com.chinamobile.icontacts.im.contact.util;

import com.chinamobile.icontacts.im.data.IContactIMAccessor;
import com.chinamobile.icontacts.im.model.Group;
import com.chinamobile.icontacts.im.observer.ContactsObserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Wrapper for actions synchronized to the device's group list.
 */
public class GroupList extends ArrayList<Group> {
    private static final long serialVersionUID = 1L;

    private final String TAG = GroupList.class.getSimpleName();

    private final boolean DEBUG = false;

    private IContactIMAccessor mAccessor;

    public GroupList() {
        mAccessor = IContactIMAccessor.getInstance();
    }

    /**
     * 方法:添加联系人到群组中
     */
    public synchronized int addContactsIntoGroup(int groupId, List<Integer> Ids) {
        int rows = 0;
        // 为防止外部List对当前的产生影响，统一在这里将传递进来的List进行Clone
        List<Integer> contactIds = new ArrayList<Integer>();
        contactIds.addAll(Ids);
        // The group must already be in this list, because getById returns null for an unknown id.
        Group group = getById(groupId);
        List<Integer> contactIdList = group.getContactIdList();
        if (null == contactIdList) {
            contactIdList = new ArrayList<Integer>();
        }

        // Example: the group holds [1, 2] and Ids is [2, 3, 3]. The 2 is dropped, the first 3 is
        // added and the second 3 is dropped because it is now in the group. The group becomes [1,
        // 2, 3], rows is 1 and the accessor receives [3].
        for (Iterator<Integer> it = contactIds.iterator(); it.hasNext();) {
            Integer id = it.next();
            if (!isContains(id, contactIdList)) {
                contactIdList.add(id);
                rows++;
            } else {
                // Dropping repeats from the copy means only newly added ids reach the accessor.
                it.remove();
            }
        }

        group.setContactIdList(contactIdList);

        mAccessor.addContactsIntoGroup(groupId, contactIds);

        return rows;

    }

    /**
     * 判断List中是否含有相同的ID
     */
    private boolean isContains(Integer rawId, List<Integer> rawIdList) {
        boolean contain = false;
        // Compares int values, not references, and stops at the first match.
        for (Integer tempId : rawIdList) {
            if (tempId.intValue() == rawId.intValue()) {
                contain = true;
                break;
            }
        }
        return contain;
    }

    /** 方法：删除群组每一组联系人 */
    public synchronized int deleteGroupContacts(int groupId, List<Integer> Ids) {
        int rows = 0;
        // 为防止外部List对当前的产生影响，统一在这里将传递进来的List进行Clone
        List<Integer> contactIds = new ArrayList<Integer>(Ids);
        Integer id;

        Group group = getById(groupId);
        // Walks the group's own list, so rows counts every removed entry, repeats included; the
        // group needs a non-null contact list.
        for (Iterator<Integer> it = group.getContactIdList().iterator(); it.hasNext();) {
            id = it.next();
            if (isContains(id, contactIds)) {
                it.remove();
                rows++;
            }
        }

        // The accessor gets the whole copy, even ids that were not in the group. For example, [1,
        // 2, 3] with Ids [2, 5] leaves [1, 3], returns 1 and passes [2, 5].
        mAccessor.deleteContactsFromGroup(groupId, contactIds);
        return rows;
    }

    public void deleteGroup(final int id) {
        synchronized (this) {
            synchronized (this) {
                // The in-memory removal happens before the thread starts, so callers see the group
                // gone while the database delete is still pending.
                remove(getById(id));
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // 关闭ContactsObserver 的监听
                        ContactsObserver.getObserver().closeObserver();
                        // 删除群组
                        mAccessor.deleteGroup(id);
                        // 开启ContactsObserver 的监听
                        ContactsObserver.getObserver().openObserver(500L);
                    }
                }).start();
            }
        }
    }

    public int createNewGroup(String name) {
        synchronized (this) {
            synchronized (this) {
                Group group = new Group();
                group.setName(name);
                // 关闭ContactsObserver 的监听
                ContactsObserver.getObserver().closeObserver();
                // Runs on the calling thread under the lock, since the returned id is needed
                // before the group is added.
                int id = mAccessor.createNewGroup(name);
                // 开启ContactsObserver 的监听
                ContactsObserver.getObserver().openObserver(500L);
                group.setId(id);
                add(group);
                return id;
            }
        }
    }

    /**
     * Edits the given group's name. The in-memory group is renamed directly,
     * while the database update runs on a new thread so the UI(main) thread
     * can keep responding to the user's operation.
     */
    public void editGroup(final int id, final String newName) {
        synchronized (this) {
            synchronized (this) {

                Group group = getById(id);
                group.setName(newName);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // 关闭ContactsObserver 的监听
                        ContactsObserver.getObserver().closeObserver();
                        // 编辑群组的名称
                        mAccessor.editGroupName(id, newName);
                        // 开启ContactsObserver 的监听
                        ContactsObserver.getObserver().openObserver(500L);
                    }
                }).start();
            }
        }
    }

    /**
     * Returns the first group with a matching id, or null if none matches; it takes no lock
     * itself.
     */
    public Group getById(int groupId) {
        Group group = null;
        for (Iterator<Group> it = iterator(); it.hasNext();) {
            Group tempGroup = it.next();
            if (tempGroup.getId() == groupId) {
                group = tempGroup;
                break;
            }
        }
        return group;
    }
}
