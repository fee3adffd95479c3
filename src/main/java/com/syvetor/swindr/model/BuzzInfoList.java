/*
 * Paged answer of queryMoment: total, page size, page number and the BuzzInfo entries of that
 * page.
 */
package com.syvetor.swindr.model;

import java.util.List;

public class BuzzInfoList {
    public int total;
    public int per_page;
    public int page;

    public List<BuzzInfo> buzz;
}
