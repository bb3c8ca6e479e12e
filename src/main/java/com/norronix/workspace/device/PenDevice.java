package com.norronix.workspace.device;

/**
 * A pen or marker found by the scan, as cached in the DataStore (Gson): name and address of the
 * Bluetooth device, and type 1 for a marker (EquilSM), 2 for a pen.
 */
public class PenDevice {
    private String name;
    private String address;
    private int type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
