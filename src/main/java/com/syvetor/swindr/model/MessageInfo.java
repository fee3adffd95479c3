/*
 * One conversation row of queryMessageList: its conv_id, which deleteMessage and markRead take, an
 * unread count, the other user in FromUser and the latest message as MessageInfoSub.
 */
package com.syvetor.swindr.model;

public class MessageInfo {
    public int conv_id;
    public int unread_cnt;
    public FromUser with;

    public MessageInfoSub last_message;


    public static class FromUser {
        public String nickname;
        public String photo_url;
        public int user_id;
        public int is_other_side_sent;
        public int is_vip;
        public int status;
    }
}
