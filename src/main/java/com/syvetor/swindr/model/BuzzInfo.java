/*
 * One buzz entry of a BuzzInfoList: its type and text, and, in FromUser, the sender's photo,
 * nickname, id, gender and status.
 */
package com.syvetor.swindr.model;

public class BuzzInfo {
    public String type;
    public String text;
    public FromUser from;

    public static class FromUser {
        public String photo_url;
        public String nickname;
        public int user_id;
        public int gender;
        public int status;
    }
}
