/*
 * Holds one drawn stroke: an id, point data, integer state and mode codes, a tag, a size, a
 * pressure factor, drawing attributes and a timestamp. The timestamp is kept as a formatted
 * string. setTime writes it and getTime parses it back with the same pattern, so a Date set here
 * comes back as the same millisecond.
 */
package com.norronix.workspace.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StrokeData {

    private String UID;
    private String Point;
    /**
     * State and Mode are 0 and PressureFactor is 0.0 until their setters run.
     */
    private int State;
    private String Tag;
    private String Size;
    private int Mode;
    private String Time;
    private com.norronix.workspace.model.DrawingAttributes DrawingAttributes;
    private double PressureFactor;

    public String getUID() {
        return UID;
    }

    public void setUID(String UID) {
        this.UID = UID;
    }

    public String getPoint() {
        return Point;
    }

    public void setPoint(String Point) {
        this.Point = Point;
    }

    public int getState() {
        return State;
    }

    public void setState(int State) {
        this.State = State;
    }

    public String getSize() {
        return Size;
    }

    public void setSize(String Size) {
        this.Size = Size;
    }

    public int getMode() {
        return Mode;
    }

    public void setMode(int Mode) {
        this.Mode = Mode;
    }

    public double getPressureFactor() {
        return PressureFactor;
    }

    public void setPressureFactor(double PressureFactor) {
        this.PressureFactor = PressureFactor;
    }

    public DrawingAttributes getDrawingAttributes() {
        return DrawingAttributes;
    }

    public void setDrawingAttributes(DrawingAttributes DrawingAttributes) {
        this.DrawingAttributes = DrawingAttributes;
    }

    /**
     * A new formatter is built per call because SimpleDateFormat is not thread-safe. An
     * unparseable or null Time returns the current moment, so a bad timestamp looks recent.
     */
    public Date getTime() {
        Date parsedDate = null;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.ENGLISH);
            parsedDate = dateFormat.parse(Time);

        } catch (ParseException | NullPointerException e) {
            e.printStackTrace();
            parsedDate = new Date();
        }

        return parsedDate;
    }

    public void setTime(Date time) {
        try {
            // Formats in the JVM's default time zone because no zone is set on the formatter,
            // giving milliseconds and an offset such as +0000 or -0800.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.ENGLISH);
            Time = dateFormat.format(time);

        } catch (Exception e) {
            e.printStackTrace();
            Time = null;

        }

    }

    public String getTag() {
        return Tag;
    }

    public void setTag(String Tag) {
        this.Tag = Tag;
    }

    @Override
    public String toString() {
        return "StrokeData [Time = " + Time + ", State = " + State + ", Tag = " + Tag + ", UID = " + UID + ", PressureFactor = " + PressureFactor + ", Mode = " + Mode + ", Point = " + Point + ", DrawingAttributes = " + DrawingAttributes + ", Size = " + Size + "]";
    }

}
