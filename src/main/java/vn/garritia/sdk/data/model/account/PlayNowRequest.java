/*
 * Quick-play request body whose field names are the JSON keys, with attribution nested as an
 * AppsFlyerSource object.
 */
package vn.garritia.sdk.data.model.account;

@SuppressWarnings("unused")
public class PlayNowRequest {
    public String device_id;
    public String type;
    public String client_id;
    public AppsFlyerSource appsflyer_source;
}
