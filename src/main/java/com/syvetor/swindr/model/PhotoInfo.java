/*
 * One photo of UserInfo.photos: its id, type, url and an integer degree.
 */
package com.syvetor.swindr.model;

public class PhotoInfo {
    public int type;
    public String url;
    public int degree;
    public int id;
}
