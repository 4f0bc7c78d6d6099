/*
 * Lists nine screen names; reordering the constants changes their ordinal values, and renaming one
 * changes its name() result.
 */
package vn.garritia.sdk.utils;

public enum TrackingScreenName {
    UpgradeAccountScreen,
    UpdateUserInfoScreen,
    ChangePassScreen,
    UpdateLanguageScreen,
    UserSettingScreen,
    CloseAccount,
    UpdateAvatar,
    VerifyScreen,
    AccountLinkingScreen
}
