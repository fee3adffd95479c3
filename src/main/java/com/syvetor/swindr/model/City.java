/*
 * A city as listCities returns it, with id, name and its state's id; being Serializable lets a
 * LocationInfo holding one be serialized.
 */
package com.syvetor.swindr.model;

import java.io.Serializable;

public class City implements Serializable {
    public String id;
    public String name;
    public String state_id;
}
