/*
 * Callback for requests answering with a Gson LinkedTreeMap or an error.
 */
package com.norronix.workspace.network;

import com.google.gson.internal.LinkedTreeMap;

public interface EventGetData {
    void onComplete(LinkedTreeMap data);

    void onError(Throwable error);
}
