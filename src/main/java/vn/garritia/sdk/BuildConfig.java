package vn.garritia.sdk;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "vn.garritia.sdk";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2601121;
  public static final String VERSION_NAME = "1.2.2";
  public static final String END_POINT_PROD = "https://id-api.gameportal.example/";
  public static final String END_POINT_STAG = "https://api.staging.gamevendor.example/id/vihub-api/";
  public static final String END_POINT_DEV = "https://api.dev.gamevendor.example/id/vihub-api/";
  public static final String END_POINT_PAYMENT_PROD = "https://payment-api.gameportal.example/";
  public static final String END_POINT_PAYMENT_DEV = "https://api.dev.gamevendor.example/pay/vipayment-api/";
  public static final String END_POINT_PAYMENT_STAG = "https://api.staging.gamevendor.example/pay/vipayment-api/";
  public static final String SDK_CONTROL_CENTER_BASE_URL = "https://sdk-api.gameportal.example/control-center/";
}
