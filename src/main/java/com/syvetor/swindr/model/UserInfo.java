/*
 * Profile of a user as login, getUserInfo, getUserInfoById and createUser return it, and as each
 * item of UserInfoList. Flags such as is_vip and is_liked are ints and the VIP times are longs.
 * Nested parts carry the place, push switches, comments, member entries, photos, the Plus texts
 * and the Lookfor preferences that updateUserLookfor sends. AccessEntity holds a token, a secret
 * and an integer expires.
 */
package com.syvetor.swindr.model;

import java.util.List;

public class UserInfo {

    public String nickname;
    public String photo_url;
    public int user_id;
    public String email;
    public int is_vip;
    public long vip_start_time;
    public long vip_expire_time;
    public int gender;
    public int status;
    public int is_viewed;
    public int is_liked;
    public int is_blocked;
    public int is_other_side_sent;
    public int is_bookmarked;


    public Country country;
    public State state;
    public City city;

    public PushInfo push_switch;
    public CommentInfoList comments;


    public List<MemberInfo> members;
    public List<PhotoInfo> photos;
    public Plus plus;
    public Lookfor lookfor;

    public AccessEntity access;

    public static class AccessEntity {
        public String token;
        public String secret;

        public int expires;
    }

    public static class Lookfor {
        public int user_id;
        public String dating_type;
        public int min_age;
        public int max_age;
        public int smoking;
        public int drinking;
    }

    public static class Plus {
        public int user_id;
        public String bio;
        public String tagline;
        public String date_idea;
    }

    public static class PushInfo {
        public int push_notification;
        public int email_notification;
    }

}
