package com.norronix.workspace.network;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.internal.LinkedTreeMap;
import com.norronix.workspace.config.Configuration;
import com.norronix.workspace.core.ConnectionManager;
import com.norronix.workspace.model.ElementInfo;
import com.norronix.workspace.model.ElementState;
import com.norronix.workspace.model.MeetingUser;
import com.norronix.workspace.model.Role;
import com.norronix.workspace.model.RunAction;
import com.norronix.workspace.model.StrokeData;
import com.norronix.workspace.network.events.EventHubConnectionV1;
import com.norronix.workspace.network.events.EventHubConnectionV2;
import com.norronix.workspace.utils.LogUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import com.github.signalr4j.client.Action;
import com.github.signalr4j.client.ConnectionState;
import com.github.signalr4j.client.Credentials;
import com.github.signalr4j.client.ErrorCallback;
import com.github.signalr4j.client.Logger;
import com.github.signalr4j.client.SignalRFuture;
import com.github.signalr4j.client.hubs.HubConnection;
import com.github.signalr4j.client.hubs.HubProxy;
import com.github.signalr4j.client.hubs.SubscriptionHandler;
import com.github.signalr4j.client.hubs.SubscriptionHandler1;
import com.github.signalr4j.client.hubs.SubscriptionHandler2;
import com.github.signalr4j.client.hubs.SubscriptionHandler3;
import com.github.signalr4j.client.hubs.SubscriptionHandler4;
import com.github.signalr4j.client.hubs.SubscriptionHandler5;
import com.github.signalr4j.client.transport.ClientTransport;
import com.github.signalr4j.client.transport.WebsocketTransport;

/**
 * Implements BaseCommunicationsCenter over one HubConnection and one HubProxy at a time; connect
 * replaces both, and the event handlers and invoke methods always read whichever pair the fields
 * hold at the moment they run.
 */
public class CommunicationsCenter implements BaseCommunicationsCenter {
    private static final String TAG = "CommCenter";
    /**
     * Log tag used by printLog for outgoing calls and for most incoming events, each message
     * prefixed with the current time in whole seconds since the epoch.
     */
    private static final String CODE_INVOKE_DEBUG = "[COMM - INVOKE] - ";
    /**
     * Recreated by every connect; disconnect and the Gson-based argument parsing in the event
     * handlers read this field at the time they run, so they act on the most recent connection.
     */
    private HubConnection connection;
    /**
     * Null until the first connect, so every invoke method depends on connect having run; before
     * that the invoke call throws a NullPointerException inside the try, which most methods report
     * to the listener's onError and invokePageDrawAsync drops.
     */
    private HubProxy serverHub;
    /**
     * Receiver for the version-1 event names and for disconnect and error reports; may be null, in
     * which case most events for it are simply not forwarded.
     */
    private EventHubConnectionV1 eventHubConnectionV1;
    /**
     * Receiver for the version-2 event names and for disconnect and error reports; set
     * independently of eventHubConnectionV1, and both get disconnect and error reports when both
     * are set.
     */
    private EventHubConnectionV2 eventHubConnectionV2;

    /**
     * Holds the single instance handed out by getInstance; it is created on first use and kept for
     * the rest of the process.
     */
    private static BaseCommunicationsCenter communicationsCenter;
    /**
     * Empty means the server version is not yet known; it is static, so a value learned on one
     * connection stays in place across later reconnects until a new Version result overwrites it.
     */
    private static String lastKnownServerVersion = "";
    /**
     * Lowest server version that supports GetMeetingPage, compared with compareVersions in
     * invokeRetrievePageData.
     */
    private static final String MINIMUM_GET_MEETING_SERVER_VERSION = "2.0.7002.32924";
    /**
     * Log tag used by printLogEvent for connection and join events, logged through LogUtil rather
     * than android.util.Log.
     */
    private static final String CODE_EVENT_DEBUG = "[COMM - EVENT] - ";

    /**
     * True after disconnect and false again from the start of the next connect; the stateChanged
     * and error handlers check it so that the disconnect the user asked for is not forwarded to
     * listeners as a lost connection or an error.
     */
    private boolean cancelByUser = false;

    /**
     * Compared with Configuration.PROTOCOL_VERSION: a value of 1 selects the JoinToMeeting
     * handshake in the connected callback.
     */
    private static final int VERSION_1 = 1;
    /**
     * A value of 2 selects the "MeetingHub" proxy and the version-2 event names; any other value
     * gets "ServerHub" and the version-1 event names.
     */
    public static final int VERSION_2 = 2;

    /**
     * The first call creates the instance and every later call returns that same object, so
     * listeners and connection state set through one caller are seen by all others.
     */
    public static BaseCommunicationsCenter getInstance() {
        if (communicationsCenter == null) communicationsCenter = new CommunicationsCenter();
        return communicationsCenter;
    }

    /**
     * Returns the version string stored from the hub's Version call, or an empty string if no call
     * has succeeded yet in this process.
     */
    public static String getLastKnownServerVersion() {
        return lastKnownServerVersion;
    }

