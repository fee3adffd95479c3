/*
 * Paged user list for the like, bookmark, block and search endpoints: total, page size, page
 * number and UserInfo items.
 */
package com.syvetor.swindr.model;

import java.util.List;

public class UserInfoList {
    public int total;
    public int per_page;
    public int page;

    public List<UserInfo> users;
}
