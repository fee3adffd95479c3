/*
 * Saved search settings: the age range, showme and activity filters, and the chosen country, state
 * and city as ids and names, like the parameters of the v2/user/search calls.
 */
package com.syvetor.swindr.model;

public class SearchFilterInfo {

    public int filter_max_age;
    public String filter_showme;
    public int user_id;
    public int filter_activity;
    public String country_name;
    public String country_id;
    public String city_name;
    public int filter_min_age;
    public String city_id;
    public String country_iso;
    public String state_name;
    public String state_id;
}
