// Stand-in for the meeting SDK (not served by any registry): a type that the remote sharing code
// names, with only what it uses.
package us.zoom.sdk;

public interface ZoomSDKAuthenticationListener {
    enum SDKNotificationServiceStatus { }

    void onZoomSDKLoginResult(long result);

    void onZoomSDKLogoutResult(long result);

    void onZoomIdentityExpired();

    void onNotificationServiceStatus(SDKNotificationServiceStatus status, SDKNotificationServiceError error);

    void onNotificationServiceStatus(SDKNotificationServiceStatus status);
}
