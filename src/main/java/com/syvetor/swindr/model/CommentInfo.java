/*
 * One comment as postComment sends it: ids, the homepage_id it belongs to, its text, a creation
 * time and the writer as UserInfo.
 */
package com.syvetor.swindr.model;

public class CommentInfo {
    public int id;
    public int homepage_id;
    public String comment;
    public long created_at;
    public UserInfo user;
}
