// Stand-in for the meeting SDK (not served by any registry): a type that the remote sharing code
// names, with only what it uses.
package us.zoom.sdk;

public enum MobileRTCSDKError {
    SDKERR_SUCCESS,
    SDKERR_WRONG_USAGE,
    SDKERR_INVALID_PARAMETER
}
