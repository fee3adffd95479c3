/*
 * Answer of getVIPLevel, holding its products in the vips list.
 */
package com.syvetor.swindr.model;

import java.util.List;

public class PurchaseInfoList  {

    public List<PurchaseInfo> vips;
}
