/*
 * Reply model for the SDK configuration call, holding status, error code and message, and a nested
 * Data with client id, version, platform, SDK mode and API version.
 */
package vn.garritia.sdk.data.model;

public class ConfigResponse {
    /**
     * These fields carry no Gson annotations, so their JSON keys are the field names themselves,
     * for example error_code and clientId.
     */
    private boolean status;
    private Integer error_code;
    private String error_message;
    private Data data;

    public boolean getStatus() {
        return status;
    }

    public Integer getErrorCode() {
        return error_code;
    }

    public String getMessage() {
        return error_message;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private String clientId;
        private String version;
        private String platform;
        private String sdkMode;
        private String apiVersion;

        public String getClientId() {
            return clientId;
        }

        public String getVersion() {
            return version;
        }

        public String getPlatform() {
            return platform;
        }

        public String getSdkMode() {
            return sdkMode;
        }

        public String getApiVersion() {
            return apiVersion;
        }
    }
}
