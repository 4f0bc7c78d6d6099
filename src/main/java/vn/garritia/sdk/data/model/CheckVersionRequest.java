/*
 * Request body for a version check, sent as platform, version and client_id fields.
 */
package vn.garritia.sdk.data.model;

public class CheckVersionRequest {
    public String platform;
    public String version;
    public String client_id;
}
