/*
 * Describes one element, filled either through setters or from a map already parsed from JSON. The
 * map constructor copies the file ids, size, name, state, strokes and index values. It always
 * builds a ManipulationData, even when that key is absent, so getManipulationData is non-null
 * after that constructor. Key, ContainerSize and backgroundColor are not read from the map and
 * stay unset until their setters run. getZIndex and getCurrentIndex turn a missing value into 0.
 */
package com.norronix.workspace.model;

import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.LinkedTreeMap;

public class ElementInfo {

    private String Key;
    private String Name;
    private ManipulationData ManipulationData;
    private String ContainerSize;
    private String Size;
    private Integer ZIndex;
    private String FileId;
    private String PdfFileId;
    private Object State;
    private int backgroundColor;
    @SerializedName("Strokes")
    private LinkedTreeMap<String, Object> Strokes;
    private Integer CurrentIndex;

    /**
     * The boxed overload lets null be stored; the int overload further down always stores a
     * number.
     */
    public void setCurrentIndex(Integer currentIndex) {
        CurrentIndex = currentIndex;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public ElementInfo() {

    }

    public void setStrokes(LinkedTreeMap<String, Object> strokes) {
        Strokes = strokes;
    }

    public ElementInfo(LinkedTreeMap element) {

        // Each string is cast directly, so a non-string value under these keys throws
        // ClassCastException, while an absent key leaves null.
        FileId = (String) element.get("FileId");
        PdfFileId = (String) element.get("PdfFileId");
        Size = (String) element.get("Size");
        // Gson parses untyped JSON numbers as Double, so both Integer and Double are accepted
        // here. A Double is truncated, so 4.0 gives 4 and 2.7 gives 2, and any other type leaves
        // ZIndex null.
        if (element.get("ZIndex") != null)
            if (element.get("ZIndex") instanceof Integer)
                ZIndex = (Integer) element.get("ZIndex");
            else if (element.get("ZIndex") instanceof Double)
                ZIndex = ((Double) element.get("ZIndex")).intValue();

        Name = (String) element.get("Name");
        State = element.get("State");
        Strokes = (LinkedTreeMap) element.get("Strokes");
        ManipulationData = new ManipulationData((LinkedTreeMap) element.get("ManipulationData"));
        // Only a Double is taken here; an Integer value is skipped, leaving CurrentIndex null so
        // the getter reports 0.
        if (element.get("CurrentIndex") instanceof Double)
            CurrentIndex = ((Double) element.get("CurrentIndex")).intValue();
    }

    public String getKey() {
        return Key;
    }

    public void setKey(String key) {
        Key = key;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public ManipulationData getManipulationData() {
        return ManipulationData;
    }

    public LinkedTreeMap<String, Object> getStrokes() {
        return Strokes;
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
        return ZIndex == null ? 0 : ZIndex;
    }

    public void setZIndex(Integer ZIndex) {
        this.ZIndex = ZIndex;
    }

    public int getCurrentIndex() {
        return CurrentIndex == null ? 0 : CurrentIndex;
    }

    public void setCurrentIndex(int currentIndex) {
        CurrentIndex = currentIndex;
    }

    public String getFileId() {
        return FileId;
    }

    public void setFileId(String fileId) {
        FileId = fileId;
    }

    public String getPdfFileId() {
        return PdfFileId;
    }

    public void setPdfFileId(String pdfFileId) {
        PdfFileId = pdfFileId;
    }

    public Object getState() {
        return State;
    }

    public void setState(Object state) {
        State = state;
    }

}
