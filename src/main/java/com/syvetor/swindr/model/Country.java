/*
 * Serializable country record whose id, name and iso SaveUserInfo copies into the preferences.
 */
package com.syvetor.swindr.model;

import java.io.Serializable;

public class Country implements Serializable {
    public String id;
    public String name;
    public String iso;
}
