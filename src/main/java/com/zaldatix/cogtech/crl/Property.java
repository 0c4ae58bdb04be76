/*
 * Stores one attribute string and one value string, both given to the constructor.
 */
package com.zaldatix.cogtech.crl;

/**
 * A single attribute/value pair.
 */
public class Property {
    String attribute;
    String value;
    public Property(String attribute, String value) {
        this.attribute = attribute;
        this.value = value;
    }
}
