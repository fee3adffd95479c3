/*
 * Serializable region record with its own id and name, linked to a country through country_id.
 */
package com.syvetor.swindr.model;

import java.io.Serializable;

public class State implements Serializable {
    public String id;
    public String country_id;
    public String name;
}
