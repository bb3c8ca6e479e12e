/*
 * Holds one process-wide HostMeetingResponse behind a lazily created singleton.
 */
package com.norronix.workspace.login;

import com.norronix.workspace.login.model.HostMeetingResponse;

public class MainSingleton {

    private static MainSingleton singletonInstance = null;
    public HostMeetingResponse hostMeetingResponse = new HostMeetingResponse();

    private MainSingleton() {}

    /**
     * Clears the instance so the next getInstance builds a fresh one with an empty response;
     * returns null in every case.
     */
    public static MainSingleton resetInstance() {
        singletonInstance = null;
        return null;
    }

    public static MainSingleton getInstance() {
        if (null == singletonInstance) {
            singletonInstance = new MainSingleton();
        }

        return singletonInstance;
    }
}
