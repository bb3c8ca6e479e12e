/*
 * Describes a document in a meeting by name, folder name and file id, built either from a parsed
 * JSON map or from three strings. Neither constructor sets width and height; they start at 600
 * each and change only through their setters.
 */
package com.norronix.workspace.model;

import com.google.gson.internal.LinkedTreeMap;

public class MeetingDocument {


    private String Name;
    private String FolderName;
    private String FileId;

    private int width=600;
    private int height=600;

    /**
     * A missing key leaves null, and a non-string value throws ClassCastException.
     */
    public MeetingDocument(LinkedTreeMap document) {
        FileId = (String) document.get("FileId");
        Name = (String) document.get("Name");
        FolderName = (String) document.get("FolderName");
    }

    public MeetingDocument(String name, String folderName, String fileId) {
        Name=name;
        FolderName=folderName;
        FileId =fileId;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getFolderName() {
        return FolderName;
    }

    public void setFolderName(String folderName) {
        FolderName = folderName;
    }

    public String getFileId() {
        return FileId;
    }

    public void setFileId(String fileId) {
        FileId = fileId;
    }

    /**
     * Joins width and height with a comma and no spaces: "600,600" by default, or "800,600" after
     * setWidth(800).
     */
    public String getSize() {
        return width+ ","+ height;
    }

    public void setWidth (int w) {
        width=w;
    }

    public void setHeight (int h) {
        height=h;
    }

    public int getWidth () {
        return width;
    }

    public int getHeight () {
        return  height;
    }

    @Override
    public String toString() {
        return "MeetingDocument{" +
                "Name='" + Name + '\'' +
                ", FolderName='" + FolderName + '\'' +
                ", FileId='" + FileId + '\'' +
                ", width=" + width +
                ", height=" + height +
                '}';
    }
}
