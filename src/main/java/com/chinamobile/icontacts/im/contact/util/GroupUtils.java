package com.chinamobile.icontacts.im.contact.util;

import android.text.TextUtils;

import com.chinamobile.icontacts.im.data.IContactIMAccessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * GroupUtils provide with filter group names, exclude group names, group related
 * operation
 */
public class GroupUtils {
    /**
     * Determine whether the group name is still visible after filtering out
     * the excluded groups.
     */
    public static boolean isDisplayGroup(String s) {
        // Hidden groups map to an empty name, so emptiness alone decides visibility.
        s = filterName(s);
        return (!TextUtils.isEmpty(s));
    }

    /**
     * Filter out part of group containing English before using Chinese instead
     */
    public static String filterName(String s) {
        if (TextUtils.isEmpty(s)) {
            // Null becomes empty, so callers never get null back.
            s = "";
        } else if (s.equalsIgnoreCase("Friends")) {
            editGroup(s, "\u670b\u53cb");
            s = "\u670b\u53cb";
        } else if (s.equalsIgnoreCase("Family")) {
            editGroup(s, "\u5bb6\u5ead");
            s = "\u5bb6\u5ead";
        } else if (s.equalsIgnoreCase("Contacts")) {
            editGroup(s, "\u8054\u7cfb\u4eba");
            s = "\u8054\u7cfb\u4eba";
        } else if (s.equalsIgnoreCase("Coworkers")) {
            editGroup(s, "\u540c\u4e8b");
            s = "\u540c\u4e8b";
        } else if (s.equalsIgnoreCase("Starred in Android")) {
            // 不显示
            s = "";
        } else if (s.toLowerCase().contains("system")) {
            // 不显示
            s = "";
        } else if (s.toLowerCase().contains("favorite")) {
            // 不显示
            s = "";
        } else if (s.contains("\u9ed1\u540d\u5355")) {
            // 不显示
            s = "";
        } else if (s.toUpperCase().contains("FREQUENT")) {
            // 不显示
            s = "";
        } else if (s.toUpperCase().contains("VIP")) {
            // 不显示
            s = "";
        } else if (s.length() == 0) {
            // 不显示
            s = "";
        }
        return s;
    }

    /** Edit group information while render as Chinese */
    private static void editGroup(String groupName, String newName) {
        long groupId = IContactIMAccessor.getInstance().isExistGroup(groupName);
        // -1 means no group with that name exists, so nothing is renamed.
        if (groupId != -1) {
            // The id is cut to int, matching the accessor's int-based rename.
            IContactIMAccessor.getInstance().editGroupName((int)groupId, newName);
        }
    }

    /**
     * Returns the raw contact ids from getRawContactIds that are not
     * contained in the given list.
     */
    public static List<Integer> filterContactIds(List<Integer> allRawIds) {
        List<Integer> lastList = new ArrayList<Integer>();
        // A map gives constant-time membership, instead of a list scan per id.
        Map<Integer, Integer> childrenMap = new HashMap<Integer, Integer>();
        for (Integer id : allRawIds) {
            childrenMap.put(id, id);
        }

        List<Integer> ids = IContactIMAccessor.getInstance().getRawContactIds();
        // Keeps storage order, e.g. stored [1, 2, 3] with given [2] yields [1, 3].
        for (int i = 0; i < ids.size(); i++) {
            int id = ids.get(i);
            if (!childrenMap.containsKey(id)) {
                lastList.add(id);
            }
        }

        return lastList;
    }
}
