/*
 * One entry of the vips list from getVIPLevel: id, amount and title, all strings.
 */
package com.syvetor.swindr.model;

public class PurchaseInfo {

    public String id;
    public String amount;
    public String title;
}
