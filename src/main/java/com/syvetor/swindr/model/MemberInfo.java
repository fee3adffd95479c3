/*
 * Entry of UserInfo.members: the birth, height, weight, sexuality, drinking and smoking values the
 * members update endpoints send.
 */
package com.syvetor.swindr.model;

public class MemberInfo {
    public String birth;
    public int type;
    public int height;
    public int drinking;
    public int smoking;
    public int sexuality;
    public int weight;
    public int id;
    public int user_id;
}
