/*
 * Mutable holder for one file's metadata: its id, name, length and the owning user's unique id,
 * each read and written through a plain getter and setter.
 */
package com.norronix.workspace.network.services.model;

public class FileBean {
    String FileId;
    String Name;
    /**
     * Because Length is a boxed Long, an unset length reads back as null rather than 0, and
     * unboxing it then throws NullPointerException.
     */
    Long Length;
    String UserUniqueId;

    public String getFileId() {
        return FileId;
    }

    public void setFileId(String FileId) {
        this.FileId = FileId;
    }

    public String getName() {
        return Name;
    }

    public void setName(String Name) {
        this.Name = Name;
    }

    public Long getLength() {
        return Length;
    }

    public void setLength(Long Length) {
        this.Length = Length;
    }

    public String getUserUniqueId() {
        return UserUniqueId;
    }

    public void setUserUniqueId(String UserUniqueId) {
        this.UserUniqueId = UserUniqueId;
    }
}
