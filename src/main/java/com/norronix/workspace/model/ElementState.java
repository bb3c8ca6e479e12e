/*
 * Snapshot of an element's placement and state, mapped to JSON by Gson through SerializedName keys
 * that begin with capitals, so currentIndex and inFullscreen appear as CurrentIndex and
 * InFullscreen. State carries no annotation and is mapped under its field name. clone produces a
 * copy whose ManipulationData is duplicated, while State is shared by reference.
 */
package com.norronix.workspace.model;

import com.google.gson.annotations.SerializedName;

public class ElementState implements Cloneable {

    @SerializedName("ManipulationData")
    private ManipulationData ManipulationData;
    @SerializedName("ContainerSize")
    private String ContainerSize;
    @SerializedName("Size")
    private String Size;
    @SerializedName("ZIndex")
    private Integer ZIndex;
    @SerializedName("CurrentIndex")
    private Integer currentIndex;
    @SerializedName("InFullscreen")
    private Boolean inFullscreen = false;
    private Object State;


    public ManipulationData getManipulationData() {
        return ManipulationData;
    }

    public void setManipulationData(ManipulationData manipulationData) {
        ManipulationData = manipulationData;
    }

    public String getContainerSize() {
        return ContainerSize;
    }

    public void setContainerSize(String containerSize) {
        ContainerSize = containerSize;
    }

    public String getSize() {
        return Size;
    }

    public void setSize(String size) {
        Size = size;
    }

    public Integer getZIndex() {
        return ZIndex;
    }

    public void setZIndex(Integer ZIndex) {
        this.ZIndex = ZIndex;
    }

    public Object getState() {
        return State;
    }

    public void setState(Object state) {
        State = state;
    }

    /**
     * A missing index reads as 0, but getZIndex returns its value as stored, which may be null.
     */
    public Integer getCurrentIndex() {
        return currentIndex != null ? currentIndex : 0;
    }

    public void setCurrentIndex(Integer currentIndex) {
        this.currentIndex = currentIndex;
    }

    @Override
    public ElementState clone() {
        ElementState elementState = new ElementState();
        elementState.setContainerSize(getContainerSize());
        // This throws NullPointerException when ManipulationData is null. The copy gets its own
        // ManipulationData, so changing the clone's position leaves the original unchanged.
        elementState.setManipulationData(getManipulationData().clone());
        elementState.setState(getState());
        elementState.setSize(getSize());
        elementState.setZIndex(getZIndex());
        // This copies the raw field rather than the getter, so a null index stays null instead of
        // becoming 0. inFullscreen is not copied and starts as false in the clone.
        elementState.setCurrentIndex(currentIndex);
        return elementState;
    }

    public Boolean getInFullscreen() {
        return inFullscreen;
    }

    public void setInFullscreen(Boolean inFullscreen) {
        this.inFullscreen = inFullscreen;
    }

    @Override
    public String toString() {
        return "ElementState{" +
                "ContainerSize='" + ContainerSize + '\'' +
                ", Size='" + Size + '\'' +
                ", ZIndex=" + ZIndex +
                ", currentIndex=" + currentIndex +
                ", State=" + State +
                ", inFullscreen=" + inFullscreen +
                ", ManipulationData=" + ManipulationData +
                '}';
    }
}
