package com.obrazo.alarmnew.api;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.mime.MultipartTypedOutput;

public interface ObrazoErrorReportApiService {

    /**
     * Multipart upload to a fixed path on the report server; brand, version and username are sent
     * as headers.
     */
    @POST("/api/debug/upload")
    Response upload(@Body MultipartTypedOutput multipartTypedOutput,
                    @Header("Skyresponse-Brand") String brand,
                    @Header("Skyresponse-Version") String version,
                    @Header("Skyresponse-Username") String username);

}
