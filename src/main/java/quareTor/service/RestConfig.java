/*
 * Shared constants for an HTTP client: the service base address, request header names and the JSON
 * content type.
 */
package quareTor.service;

import okhttp3.MediaType;

public class RestConfig {
    public static final String BASE_URL = "https://api.service.example/v1/";

    public static final String ACCEPT = "accept";
    public static final String CONTENT_LENGTH = "Content-Length";
    public static final String AUTHORIZATION = "Authorization";
    public static final String JSON = "application/json";
    /**
     * OkHttp's parsed form of the JSON string above, built once when the class loads.
     */
    public static final MediaType MEDIA_TYPE = MediaType.get("application/json");
}
