/*
 * Mutable holder for how a stroke is drawn: a color kept as a string, an integer stylus tip code
 * and a transform string, a height and width, and three flags. Each field has a plain getter and
 * setter with no checks, so any value is stored exactly as given, including null strings or
 * negative sizes. The boolean getters use the get prefix rather than is.
 */
package com.norronix.workspace.model;

public class DrawingAttributes {

    private String Color;
    private int StylusTip;
    private String StylusTipTransform;
    private double Height;
    private double Width;
    private boolean FitToCurve;
    private boolean IgnorePressure;
    private boolean IsHighlighter;

    public String getColor() {
        return Color;
    }

    public void setColor(String Color) {
        this.Color = Color;
    }

    public int getStylusTip() {
        return StylusTip;
    }

    public void setStylusTip(int StylusTip) {
        this.StylusTip = StylusTip;
    }

    public String getStylusTipTransform() {
        return StylusTipTransform;
    }

    public void setStylusTipTransform(String StylusTipTransform) {
        this.StylusTipTransform = StylusTipTransform;
    }

    public double getHeight() {
        return Height;
    }

    public void setHeight(double Height) {
        this.Height = Height;
    }

    public double getWidth() {
        return Width;
    }

    public void setWidth(double Width) {
        this.Width = Width;
    }

    public boolean getFitToCurve() {
        return FitToCurve;
    }

    public void setFitToCurve(boolean FitToCurve) {
        this.FitToCurve = FitToCurve;
    }

    public boolean getIgnorePressure() {
        return IgnorePressure;
    }

    public void setIgnorePressure(boolean IgnorePressure) {
        this.IgnorePressure = IgnorePressure;
    }

    public boolean getIsHighlighter() {
        return IsHighlighter;
    }

    public void setIsHighlighter(boolean IsHighlighter) {
        this.IsHighlighter = IsHighlighter;
    }

    /**
     * Fields appear in a different order from their declaration, and null strings print as the
     * word null.
     */
    @Override
    public String toString() {
        return "DrawingAttributes [StylusTipTransform = " + StylusTipTransform + ", IsHighlighter = " + IsHighlighter + ", StylusTip = " + StylusTip + ", Height = " + Height + ", Width = " + Width + ", FitToCurve = " + FitToCurve + ", IgnorePressure = " + IgnorePressure + ", Color = " + Color + "]";
    }
}
