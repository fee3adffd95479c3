/*
 * Keeps one process-wide instance and the data that several screens share. onCreate stores the
 * instance and calls ApiClient.init before any screen runs. Screens then reach the instance
 * through getInstance to read or replace the comment list and the member list.
 */
package com.syvetor.swindr;

import android.app.Application;
import android.content.Context;

import com.syvetor.swindr.model.CommentInfoList;
import com.syvetor.swindr.model.MemberInfo;
import com.syvetor.swindr.net.ApiClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the signed-in user's comments and members between screens.
 */
public class SwindrApplication extends Application {

    /**
     * Set in onCreate, so the static getters have no instance to return until the application has
     * been created.
     */
    private static SwindrApplication instance;

    /**
     * Starts null and can be set back to null; for example, ActivityDisableAccount clears it after
     * the account is disabled.
     */
    private CommentInfoList _commentInfo;
    private List<MemberInfo> _memberInfoList = new ArrayList<MemberInfo>();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ApiClient.init();
    }

    public static SwindrApplication getInstance() {
        return instance;
    }

    public static Context getGlobalContext() {
        return instance.getApplicationContext();
    }

    public CommentInfoList get_commentInfo() {
        return _commentInfo;
    }

    public void set_commentInfo(CommentInfoList commentInfo) {
        _commentInfo = commentInfo;
    }

    public List<MemberInfo> get_memberInfoList() {
        return _memberInfoList;
    }

    public void set_memberInfoList(List<MemberInfo> memberInfoList) {
        // A null argument is replaced by a new empty list, so get_memberInfoList never returns
        // null.
        _memberInfoList = memberInfoList == null ? new ArrayList<MemberInfo>() : memberInfoList;
    }
}
