/*
 * Retrofit endpoints under api/files: a multipart upload, a download by file id, and a size
 * pre-check. Each call takes the Authorization header value and returns the raw ResponseBody.
 */
package com.norronix.workspace.network.services;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

public interface FileService {
    @Multipart
    @POST("api/files")
    Call<ResponseBody> upload(@Header("Authorization") String auth, @Part MultipartBody.Part file);

    @GET("api/files/{FileId}")
    Call<ResponseBody> download(@Header("Authorization") String auth, @Path("FileId") String fileId);

    /**
     * The byte count becomes a path segment, so 1048576 requests api/files/CanPostFile/1048576.
     */
    @GET("api/files/CanPostFile/{bytes}")
    Call<ResponseBody> canPostFile(@Header("Authorization") String auth, @Path("bytes") long bytesCount);
}
