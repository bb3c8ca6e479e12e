package com.norronix.workspace.model;

/**
 * Action sent by the server with OnRunAction. Json is a JSON text holding ActionType, SourceSize
 * ("w,h") and Strokes.
 */
public class RunAction {

    private String Json;

    public String getJson() {
        return Json;
    }
}
