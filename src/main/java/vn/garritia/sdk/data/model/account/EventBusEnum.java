/*
 * Names outcomes of account linking, unlinking and password verification, several in both a plain
 * and a Main-suffixed form. The enum declares only constants, with no fields or methods.
 */
package vn.garritia.sdk.data.model.account;

public enum EventBusEnum {
    LinkAccSuccess,
    HandleLinkAccSuccess,
    LinkAccSuccessMain,
    VerifyPassUnlinkSuccess,
    VerifyPassLinkSuccess,
    VerifyPassUnlinkSuccessMain,
    VerifyPassLinkSuccessMain,
    LinkAccountSuccess,
    LinkAccountFail,
    LinkAccountSuccessMain,
    LinkAccountFailMain,
    UnlinkAccountSuccessMain,
    UnlinkAccountFailMain,
    LinkAccFailMain
}
