/*
 * Answer of locationLookup with country, state and city; serializing it needs Country and State to
 * be Serializable as well.
 */
package com.syvetor.swindr.model;

import java.io.Serializable;

public class LocationInfo implements Serializable {
    public Country country;
    public State state;
    public City city;
}
