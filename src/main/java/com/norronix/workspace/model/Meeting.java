package com.norronix.workspace.model;

/**
 * Object to host a single meeting
 */
public class Meeting {



    /**
     * No constructor or accessors exist, so these fields are set only through reflection.
     */
    private String MeetingId;
    private String CreationDate;
    private String Size;




}