    /**
     * Compares dotted versions part by part as numbers (each part's leading digits, a missing part
     * counting as 0), so "10.0" ranks above "2.0.7002.32924" and "3.1.0" equals "3.1".
     */
    public static int compareVersions(String a, String b) {
        // Splitting on a literal dot turns "2.0.7002.32924" into four parts and "3.1" into two; a
        // string with no dot gives one part.
        String[] x = a.split("\\."), y = b.split("\\.");
        // Runs up to the longer of the two part counts, so for "3.1.0" against "3.1" index 2
        // compares 0 with the missing part read as 0 and the result is 0.
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // The first differing part decides the result; for "2.0.7002.32924" against
            // "2.0.7002.33000" parts 0 to 2 tie and part 3 gives 32924 < 33000, so the result is
            // negative.
            int c = Long.compare(versionPart(x, i), versionPart(y, i));
            if (c != 0) return c;
        }
        return 0;
    }

    /**
     * Reads one numeric part of a split version, returning 0 for an index past the end so that
     * shorter versions compare as if padded with zeros.
     */
    private static long versionPart(String[] parts, int i) {
        // The regex removes the first non-digit and everything after it, so "7002-beta" becomes
        // "7002" and "rc1" becomes an empty string.
        String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
        // An empty part counts as 0; a digit run too long for a long makes Long.parseLong throw
        // NumberFormatException, which is not caught here and reaches the caller of
        // compareVersions.
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    @Override
    public void disconnect() {
        // Logged through android.util.Log under TAG, unlike the connection events, which go
        // through LogUtil.
        Log.d(TAG, "DISCONNECT");
        // The flag is set before the library disconnects, so the Disconnected state change that
        // disconnect causes is filtered out by the stateChanged handler and not forwarded to
        // either listener.
        cancelByUser = true;
        // With no connection yet, only the flag changes; it stays true until the next connect
        // resets it.
        if (connection != null) connection.disconnect();
    }

    @Override
    public void setOnEventsListener(EventHubConnectionV1 eventHubConnection) {
        // Replaces any previous version-1 receiver; the handlers read the field when an event
        // arrives, so this can be called before or after connect.
        eventHubConnectionV1 = eventHubConnection;
    }

    @Override
    public void setOnEventsListener(EventHubConnectionV2 eventHubConnection) {
        // Replaces any previous version-2 receiver; as with the version-1 setter, the change
        // applies to the next event that arrives, not only to later connections.
        this.eventHubConnectionV2 = eventHubConnection;
    }


    @Override
    public void connect(String serverUrl, String pin, String tokenKey, final EventConnection eventConnection) {
        // Cleared first so that drops and errors on this new connection are reported even if the
        // previous session ended through disconnect.
        cancelByUser = false;

        // Forwards every message the SignalR library logs to LogUtil, whatever its level.
        Logger logger = (message, level) -> {
            LogUtil.d("SMARTTeamWorks", ">> Logger.message = " + message);
        };


        // Runs for each HTTP request the library prepares and adds an Authorization header
        // carrying the token as a bearer token, then logs the request, its URL and its verb.
        Credentials credentials = request -> {
            request.addHeader("Authorization", "Bearer " + tokenKey);
            LogUtil.d("Prepare Request -->", request.toString());
            LogUtil.d("Prepare Request URL-->", request.getUrl());
            LogUtil.d("Prepare Request URL-->", request.getVerb());
        };

        // A new HubConnection is built on every call to connect, and the fields below are replaced
        // with its objects.
        connection = new HubConnection(serverUrl, "", true, logger);
        connection.setCredentials(credentials);

        // The hub name must match the protocol: version 2 talks to "MeetingHub", every other value
        // to "ServerHub", and subscribe makes the same choice for event names.
        String endpoint = Configuration.PROTOCOL_VERSION == VERSION_2 ? "MeetingHub" : "ServerHub";
        // The proxy must be created before start so the hub is part of the connection the library
        // negotiates.
        serverHub = connection.createHubProxy(endpoint);

        connection.onReceived(new JsonElement() {
            @Override
            public JsonElement deepCopy() {
                LogUtil.d("SMARTTeamWorks", ">> onReceived");
                return null;
            }
        });

        // Registered before start so it fires for this connection; the join or version step runs
        // here, after the transport is up.
        connection.connected(() -> {
            LogUtil.d("SMARTTeamWorks", ">> SignalR_connection Connected " +
                    "connection_Id: " + connection.getConnectionId());

            printLog("JoinToMeeting");

            // Only protocol version 1 joins explicitly with the meeting pin; every other protocol
            // value takes the version-request branch below.
            if (Configuration.PROTOCOL_VERSION == VERSION_1) {
                try {
                    // The server's JoinToMeeting result decides the outcome: success calls
                    // eventConnection.onConnected and failure calls eventConnection.onError.
                    serverHub.invoke("JoinToMeeting", pin)
                            .done(new Action<Void>() {
                                @Override
                                public void run(Void obj) throws Exception {
                                    printLogEvent("JoinToMeeting");
                                    eventConnection.onConnected();
                                }
                            })
                            .onError(new ErrorCallback() {
                                @Override
                                public void onError(Throwable error) {
                                    printLogEvent("JoinToMeeting Error");
                                    eventConnection.onError(error);
                                }
                            })
                            .wait();
                } catch (Exception e) {
                    // An exception other than IllegalMonitorStateException counts as a join
                    // failure and goes to onError; an IllegalMonitorStateException is dropped
                    // without any report.
                    if (!(e instanceof IllegalMonitorStateException)) eventConnection.onError(e);
                }
            } else {
                try {
                    //2 step connection flow
                    SignalRFuture<String> future = serverHub.invoke(String.class, "Version")
                            .done(new Action<String>() {
                                @Override
                                public void run(String obj) throws Exception {
                                    Log.d(CODE_INVOKE_DEBUG, System.currentTimeMillis()/1000 + " - Connect");
                                    // The version is stored before onConnected runs, so code that
                                    // reacts to onConnected by calling invokeRetrievePageData
                                    // already finds a known version and skips the extra Version
                                    // request.
                                    lastKnownServerVersion = obj;
                                    eventConnection.onConnected();
                                    setupConnection();
                                }
                            })
                            .onError(new ErrorCallback() {
                                @Override
                                public void onError(Throwable error) {
                                    // A failed Version call still reports the connection as made;
                                    // lastKnownServerVersion keeps its previous value, so if it
                                    // was never set invokeRetrievePageData will ask for the
                                    // version again.
                                    eventConnection.onConnected();
                                }
                            });
                    future.wait();
                } catch (Exception e){
                    // Exceptions other than IllegalMonitorStateException are likewise reported as
                    // a completed connection rather than an error.
                    if (!(e instanceof IllegalMonitorStateException)) eventConnection.onConnected();
                }
            }
        });

        // Uses websockets as the only transport and shares the connection's logger, so transport
        // messages also reach LogUtil.
        ClientTransport clientTransport = new WebsocketTransport(connection.getLogger());
        SignalRFuture<Void> signalRFuture = connection.start(clientTransport);

        try {
            // Blocks the calling thread until start finishes; if start fails, the exception goes
            // to the catch below, eventConnection gets onError, and none of the state, error or
            // event handlers are installed.
            signalRFuture.get();

            // Registered only after a successful start; only a change to Disconnected is acted on,
            // and it goes to both listeners when both are set.
            connection.stateChanged((oldState, newState) -> {
                LogUtil.d("SMARTTeamWorks", ">> connection.stateChanged newState = " + newState);
                if (!cancelByUser){
                    if (newState == ConnectionState.Disconnected) {
                        if (eventHubConnectionV1 != null) {
                            eventHubConnectionV1.onDisconnected();
                            printLogEvent("Conn V1 disconnect");
                        }
                        if (eventHubConnectionV2 != null) {
                            eventHubConnectionV2.onDisconnected();
                            printLogEvent("Conn V2 disconnect");
                        }
                    }
                }
            });

            // Reports library errors to the connect caller and to both event listeners, unless the
            // user ended the session.
            connection.error(error -> {
                LogUtil.d("SMARTTeamWorks", ">> connection.error: " + error.getMessage());
                if (!cancelByUser){
                    // eventConnection is checked for null here, while the connected callback and
                    // the V2 Version path above call it without a check.
                    if (eventConnection!=null) eventConnection.onError(error);

                    if (eventHubConnectionV1 != null) {
                        eventHubConnectionV1.onError(error);
                    }

                    if (eventHubConnectionV2 != null) {
                        eventHubConnectionV2.onError(error);
                    }
                }
            });

            // Event handlers are registered only after start has returned successfully.
            subscribe();
        } catch (Exception e) {
            // This catch covers failures from signalRFuture.get() and from registering the
            // handlers, which are reported as a single onError.
            LogUtil.d("SMARTTeamWorks", ">> signalRFuture.get exception: " + e.getMessage());
            if (eventConnection!=null) eventConnection.onError(e);
        }
    }

    private void setupConnection() {
    }

    /**
     * Registers one handler per server event name and hands each to the listener for the active
     * protocol; the class arguments passed with each handler tell the library how to parse every
     * JSON argument, in the order the server sends them.
     */
    private void subscribe() {
        if (Configuration.PROTOCOL_VERSION == VERSION_2) {
            // The server-initiated Disconnect event goes only to the version-2 listener.
            serverHub.on("Disconnect", new SubscriptionHandler() {
                @Override
                public void run() {
                    eventHubConnectionV2.onDisconnected();
                }
            });

            // Receives the ids of the affected users, the role name, and the server's timestamp
            // string, which is passed through unparsed.
            serverHub.on("OnAddRoleToUsers", new SubscriptionHandler3<String[], String, String>() {
                @Override
                public void run(String[] userIds, String roleName, String serverTimestamp) {
                    if (eventHubConnectionV2 != null) {
                        eventHubConnectionV2.onAddRoleToUsers(userIds, roleName, serverTimestamp);
                    }
                }
            }, String[].class, String.class, String.class);

            // Same argument layout as OnAddRoleToUsers; it is also logged under CODE_INVOKE_DEBUG.
            serverHub.on("OnRemoveRoleFromUsers", new SubscriptionHandler3<String[], String, String>() {
                @Override
                public void run(String[] userIds, String roleName, String serverTimestamp) {
                    Log.d(CODE_INVOKE_DEBUG, System.currentTimeMillis()/1000 + " OnRemoveRoleFromUsers");
                    if (eventHubConnectionV2 != null) {
                        eventHubConnectionV2.onRemoveRoleFromUsers(userIds, roleName, serverTimestamp);
                    }
                }
            }, String[].class, String.class, String.class);

            // Reports which page a user switched to; the MeetingUser is parsed from JSON into the
            // model class.
            serverHub.on("OnSelectPage", new SubscriptionHandler3<String, MeetingUser, String>() {
                @Override
                public void run(String pageKey, MeetingUser user, String serverTimestamp) {
                    if (eventHubConnectionV2 != null) {
                        eventHubConnectionV2.onSelectPage(pageKey, user, serverTimestamp);
                    }
                }
            }, String.class, MeetingUser.class, String.class);

            // Passes along the key of the deleted page together with the user who deleted it.
            serverHub.on("OnDeletePage", new SubscriptionHandler3<String, MeetingUser, String>() {
                @Override
                public void run(String pageKey, MeetingUser user, String serverTimestamp) {
                    printLog("OnDeletePage");
                    if (eventHubConnectionV2 != null) {
                        eventHubConnectionV2.onDeletePage(pageKey, user, serverTimestamp);
                    }
                }
            }, String.class, MeetingUser.class, String.class);

            // Passes along the key of the cleared page together with the user who cleared it.
            serverHub.on("OnClearPage", new SubscriptionHandler3<String, MeetingUser, String>() {
                @Override
                public void run(String pageKey, MeetingUser user, String serverTimestamp) {
                    printLog("OnClearPage");
                    if (eventHubConnectionV2 != null) {
                        eventHubConnectionV2.onClearPage(pageKey, user, serverTimestamp);
                    }
                }
            }, String.class, MeetingUser.class, String.class);

            // Carries both the source page key and the key of the new copy, in that order.
            serverHub.on("OnClonePage", new SubscriptionHandler4<String, String, MeetingUser, String>() {
                @Override
                public void run(String pageKey, String newPageKey, MeetingUser user, String serverTimestamp) {
                    printLog("OnClonePage");
                    if (eventHubConnectionV2 != null) {
                        eventHubConnectionV2.onClonePage(pageKey, newPageKey, user, serverTimestamp);
                    }
                }
            }, String.class, String.class, MeetingUser.class, String.class);

            // The second argument is the file id of the page's new thumbnail.
            serverHub.on("OnSetPageThumb", new SubscriptionHandler4<String, String, MeetingUser, String>() {
                @Override
                public void run(String pageKey, String fileId, MeetingUser user, String serverTimestamp) {
                    if (eventHubConnectionV2 != null) {
                        eventHubConnectionV2.onSetPageThumb(pageKey, fileId, user, serverTimestamp);
                    }
                }
            }, String.class, String.class, MeetingUser.class, String.class);

            // The action payload is parsed into RunAction; the listener receives the page key, the
            // action and the timestamp.
            serverHub.on("OnRunAction", new SubscriptionHandler4<String, RunAction, MeetingUser, String>() {
                @Override
                public void run(String pageKey, RunAction action, MeetingUser user, String serverTimestamp) {
                    printLog("OnRunAction");
                    if (eventHubConnectionV2 != null) {
                        eventHubConnectionV2.onRunAction(pageKey, action, serverTimestamp);
                    }
                }
            }, String.class, RunAction.class, MeetingUser.class, String.class);

            // Each stroke drawn by another user arrives as StrokeData for the named page.
            serverHub.on("OnPageDraw", new SubscriptionHandler4<String, StrokeData, MeetingUser, String>() {
                @Override
                public void run(String pageKey, StrokeData sd, MeetingUser user, String serverTimestamp) {
                    printLog("OnPageDraw");
                    if (eventHubConnectionV2 != null) {
                        eventHubConnectionV2.onOnPageDraw(pageKey, sd, user, serverTimestamp);
                    }
                }
            }, String.class, StrokeData.class, MeetingUser.class, String.class);

            // The colour arrives as a hex string and is passed through unchanged.
            serverHub.on("OnSetPageBackground", new SubscriptionHandler4<String, String, MeetingUser, String>() {
                @Override
                public void run(String pageKey, String hexColor, MeetingUser user, String serverTimestamp) {
                    printLog("OnSetPageBackground");
                    if (eventHubConnectionV2 != null) {
                        eventHubConnectionV2.onOnSetPageBackground(pageKey, hexColor, user, serverTimestamp);
                    }
                }
            }, String.class, String.class, MeetingUser.class, String.class);

            // The grid type is parsed as a Double, as Gson does for a JSON number read into that
            // class.
            serverHub.on("OnSetPageGridType", new SubscriptionHandler4<String, Double, MeetingUser, String>() {
                @Override
                public void run(String pageKey, Double gridType, MeetingUser user, String serverTimestamp) {
                    printLog("OnSetPageGridType");
                    if (eventHubConnectionV2 != null) {
                        eventHubConnectionV2.onSetPageGridType(pageKey, gridType, user, serverTimestamp);
                    }
                }
            }, String.class, Double.class, MeetingUser.class, String.class);

            // The new element is parsed into ElementInfo before it reaches the listener.
            serverHub.on("OnAddElementToPage", new SubscriptionHandler4<String, ElementInfo, MeetingUser, String>() {
                @Override
                public void run(String pageKey, ElementInfo element, MeetingUser user, String serverTimestamp) {
                    printLog("OnAddElementToPage");
                    if (eventHubConnectionV2 != null) {
                        eventHubConnectionV2.onOnAddElementToPage(pageKey, element, user, serverTimestamp);
                    }
                }
            }, String.class, ElementInfo.class, MeetingUser.class, String.class);

            // Identifies the removed element by its page key and element key.
            serverHub.on("OnDeleteElementFromPage", new SubscriptionHandler4<String, String, MeetingUser, String>() {
                @Override
                public void run(String pageKey, String elementKey, MeetingUser user, String serverTimestamp) {
                    printLog("OnDeleteElementFromPage");
                    if (eventHubConnectionV2 != null) {
                        eventHubConnectionV2.onOnDeleteElementFromPage(pageKey, elementKey, user, serverTimestamp);
                    }
                }
            }, String.class, String.class, MeetingUser.class, String.class);

            // Five-argument events go through the local on helper instead of HubProxy.on, with the
            // same class list convention.
            on(serverHub, "OnUpdatePageElement", new SubscriptionHandler5<String, String, ElementState, MeetingUser, String>() {
                @Override
                public void run(String pageKey, String elementKey, ElementState elementState, MeetingUser user, String serverTimestamp) {
                    printLog("OnUpdatePageElement");
                    if (eventHubConnectionV2 != null) {
                        eventHubConnectionV2.onOnUpdatePageElement(pageKey, elementKey, elementState, user, serverTimestamp);
                    }
                }
            }, String.class, String.class, ElementState.class, MeetingUser.class, String.class);

            // Subscribed by hand under this exact name, so it matches only events sent as
            // "onSetPageElementFiles"; the four arguments are read by position and converted with
            // the connection's Gson.
            serverHub.subscribe("onSetPageElementFiles").addReceivedHandler(new Action<JsonElement[]>() {
                @Override
                public void run(JsonElement[] args) {
                    // Indexes 0 to 3 are read without a length check, so an event with fewer than
                    // four arguments throws ArrayIndexOutOfBoundsException inside the handler.
                    String pageKey = connection.getGson().fromJson(args[0], String.class);
                    String elementKey = connection.getGson().fromJson(args[1], String.class);
                    String fileId = connection.getGson().fromJson(args[2], String.class);
                    String pdfFileId = connection.getGson().fromJson(args[3], String.class);
                    Log.d(CODE_INVOKE_DEBUG, System.currentTimeMillis()/1000 + " onSetPageElementFiles");
                    if (eventHubConnectionV2 != null) {
                        eventHubConnectionV2.onSetPageElementFiles(pageKey, elementKey, fileId, pdfFileId);
                    }
                }
            });

            // Documents are identified by name plus folder name, with no key of their own.
            serverHub.on("OnAddDocument", new SubscriptionHandler4<String, String, MeetingUser, String>() {
                @Override
                public void run(String name, String folderName, MeetingUser user, String serverTimestamp) {
                    printLog("OnAddDocument");
                    if (eventHubConnectionV2 != null) {
                        eventHubConnectionV2.onAddDocument(name, folderName, user, serverTimestamp);
                    }
                }
            }, String.class, String.class, MeetingUser.class, String.class);

            // Carries the file id now attached to the named document, parsed with the
            // five-argument helper.
            on(serverHub, "OnSetDocumentFile", new SubscriptionHandler5<String, String, String, MeetingUser, String>() {
                @Override
                public void run(String name, String folderName, String fileId, MeetingUser user, String serverTimestamp) {
                    printLog("OnSetDocumentFile");
                    if (eventHubConnectionV2 != null) {
                        eventHubConnectionV2.onSetDocumentFile(name, folderName, fileId, user, serverTimestamp);
                    }
                }
            }, String.class, String.class, String.class, MeetingUser.class, String.class);

            // Uses the same name-plus-folder identification as OnAddDocument.
            serverHub.on("OnDeleteDocument", new SubscriptionHandler4<String, String, MeetingUser, String>() {
                @Override
                public void run(String name, String folderName, MeetingUser user, String serverTimestamp) {
                    printLog("OnDeleteDocument");
                    if (eventHubConnectionV2 != null) {
                        eventHubConnectionV2.onDeleteDocument(name, folderName, user, serverTimestamp);
                    }
                }
            }, String.class, String.class, MeetingUser.class, String.class);

            // The flag arrives as a Boolean object and is logged before it is forwarded.
            serverHub.on("OnSetWebConferenceStatus", new SubscriptionHandler3<Boolean, MeetingUser, String>() {
                @Override
                public void run(Boolean isConferenceOn, MeetingUser user, String serverTimestamp) {
                    printLog("OnSetWebConferenceStatus: with flag: " + isConferenceOn);
                    if (eventHubConnectionV2 != null) {
                        eventHubConnectionV2.onSetWebConferenceStatus(isConferenceOn, user, serverTimestamp);
                    }
                }
            }, Boolean.class, MeetingUser.class, String.class);
        } else {
            // Version-1 events carry element data as Gson's generic LinkedTreeMap of properties
            // rather than a typed model, so the listener reads the fields by key.
            serverHub.on("PageElementAdded", new SubscriptionHandler2<String, LinkedTreeMap>() {
                @Override
                public void run(String pageKey, LinkedTreeMap element) {
                    printLog("PageElementAdded");
                    if (eventHubConnectionV1 != null) {
                        eventHubConnectionV1.onPageElementAdded(pageKey, element);
                    }
                }
            }, String.class, LinkedTreeMap.class);

            // Identifies the removed element by page key and element key.
            serverHub.on("PageElementRemoved", new SubscriptionHandler2<String, String>() {
                @Override
                public void run(String pageKey, String elementKey) {
                    printLog("PageElementRemoved");
                    if (eventHubConnectionV1 != null) {
                        eventHubConnectionV1.onPageElementRemoved(pageKey, elementKey);
                    }
                }
            }, String.class, String.class);

            // The updated element comes as a full property map, passed along with its page key and
            // element key.
            serverHub.on("PageElementUpdated", new SubscriptionHandler3<String, String, LinkedTreeMap>() {
                @Override
                public void run(String pageKey, String elementKey, LinkedTreeMap element) {
                    printLog("PageElementUpdated");
                    if (eventHubConnectionV1 != null) {
                        eventHubConnectionV1.onPageElementUpdated(pageKey, elementKey, element);
                    }
                }
            }, String.class, String.class, LinkedTreeMap.class);

            // Version 1 uses the same StrokeData model for strokes as version 2.
            serverHub.on("WhiteboardDrawn", new SubscriptionHandler2<String, StrokeData>() {
                @Override
                public void run(String pageKey, StrokeData data) {
                    printLog("WhiteboardDrawn");
                    if (eventHubConnectionV1 != null) {
                        eventHubConnectionV1.onWhiteboardDrawn(pageKey, data);
                    }
                }
            }, String.class, StrokeData.class);

            // Single-argument events use SubscriptionHandler1 with only the page key.
            serverHub.on("WhiteboardPageSelected", new SubscriptionHandler1<String>() {
                @Override
                public void run(String pageKey) {
                    printLog("WhiteboardPageSelected");
                    if (eventHubConnectionV1 != null) {
                        eventHubConnectionV1.onWhiteboardPageSelected(pageKey);
                    }
                }
            }, String.class);

            // Passes along only the key of the deleted page.
            serverHub.on("WhiteboardPageDeleted", new SubscriptionHandler1<String>() {
                @Override
                public void run(String pageKey) {
                    printLog("WhiteboardPageDeleted");
                    if (eventHubConnectionV1 != null) {
                        eventHubConnectionV1.onWhiteboardPageDeleted(pageKey);
                    }
                }
            }, String.class);

            // Carries the source page key first and the new page key second.
            serverHub.on("WhiteboardPageCloned", new SubscriptionHandler2<String, String>() {
                @Override
                public void run(String pageKey, String newPageKey) {
                    printLog("WhiteboardPageCloned");
                    if (eventHubConnectionV1 != null) {
                        eventHubConnectionV1.onWhiteboardPageCloned(pageKey, newPageKey);
                    }
                }
            }, String.class, String.class);

            // Passes along only the key of the cleared whiteboard page.
            serverHub.on("WhiteboardCleared", new SubscriptionHandler1<String>() {
                @Override
                public void run(String pageKey) {
                    printLog("WhiteboardCleared");
                    if (eventHubConnectionV1 != null) {
                        eventHubConnectionV1.onWhiteboardCleared(pageKey);
                    }
                }
            }, String.class);

            // Has the same one-argument layout as WhiteboardCleared but calls a separate listener
            // method.
            serverHub.on("WhiteboardInksCleared", new SubscriptionHandler1<String>() {
                @Override
                public void run(String pageKey) {
                    printLog("WhiteboardInksCleared");
                    if (eventHubConnectionV1 != null) {
                        eventHubConnectionV1.onWhiteboardInksCleared(pageKey);
                    }
                }
            }, String.class);

            // Besides the hex colour, this event carries an Integer background value that is
            // passed through as it arrives.
            serverHub.on("WhiteboardBackgroundSet", new SubscriptionHandler3<String, String, Integer>() {
                @Override
                public void run(String pageKey, String hexColor, Integer background) {
                    printLog("WhiteboardBackgroundSet");
                    if (eventHubConnectionV1 != null) {
                        eventHubConnectionV1.onWhiteboardBackgroundSet(pageKey, hexColor, background);
                    }
                }
            }, String.class, String.class, Integer.class);
        }
    }

    /**
     * signalr4j's HubProxy.on(String, SubscriptionHandler5, ...) calls itself without end, so the
     * five-argument events are subscribed here, their arguments read with the connection's Gson.
     */
    private <E1, E2, E3, E4, E5> void on(HubProxy hub, String eventName, final SubscriptionHandler5<E1, E2, E3, E4, E5> handler,
                                         final Class<E1> c1, final Class<E2> c2, final Class<E3> c3, final Class<E4> c4, final Class<E5> c5) {
        // The connection field and its Gson are read each time an event arrives, and arguments 0
        // to 4 are converted to the given classes in order before the handler runs; fewer than
        // five arguments throws ArrayIndexOutOfBoundsException.
        hub.subscribe(eventName).addReceivedHandler(args -> handler.run(connection.getGson().fromJson(args[0], c1),
                connection.getGson().fromJson(args[1], c2), connection.getGson().fromJson(args[2], c3),
                connection.getGson().fromJson(args[3], c4), connection.getGson().fromJson(args[4], c5)));
    }

    @Override
    @SuppressLint("StaticFieldLeak")
    public synchronized void invokePageDrawAsync(String pageKey, StrokeData data, Runnable complete) {
        // While offline nothing is sent and complete never runs, so a caller waiting on complete
        // gets no signal.
        boolean isOffline = ConnectionManager.isOffline();
        if (!isOffline) {
            // Any exception thrown while sending is caught and ignored, and complete is not run in
            // that case either.
            try {
                printLog("invokePageDrawAsync");

                // Sends the page key and the stroke to the hub's PageDraw method; the Boolean
                // result itself is not passed on.
                SignalRFuture<Boolean> future = serverHub.invoke(Boolean.class, "PageDraw", pageKey, data)
                        .onError(new ErrorCallback() {
                            @Override
                            public void onError(Throwable error) {
                                error.printStackTrace();
                                // complete runs on failure as well as on success, so the caller
                                // learns only that the call has finished, not whether it worked.
                                complete.run();
                            }
                        })
                        .done(new Action<Boolean>() {
                            @Override
                            public void run(Boolean obj) throws Exception {
                                complete.run();
                            }
                        });
                future.wait();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public synchronized void invokeGetWhiteboardData(final EventGetData listener) {
        printLog("invokeGetWhiteboardData");

        // While offline nothing is sent and neither listener method is called.
        boolean isOffline = ConnectionManager.isOffline();
        if (!isOffline) {
            SignalRFuture<LinkedTreeMap> future;
            try {
                future = serverHub.invoke(LinkedTreeMap.class, "GetMeeting")
                        .onError(new ErrorCallback() {
                            @Override
                            public void onError(Throwable error) {
                                listener.onError(error);
                            }
                        })
                        .done(new Action<LinkedTreeMap>() {
                            @Override
                            public void run(LinkedTreeMap obj) {
                                listener.onComplete(obj);
                            }
                        });
                future.wait();
            } catch (Exception e) {
                // An IllegalMonitorStateException is dropped here; any other exception reaches the
                // listener's onError.
                if (!(e instanceof IllegalMonitorStateException)) {
                    listener.onError(e);
                }
            }
        }
    }

    @Override
    public synchronized void invokeGetUsers(final EventGetData listener) {
        printLog("invokeGetUsers");

        boolean isOffline = ConnectionManager.isOffline();
        if (!isOffline) {
           SignalRFuture<LinkedTreeMap> future;
            try {
                future = serverHub.invoke(LinkedTreeMap.class, "GetUsers")
                        .onError(new ErrorCallback() {
                            @Override
                            public void onError(Throwable error) {
                                listener.onError(error);
                            }
                        })
                        .done(new Action<LinkedTreeMap>() {
                            @Override
                            public void run(LinkedTreeMap obj) {
                                listener.onComplete(obj);
                            }
                        });
                future.wait();
            } catch (Exception e) {
                if (!(e instanceof IllegalMonitorStateException)) {
                    listener.onError(e);
                }
            }
        }
    }


    private String getClientTimestamp() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.'0+00:00'", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("gmt"));
        return format.format(new Date(System.currentTimeMillis()));
    }

    @Override
    public synchronized void invokeAddDocument(String name, String folderName, String clientTimestamp, final EventResult listener) {
        printLog("invokeAddDocument");
        boolean isOffline = ConnectionManager.isOffline();
        if (!isOffline) {
            SignalRFuture<Boolean> future;
            try {
                future = serverHub.invoke(Boolean.class, "AddDocument", name, folderName)
                        .onError(new ErrorCallback() {
                            @Override
                            public void onError(Throwable error) {
                                listener.onError(error);
                            }
                        })
                        .done(new Action<Boolean>() {
                            @Override
                            public void run(Boolean obj) {
                                listener.onComplete(obj);
                            }
                        });
                future.wait();
            } catch (Exception e) {
                if (!(e instanceof IllegalMonitorStateException)) {
                    listener.onError(e);
                }
            }
        }
    }

    @Override
    public synchronized void invokeSetDocumentFile(String name, String folderName, String fileId, String clientTimestamp, final EventResult listener) {
        printLog("invokeSetDocumentFile");
        boolean isOffline = ConnectionManager.isOffline();
        if (!isOffline) {
            SignalRFuture<Boolean> future;
            try {
                future = serverHub.invoke(Boolean.class, "SetDocumentFile", name, folderName, fileId)
                        .onError(new ErrorCallback() {
                            @Override
                            public void onError(Throwable error) {
                                listener.onError(error);
                            }
                        })
                        .done(new Action<Boolean>() {
                            @Override
                            public void run(Boolean obj) {
                                listener.onComplete(obj);
                            }
                        });
                future.wait();
            } catch (Exception e) {
                if (!(e instanceof IllegalMonitorStateException)) {
                    listener.onError(e);
                }
            }
        }
    }

    @Override
    public synchronized void invokeDeleteDocument(String name, String folderName, String fileId, String clientTimestamp, final EventResult listener) {
        printLog("invokeDeleteDocument");
        boolean isOffline = ConnectionManager.isOffline();
        if (!isOffline) {
            SignalRFuture<Boolean> future;
            try {
                future = serverHub.invoke(Boolean.class, "DeleteDocument", name, folderName, fileId)
                        .onError(new ErrorCallback() {
                            @Override
                            public void onError(Throwable error) {
                                listener.onError(error);
                            }
                        })
                        .done(new Action<Boolean>() {
                            @Override
                            public void run(Boolean obj) {
                                listener.onComplete(obj);
                            }
                        });
                future.wait();
            } catch (Exception e) {
                if (!(e instanceof IllegalMonitorStateException)) {
                    listener.onError(e);
                }
            }
        }
    }

    @Override
    public synchronized void invokeAddElementToPage(String pageKey, ElementInfo elementInfo, String clientTimestamp, final EventResult listener) {
        printLog("invokeAddElementToPage");
        boolean isOffline = ConnectionManager.isOffline();
        if (!isOffline) {
            SignalRFuture<Boolean> future;
            try {
                future = serverHub.invoke(Boolean.class, "AddElementToPage", pageKey, elementInfo)
                        .onError(new ErrorCallback() {
                            @Override
                            public void onError(Throwable error) {
                                listener.onError(error);
                            }
                        })
                        .done(new Action<Boolean>() {
                            @Override
                            public void run(Boolean obj) {
                                listener.onComplete(obj);
                            }
                        });

                future.wait();
            } catch (Exception e) {
                if (!(e instanceof IllegalMonitorStateException)) {
                    listener.onError(e);
                }
            }
        }
    }

    @Override
    public synchronized void invokeSetPageElementFiles(String pageKey, String elementKey, String fileId, String pdfFileId, String clientTimestamp, final EventResult listener) {
        printLog("invokeSetPageElementFiles");
        boolean isOffline = ConnectionManager.isOffline();
        if (!isOffline) {
            SignalRFuture<Boolean> future;
            try {
                // A null PDF id is replaced with the fixed all-zero GUID string, so the server
                // always receives four non-null strings.
                if (pdfFileId == null) pdfFileId = "00000000-0000-0000-0000-000000000000";
                future = serverHub.invoke(Boolean.class, "SetPageElementFiles", pageKey, elementKey, fileId, pdfFileId)
                        .onError(new ErrorCallback() {
                            @Override
                            public void onError(Throwable error) {
                                listener.onError(error);
                            }
                        })
                        .done(new Action<Boolean>() {
                            @Override
                            public void run(Boolean obj) {
                                listener.onComplete(obj);
                            }
                        });

                future.wait();
            } catch (Exception e) {
                if (!(e instanceof IllegalMonitorStateException)) {
                    listener.onError(e);
                }
            }
        }
    }

    @Override
    public synchronized void invokeDeleteElementFromPage(String pageKey, String elementKey, String clientTimestamp, final EventResult listener) {
        printLog("invokeDeleteElementFromPage");
        boolean isOffline = ConnectionManager.isOffline();
        if (!isOffline) {
            SignalRFuture<Boolean> future;
            try {
                future = serverHub.invoke(Boolean.class, "DeleteElementFromPage", pageKey, elementKey)
                        .onError(new ErrorCallback() {
                            @Override
                            public void onError(Throwable error) {
                                listener.onError(error);
                            }
                        })
                        .done(new Action<Boolean>() {
                            @Override
                            public void run(Boolean obj) {
                                listener.onComplete(obj);
                            }
                        });

                future.wait();
            } catch (Exception e) {
                if (!(e instanceof IllegalMonitorStateException)) {
                    listener.onError(e);
                }
            }
        }
    }

    @Override
    public synchronized void invokeUpdatePageElement(String pageKey, String elementKey, ElementState elementState, String clientTimestamp, final EventResult listener) {
        printLog("invokeUpdatePageElement");
        boolean isOffline = ConnectionManager.isOffline();
        if (!isOffline) {
            SignalRFuture<Boolean> future;
            try {
                future = serverHub.invoke(Boolean.class, "UpdatePageElement", pageKey, elementKey, elementState)
                        .onError(new ErrorCallback() {
                            @Override
                            public void onError(Throwable error) {
                                if (listener != null) {
                                    listener.onError(error);
                                }
                            }
                        })
                        .done(new Action<Boolean>() {
                            @Override
                            public void run(Boolean obj) {
                                if (listener != null) {
                                    listener.onComplete(obj);
                                }
                            }
                        });
                future.wait();
            } catch (Exception e) {
                if (!(e instanceof IllegalMonitorStateException)) {
                    if (listener != null) {
                        listener.onError(e);
                    }
                }
            }
        }
    }

    @Override
    public synchronized void invokeSetPageBackground(String pageKey, String hexcolor, final EventResult listener) {
        printLog("SetPageBackground");
        boolean isOffline = ConnectionManager.isOffline();
        if (!isOffline) {
            SignalRFuture<Boolean> future;
            try {
                future = serverHub.invoke(Boolean.class, "SetPageBackground", pageKey, hexcolor)
                        .onError(new ErrorCallback() {
                            @Override
                            public void onError(Throwable error) {
                                listener.onError(error);
                            }
                        })
                        .done(new Action<Boolean>() {
                            @Override
                            public void run(Boolean obj) {
                                listener.onComplete(obj);
                            }
                        });
                future.wait();
            } catch (Exception e) {
                if (!(e instanceof IllegalMonitorStateException)) {
                    listener.onError(e);
                }
            }
        }
    }

    @Override
    public synchronized void invokeSetWebConferenceStatus(Boolean isOn, final EventResult listener) {
        printLog("invokeSetWebConferenceStatus");
        boolean isOffline = ConnectionManager.isOffline();
        if (!isOffline) {
            SignalRFuture<Boolean> future;
            try {
                future = serverHub.invoke(Boolean.class, "SetWebConferenceStatus", isOn)
                        .onError(new ErrorCallback() {
                            @Override
                            public void onError(Throwable error) {
                                listener.onError(error);
                            }
                        })
                        .done(new Action<Boolean>() {
                            @Override
                            public void run(Boolean obj) {
                                listener.onComplete(obj);
                            }
                        });
                future.wait();
            } catch (Exception e) {
                if (!(e instanceof IllegalMonitorStateException)) {
                    listener.onError(e);
                }
            }
        }
    }

    @Override
    public synchronized void invokeSelectPage(String pageKey, final EventResult listener) {
        printLog("invokeSelectPage");
        boolean isOffline = ConnectionManager.isOffline();
        if (!isOffline) {
            SignalRFuture<Boolean> future;
            try {
                future = serverHub.invoke(Boolean.class, "SelectPage", pageKey)
                        .onError(new ErrorCallback() {
                            @Override
                            public void onError(Throwable error) {
                                listener.onError(error);
                            }
                        })
                        .done(new Action<Boolean>() {
                            @Override
                            public void run(Boolean obj) {
                                listener.onComplete(obj);
                            }
                        });
                future.wait();
            } catch (Exception e) {
                if (!(e instanceof IllegalMonitorStateException)) {
                    listener.onError(e);
                }
            }
        }
    }

    @Override
    public synchronized void invokeDeletePage(String pageKey, final EventResult listener) {
        printLog("invokeDeletePage");
        boolean isOffline = ConnectionManager.isOffline();
        if (!isOffline) {
            SignalRFuture<Boolean> future;
            try {
                future = serverHub.invoke(Boolean.class, "DeletePage", pageKey)
                        .onError(new ErrorCallback() {
                            @Override
                            public void onError(Throwable error) {
                                listener.onError(error);
                            }
                        })
                        .done(new Action<Boolean>() {
                            @Override
                            public void run(Boolean obj) {
                                listener.onComplete(obj);
                            }
                        });
                future.wait();
            } catch (Exception e) {
                if (!(e instanceof IllegalMonitorStateException)) {
                    listener.onError(e);
                }
            }
        }
    }

    @Override
    public synchronized void invokeClearPage(String pageKey, final EventResult listener) {
        printLog("invokeClearPage");
        boolean isOffline = ConnectionManager.isOffline();
        if (!isOffline) {
            SignalRFuture<Boolean> future;
            try {
                future = serverHub.invoke(Boolean.class, "ClearPage", pageKey)
                        .onError(new ErrorCallback() {
                            @Override
                            public void onError(Throwable error) {
                                listener.onError(error);
                            }
                        })
                        .done(new Action<Boolean>() {
                            @Override
                            public void run(Boolean obj) {
                                listener.onComplete(obj);
                            }
                        });
                future.wait();
            } catch (Exception e) {
                if (!(e instanceof IllegalMonitorStateException)) {
                    listener.onError(e);
                }
            }
        }
    }

    @Override
    public synchronized void invokeClonePage(String pageKey, String newPageKey, final EventResult listener) {
        printLog("invokeClonePage");
        boolean isOffline = ConnectionManager.isOffline();
        if (!isOffline) {
            SignalRFuture<Boolean> future;
            try {
                future = serverHub.invoke(Boolean.class, "ClonePage", pageKey, newPageKey)
                        .onError(new ErrorCallback() {
                            @Override
                            public void onError(Throwable error) {
                                listener.onError(error);
                            }
                        })
                        .done(new Action<Boolean>() {
                            @Override
                            public void run(Boolean obj) {
                                listener.onComplete(obj);
                            }
                        });
                future.wait();
            } catch (Exception e) {
                if (!(e instanceof IllegalMonitorStateException)) {
                    listener.onError(e);
                }
            }
        }
    }

    @Override
    public synchronized void invokeSetPageThumb(String pageKey, String fileId, final EventResult listener) {
        printLog("invokeSetPageThumb");
        boolean isOffline = ConnectionManager.isOffline();
        if (!isOffline) {
            SignalRFuture<Boolean> future;
            try {
                future = serverHub.invoke(Boolean.class, "SetPageThumb", pageKey, fileId)
                        .onError(new ErrorCallback() {
                            @Override
                            public void onError(Throwable error) {
                                listener.onError(error);
                            }
                        })
                        .done(new Action<Boolean>() {
                            @Override
                            public void run(Boolean obj) {
                                listener.onComplete(obj);
                            }
                        });
                future.wait();
            } catch (Exception e) {
                if (!(e instanceof IllegalMonitorStateException)) {
                    listener.onError(e);
                }
            }
        }
    }

    @Override
    public synchronized void invokeGetMeetingPage(String pageKey, final EventGetData listener) {
        printLog("invokeGetMeetingPage");

        boolean isOffline = ConnectionManager.isOffline();
        if (!isOffline) {
            SignalRFuture<LinkedTreeMap> future;
            try {
                // The listener's own methods are used as the callbacks, so a failure or a result
                // reaches it directly.
                future = serverHub.invoke(LinkedTreeMap.class, "GetMeetingPage", pageKey)
                        .onError(listener::onError)
                        .done(listener::onComplete);
                future.wait();
            } catch (Exception e) {
                if (!(e instanceof IllegalMonitorStateException)) {
                    listener.onError(e);
                }
            }
        }
    }

    @Override
    public synchronized void invokeRetrievePageData(final String pageKey, final EventGetData listener, boolean continueIfNotRetrieved) {
        printLog("invokeGetMeetingPage");
        boolean isOffline = ConnectionManager.isOffline();
        if (!isOffline) {
            // A non-empty stored version means the choice can be made now without asking the
            // server.
            if (!TextUtils.isEmpty(lastKnownServerVersion)){
                // Equal versions count as supported: "2.0.7002.32924" compares as 0 and takes the
                // GetMeetingPage path, while "2.0.7001.99999" compares below and falls back to
                // GetMeeting.
                if (compareVersions(lastKnownServerVersion, MINIMUM_GET_MEETING_SERVER_VERSION) >= 0) {
                    // invokeGetMeetingPage is synchronized on the same object; calling it while
                    // already holding the lock works because Java monitors are reentrant.
                    invokeGetMeetingPage(pageKey, new EventGetData() {

                        @Override
                        public void onComplete(LinkedTreeMap obj) {
                            Log.d(TAG, "DATA FROM PAGE: " + obj);
                            if (obj != null) {
                                //page info
                                LinkedTreeMap data = (LinkedTreeMap) obj.get("Item1");
                                if (data != null) {
                                    listener.onComplete(data);
                                    return;
                                }
                            }

                            // A null result or a missing "Item1" is turned into an empty map, so
                            // the listener gets onComplete rather than onError.
                            listener.onComplete(new LinkedTreeMap());
                        }

                        @Override
                        public void onError(Throwable error) {
                            listener.onError(error);
                        }
                    });
                } else {
                    // Older servers lack GetMeetingPage, so the whole meeting is fetched and the
                    // page is picked out of it by key.
                    invokeGetWhiteboardData(new EventGetData() {
                        @Override
                        public void onComplete(LinkedTreeMap obj) {
                            // The page is found at Item1, then Pages, then the page key; each
                            // level is checked for null before it is used.
                            LinkedTreeMap data = (LinkedTreeMap) obj.get("Item1");
                            if (data != null) {
                                LinkedTreeMap pages = (LinkedTreeMap) data.get("Pages");
                                if (pages != null) {
                                    LinkedTreeMap pageData = (LinkedTreeMap) pages.get(pageKey);
                                    if (pageData != null) {
                                        listener.onComplete(pageData);
                                        return;
                                    }
                                }
                            }

                            // If any level is missing, the listener receives an empty map instead
                            // of an error.
                            listener.onComplete(new LinkedTreeMap());
                        }

                        @Override
                        public void onError(Throwable error) {
                            listener.onError(error);
                        }
                    });
                }
            } else {
                // With no known version, one Version request is made and the lookup is repeated.
                if (continueIfNotRetrieved) {
                    invokeServerVersionAndUpdate(new EventResult() {
                        @Override
                        public void onComplete(boolean success) {
                            // Passing false means that, if the version is still empty after the
                            // request, the repeated call reports an error instead of asking again,
                            // so at most one extra Version request is made.
                            invokeRetrievePageData(pageKey, listener, false);
                        }

                        @Override
                        public void onError(Throwable error) {
                            listener.onError(error);
                        }

                    });
                } else {
                    // Reached when the version is unknown and no retry is allowed; the listener
                    // gets onError with this fixed message.
                    listener.onError(new Exception("Could not retrieve server version"));
                }
            }
        }
    }

    /**
     * Fetches the server version and stores it for invokeRetrievePageData; unlike the other invoke
     * methods it has no offline check, so while offline or before connect it still tries and
     * reports the failure through onError.
     */
    public synchronized  void invokeServerVersionAndUpdate(final EventResult listener){
        printLog("invokeServerVersionAndUpdate");
        try {
            SignalRFuture<String> future = serverHub.invoke(String.class, "Version")
                    .done(obj -> {
                        // The version is stored before onComplete(true) runs, so a caller that
                        // retries from onComplete sees the new value.
                        lastKnownServerVersion = obj;
                        listener.onComplete(true);
                    })
                    .onError(listener::onError);
            future.wait();
        } catch (Exception e){
            // An IllegalMonitorStateException is dropped here; any other exception, including one
            // from a null serverHub, reaches onError.
            if (!(e instanceof IllegalMonitorStateException)) listener.onError(e);
        }
    }

    /**
     * Logs through android.util.Log with the invoke tag, adding whole seconds since the epoch
     * before the message.
     */
    private void printLog(String log) {
        Log.d(CODE_INVOKE_DEBUG, System.currentTimeMillis()/1000 + " " + log);
    }

    @Override
    public void invokeAddRoleToUsers(String[] personUniqueIds, Role role, final EventResult listener) {
        boolean isOffline = ConnectionManager.isOffline();
        if (!isOffline) {
            SignalRFuture<Boolean> future;
            try {
                future = serverHub.invoke(Boolean.class, "AddRoleToUsers", personUniqueIds, role.getRoleName())
                        .onError(error -> listener.onError(error))
                        .done(obj -> listener.onComplete(obj));
                future.wait();
            } catch (Exception e) {
                if (!(e instanceof IllegalMonitorStateException)) {
                    // Only exceptions other than IllegalMonitorStateException are logged here
                    // through LogUtil and passed on to the listener.
                    LogUtil.e("invokeAddRoleToUsers", e);
                    listener.onError(e);
                }
            }
        }
    }

    @Override
    public void invokeRemoveRoleFromUsers(String[] personUniqueIds, Role role, final EventResult listener) {
        boolean isOffline = ConnectionManager.isOffline();
        if (!isOffline) {
            SignalRFuture<Boolean> future;
            try {
                future = serverHub.invoke(Boolean.class, "RemoveRoleFromUsers", personUniqueIds, role.getRoleName())
                        .onError(error -> listener.onError(error))
                        .done(obj -> listener.onComplete(obj));
                future.wait();
            } catch (Exception e) {
                if (!(e instanceof IllegalMonitorStateException)) {
                    LogUtil.e("RemoveRoleFromUsers", e);
                    listener.onError(e);
                }
            }
        }
    }

    /**
     * Logs through LogUtil with the event tag, adding the same seconds-since-epoch prefix as
     * printLog.
     */
    private void printLogEvent(String log) {
        LogUtil.d(CODE_EVENT_DEBUG, System.currentTimeMillis()/1000 + " " + log);
    }
}
