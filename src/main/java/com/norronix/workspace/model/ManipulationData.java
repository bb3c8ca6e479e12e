/*
 * Holds an element's rotation, position and scale as nullable Doubles. ElementInfo builds it from
 * a parsed JSON map through the package-private constructor, and ElementState duplicates it
 * through clone. The no-arg constructor leaves every field null.
 */
package com.norronix.workspace.model;

import com.google.gson.internal.LinkedTreeMap;

public class ManipulationData implements Cloneable {




    private Double Rotation;
    private Double X;
    private Double Y;
    private Double ScaleX;
    private Double ScaleY;

   public ManipulationData() {
    }

    /**
     * A null map leaves all five fields null instead of throwing.
     */
    ManipulationData(LinkedTreeMap manipulationData) {
        if (manipulationData != null) {

            // Rotation is cast without a type check, so a non-Double value throws
            // ClassCastException. The other four keys are taken only when they hold a Double;
            // otherwise they stay null.
            Rotation = (Double) manipulationData.get("Rotation");
            if (manipulationData.get("X") instanceof Double)
                X = (Double) manipulationData.get("X");
            if (manipulationData.get("Y") instanceof Double)
                Y = (Double) manipulationData.get("Y");
            if (manipulationData.get("ScaleX") instanceof Double)
                ScaleX = (Double) manipulationData.get("ScaleX");
            if (manipulationData.get("ScaleY") instanceof Double)
                ScaleY = (Double) manipulationData.get("ScaleY");
        }
    }

    @Override
    protected ManipulationData clone() {
        // Copying the boxed values gives an independent copy because Double is immutable, and null
        // fields stay null.
        ManipulationData manipulationData = new ManipulationData();
        manipulationData.setX(getX());
        manipulationData.setY(getY());
        manipulationData.setScaleX(getScaleX());
        manipulationData.setScaleY(getScaleY());
        manipulationData.setRotation(getRotation());
        return manipulationData;
    }

    public Double getRotation() {
        return Rotation;
    }

    public void setRotation(Double rotation) {
        Rotation = rotation;
    }

    public Double getX() {
        return X;
    }

    public void setX(Double x) {
        X = x;
    }

    public Double getY() {
        return Y;
    }

    public void setY(Double y) {
        Y = y;
    }

    public Double getScaleX() {
        return ScaleX;
    }

    public void setScaleX(Double scaleX) {
        ScaleX = scaleX;
    }

    public Double getScaleY() {
        return ScaleY;
    }

    public void setScaleY(Double scaleY) {
        ScaleY = scaleY;
    }

    @Override
    public String toString() {
        return "ManipulationData{" +
                "Rotation=" + Rotation +
                ", X=" + X +
                ", Y=" + Y +
                ", ScaleX=" + ScaleX +
                ", ScaleY=" + ScaleY +
                '}';
    }
}
