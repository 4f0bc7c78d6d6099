/*
 * Three providers; values() and ordinal() follow the declared order FACEBOOK, GOOGLE, APPLE.
 */
package vn.garritia.sdk.data.model.account;

public enum SocialType {
    FACEBOOK,
    GOOGLE,
    APPLE
}
