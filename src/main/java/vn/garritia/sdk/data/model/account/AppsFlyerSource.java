/*
 * Attribution object nested under appsflyer_source in the play-now, register and social request
 * bodies.
 */
package vn.garritia.sdk.data.model.account;

public class AppsFlyerSource {
    public String media_source;
    public String af_status;
    public String campaign;
}
