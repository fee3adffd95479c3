/*
 * Comment page from queryCommentList, also nested in UserInfo: a total and the CommentInfo items.
 */
package com.syvetor.swindr.model;

import java.util.List;

public class CommentInfoList {

    public int total;

    public List<CommentInfo> comments;
}
