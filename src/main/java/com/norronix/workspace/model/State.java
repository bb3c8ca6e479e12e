/*
 * Holds a single address string with a plain getter and setter.
 */
package com.norronix.workspace.model;

public class State {

    private String Address;

    public String getAddress() {
        return Address;
    }

    public void setAddress(String address) {
        Address = address;
    }
}
