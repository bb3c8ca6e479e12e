/*
 * Downloads files from, and uploads files to, the server's file service through Retrofit, and
 * reports each outcome to an OnFileServiceEvent callback. Each call builds its own OkHttp client
 * against ConnectionManager's current URL and sends a bearer token from ConnectionManager; all
 * these clients share one retry interceptor. Downloads first confine the file ID to the app's
 * files directory and, when Configuration.CACHE_FILE is set, reuse a file already stored there;
 * otherwise FileUtil writes the response body under that ID. Uploads send the file as multipart
 * form data, after a size pre-check on servers at version 3.1 or later, and report the file ID the
 * server returns.
 */
package com.norronix.workspace.core;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.norronix.workspace.R;
import com.norronix.workspace.config.Configuration;
import com.norronix.workspace.model.CodeError;
import com.norronix.workspace.network.CommunicationsCenter;
import com.norronix.workspace.network.services.FileService;
import com.norronix.workspace.utils.FileUtil;
import com.norronix.workspace.utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;

public class FileServiceManager {
    private static final String TAG = "FileServiceManager";
    /**
     * Shared by every client this instance builds. It re-sends the same request while the response
     * is unsuccessful, so a failing call can reach the server several times.
     */
    private Interceptor retryInterceptor = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            Response response = chain.proceed(request);
            int tryCount = 0;
            int maxLimit = 5;
            // A 404 is returned at once, since repeating it would not help. For a server that
            // answers 500 every time, there is one first attempt plus 5 retries, so 6 requests,
            // and the sixth response is returned to Retrofit as it is.
            while (!response.isSuccessful() && response.code() != 404 && tryCount < maxLimit) {
                tryCount++;
                // The previous response is closed before the request is sent again, so its body
                // and connection are released rather than left open.
                response.close();
                response = chain.proceed(request);
            }
            return response;
        }
    };

    /**
     * Asynchronous: the result arrives later through onComplete or onError, with the file ID as
     * the completion value. Only a null ID gives a non-empty error message; every other failure
     * reports an empty string.
     */
    public void download(final Context context, final String fileId, final OnFileServiceEvent onFileServiceEvent) {

        if (fileId == null) {
            onFileServiceEvent.onError("File ID null");
            return;
        }

        // Rejects IDs that would resolve outside the files directory before anything is read or
        // written under that name.
        if (!isWithinFilesDir(context, fileId)) {
            onFileServiceEvent.onError("");
            return;
        }

        // With caching on, an existing file of that name counts as done and no request is made, so
        // a stale copy is never refreshed here.
        if (Configuration.CACHE_FILE) {
            //Check if the file was already downloaded
            File file = new File(context.getFilesDir(), fileId);
            if (file.exists()) {
                onFileServiceEvent.onComplete(fileId);
                return;
            }
        }

        try {

            LogUtil.d("download() fileId: " + fileId);

            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.NONE);

            // A new client is built for every call. The timeouts are longer than the connect
            // timeout because file bodies can be large.
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(logging)
                    .addInterceptor(retryInterceptor)
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .build();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(ConnectionManager.getCurrentUrl())
                    .client(client)
                    .build();

            FileService fileService = retrofit.create(FileService.class);

            // Produces a header value of the form "Bearer <token>", using whatever token
            // ConnectionManager holds at the time of the call.
            String authorization = String.format(Locale.getDefault(), "Bearer %s", ConnectionManager.getCurrentAuthToken());

            Call<ResponseBody> call = fileService.download(authorization, fileId);
            call.enqueue(new Callback<ResponseBody>() {

                @Override
                public void onResponse(@NonNull Call<ResponseBody> call, @NonNull retrofit2.Response<ResponseBody> response) {

                    // Success needs both a 2xx status and a body. The file only counts as complete
                    // once FileUtil reports that it was written to disk.
                    if (response.isSuccessful() && response.body() != null) {
                        boolean writeResponseBodyToDisk = FileUtil.writeResponseBodyToDisk(context, response.body(), fileId);
                        if (writeResponseBodyToDisk) {
                            onFileServiceEvent.onComplete(fileId);
                        } else {
                            onFileServiceEvent.onError("");
                        }
                    } else {
                        LogUtil.d("download() Error response: " + response);
                        onFileServiceEvent.onError("");
                    }

                }

                @Override
                public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                    LogUtil.d("download()", t.getMessage());
                    onFileServiceEvent.onError("");
                }

            });
        } catch (Exception e) {
            LogUtil.d("download()", e.getMessage());
            onFileServiceEvent.onError("");
        }
    }

    /**
     * Blocking variant: writes the file as download does and returns whether it is there. On
     * Android's main thread, the network call throws and this returns false.
     */
    boolean downloadSync(final Context context, final String fileId) {

        // Applies the same null, path and cache checks as download, but answers with false or true
        // instead of calling a callback.
        if (fileId == null) {
            return false;
        }

        if (!isWithinFilesDir(context, fileId)) {
            return false;
        }

        if (Configuration.CACHE_FILE) {
            //Check if the file was already downloaded
            File file = new File(context.getFilesDir(), fileId);
            if (file.exists()) {
                return true;
            }
        }

        try {
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.NONE);

            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(logging)
                    .addInterceptor(retryInterceptor)
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .build();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(ConnectionManager.getCurrentUrl())
                    .client(client)
                    .build();

            FileService fileService = retrofit.create(FileService.class);

            String authorization = String.format(Locale.getDefault(), "Bearer %s", ConnectionManager.getCurrentAuthToken());

            Call<ResponseBody> call = fileService.download(authorization, fileId);
            // Blocks until the response arrives or the timeouts expire. Any exception thrown here
            // or while writing is caught below and becomes false.
            retrofit2.Response<ResponseBody> response = call.execute();
            // The && operators short-circuit, so the disk write runs only for a successful
            // response that has a body.
            return response.isSuccessful() && response.body() != null && FileUtil.writeResponseBodyToDisk(context, response.body(), fileId);

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Compares canonical paths, so "." and ".." segments and symbolic links are resolved first.
     * For example, "abc" gives <files>/abc and passes, while "../abc" resolves to the parent of
     * the files directory and fails.
     */
    private static boolean isWithinFilesDir(Context context, String fileId) {
        try {
            File base = context.getFilesDir().getCanonicalFile();
            File target = new File(base, fileId).getCanonicalFile();
            // Appending the separator stops a sibling directory whose name merely starts with the
            // same text from matching. It also rejects an ID that resolves to the files directory
            // itself.
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Looks up the MIME type from the extension of the path. The result is null when the extension
     * is unknown to MimeTypeMap, and the caller then substitutes application/octet-stream.
     */
    private String getMimeType(String url) {
        String type = null;
        String extension;
        try {
            extension = MimeTypeMap.getFileExtensionFromUrl(url);
            if (extension != null) {
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
        } catch (Exception e) {
            type = "application/octet-stream";
        }
        return type;
    }

    /**
     * Asynchronous like download, but the value passed to onComplete is the server-assigned file
     * ID, not a local name. The client here follows redirects, including redirects between HTTP
     * and HTTPS.
     */
    public void upload(final Context context, File file, final OnFileServiceEvent onFileServiceEvent) {
        try {
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            // BASIC keeps the Authorization header out of the log
            logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(logging)
                    .addInterceptor(retryInterceptor)
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(240, TimeUnit.SECONDS)
                    .readTimeout(240, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .followRedirects(true)
                    .followSslRedirects(true)
                    .build();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(ConnectionManager.getCurrentUrl())
                    .client(client)
                    .build();

            final FileService fileService = retrofit.create(FileService.class);

            // create RequestBody instance from file
            final String mimeType = getMimeType(file.getAbsolutePath());
            // The file is read when the request is written, not here, so a file changed before
            // sending is uploaded as it is at that point.
            final RequestBody requestFile =
                    RequestBody.create(
                            MediaType.parse(mimeType == null ? "application/octet-stream" : mimeType),
                            file
                    );

            // MultipartBody.Part is used to send also the actual file name
            final MultipartBody.Part body =
                    MultipartBody.Part.createFormData("attachment", file.getName(), requestFile);

            // The same header string serves both the size check and the upload call.
            final String authorization = String.format(Locale.getDefault(), "Bearer %s", ConnectionManager.getCurrentAuthToken());

            //obtain server version
            String serverVersion = CommunicationsCenter.getLastKnownServerVersion();
            LogUtil.d(TAG, "Server version: " + serverVersion);

            // Servers reporting version "3.1" or above, compared part by part as numbers,
            // first get a size pre-check. Servers with no known version go straight to the upload.
            if (!TextUtils.isEmpty(serverVersion) && CommunicationsCenter.compareVersions(serverVersion, "3.1") >= 0) {
                Call<ResponseBody> canPostCall;
                LogUtil.d(TAG, "Requesting permission to post file");
                // Sends the file size in bytes so the server can refuse the upload before any
                // content is transferred.
                canPostCall = fileService.canPostFile(authorization, file.length());
                canPostCall.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull retrofit2.Response<ResponseBody> response) {
                        // Retrofit gives a null body() for non-2xx responses, so a refusal is read
                        // from errorBody() below.
                        if (response.body() != null && response.isSuccessful()) {
                            requestUploadFile(fileService, authorization, body, onFileServiceEvent);
                        } else {
                            LogUtil.d(TAG, "Response while checking if the user can post resulted in a error: " + response.message());
                            String errorMsg = "";
                            Gson gson = new Gson();
                            ResponseBody responseError = response.errorBody();
                            if (responseError != null) {
                                try {
                                    // string() reads the whole error body and closes it, so it can
                                    // only be read once.
                                    String errorBody = responseError.string();
                                    LogUtil.d(TAG, errorBody);
                                    // An empty body makes Gson return null, which leads to the
                                    // empty-message branch. Malformed JSON throws
                                    // JsonSyntaxException, which is caught below.
                                    CodeError codeError = gson.fromJson(errorBody, CodeError.class);
                                    if (codeError != null) {
                                        LogUtil.d(TAG, "ErrorCode: " + codeError.getErrorCode() + " - ErrorMessage: " + codeError.getMessage());
                                        // Codes 600 and 601 become the quota messages for meeting
                                        // and user storage. Any other or missing code leaves the
                                        // message empty.
                                        if (String.valueOf(600).equalsIgnoreCase(codeError.getErrorCode())) {
                                            errorMsg = context.getString(R.string.error_check_storage_quota_for_meeting);
                                        } else if (String.valueOf(601).equalsIgnoreCase(codeError.getErrorCode())) {
                                            errorMsg = context.getString(R.string.error_check_storage_quota_for_user);
                                        }
                                    } else {
                                        errorMsg = "";
                                    }
                                } catch (IOException | JsonSyntaxException e) {
                                    //error reading the response, or a body that is not an error object
                                    e.printStackTrace();
                                    errorMsg = "";
                                }
                            }
                            // Every refusal reaches onError, carrying a quota message only for
                            // codes 600 and 601.
                            onFileServiceEvent.onError(errorMsg);
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                        LogUtil.d(TAG, "Error while checking if the user can post the file: " + t.getMessage());
                        onFileServiceEvent.onError("");
                    }
                });
            } else {
                // Reached for servers whose version is unknown or below 3.1; the upload goes ahead
                // without a size check.
                requestUploadFile(fileService, authorization, body, onFileServiceEvent);
            }
        } catch (Exception e) {
            // Catches failures while preparing the request, such as an unusable base URL, and
            // reports them with an empty message.
            onFileServiceEvent.onError("");
        }
    }

    /**
     * Performs the actual multipart upload and expects the server to reply with a JSON array whose
     * first object carries the new ID.
     */
    private void requestUploadFile(FileService fileService, String authorization, MultipartBody.Part body, final OnFileServiceEvent onFileServiceEvent) {
        Call<ResponseBody> call;
        call = fileService.upload(authorization, body);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull retrofit2.Response<ResponseBody> response) {

                if (response.body() != null && response.isSuccessful()) {
                    try {
                        // A body of [{"FileId":"abc"}] yields onComplete("abc"). An empty array, a
                        // missing FileId key or text that is not JSON throws and becomes
                        // onError("").
                        JSONArray jsonArray = new JSONArray(response.body().string());
                        JSONObject jsonObject = jsonArray.getJSONObject(0);
                        onFileServiceEvent.onComplete(jsonObject.getString("FileId"));
                    } catch (Exception e) {
                        onFileServiceEvent.onError("");
                    }
                } else {
                    onFileServiceEvent.onError("");
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                onFileServiceEvent.onError("");
            }
        });
    }
}
