package com.ge.ultrasound.primarycare.melody;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

// Receives the Wifi state broadcasts, tracks the connected SSID and turns Wifi back on
// once the EULA has been accepted
public class WifiStateChangeReceiver extends BroadcastReceiver {
  private static final String TAG = WifiStateChangeReceiver.class.getSimpleName();

  private Activity mActivity;
  private String m_wifi_ssid = "";
  private boolean mIsEulaAccepted = false;

  WifiStateChangeReceiver(Activity activity) {
    mActivity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // A network-state broadcast carries no Wifi state: it refreshes the SSID as ENABLED does.
    int state = WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())
        ? WifiManager.WIFI_STATE_ENABLED : intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
    switch (state) {
      case WifiManager.WIFI_STATE_ENABLED:
        WifiManager wifi_manager = (WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifi_info = wifi_manager.getConnectionInfo();
        // The SSID is kept only once the supplicant reports COMPLETED; before that it is reset to
        // an empty string.
        m_wifi_ssid = (wifi_info.getSupplicantState() == SupplicantState.COMPLETED) ? wifi_info.getSSID() : "";
        Log.d(TAG, "Wifi state changed to 'ENABLED' for ssid: " + m_wifi_ssid + " supplicant state: " + wifi_info.getSupplicantState());
        break;
      case WifiManager.WIFI_STATE_DISABLED:
        Log.e(TAG, "Wifi state changed to 'DISABLED'");
        m_wifi_ssid = "";
        // While the EULA is accepted, Wifi switched off from anywhere is turned back on.
        if(mIsEulaAccepted)
          enableWifi(true);

        break;
      default:
        break;
    }
  }

  /**
   * The flag persists, so every later DISABLED broadcast re-enables Wifi until it is set back to
   * false.
   */
  public synchronized void enableWifiOnEulaAccepted(boolean isEulaAccepted){
    Log.i(TAG, " Eula Accepted: " + isEulaAccepted);
    mIsEulaAccepted = isEulaAccepted;
    if(mIsEulaAccepted)
      enableWifi(true);
  }

  // This function is checking if the device supports Wifi Direct, if yes
  // enabling wifi based on the "enable" flag. If the supplied "enable" flag matches the
  // current state of the Wifi manager, the function is returning back.
  private boolean enableWifi(boolean enable) {
    boolean bResult = true;

    // Nothing to do if Wifi is already in the requested state
    if (enable == isWifiEnabledOrEnabling()) {
      return bResult;
    }

    // Without Wifi Direct nothing is attempted and false is returned.
    if (isWifiDirectSupported()) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      /* Calling setWifiEnabled is not permited starting from Q android OS.
       * To turn Wifi on/off, Settings.Panel.ACTION_WIFI opens the Settings panel
       * for Internet connectivity, letting the user turn Wi-Fi on or off.
       */
        Intent panelIntent = new Intent(Settings.Panel.ACTION_WIFI);
        // The request code is 0 and no result is read back, so the returned true only means the
        // panel was shown.
        mActivity.startActivityForResult(panelIntent, 0);

      } else {
        WifiManager wifiManager = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
          bResult = wifiManager.setWifiEnabled(enable);
        } else bResult = false;

        if (!bResult) {
          Log.e(TAG, "Melody was not able to turn on wifi");
        }
      }
    } else {
      bResult = false;
      Log.e(TAG, "WifiDirect not supported / Unable to set the Wifi");
    }

    return bResult;
  }

  // check for wifi direct support
  public boolean isWifiDirectSupported() {
    // Case-insensitive scan of the system feature list; null entries and null names are skipped.
    boolean isSupported = false;

    FeatureInfo[] features = mActivity.getPackageManager().getSystemAvailableFeatures();
    for (FeatureInfo info : features) {
      if (info != null && info.name != null && info.name.equalsIgnoreCase(PackageManager.FEATURE_WIFI_DIRECT)) {
        isSupported = true;
        break;
      }
    }

    return isSupported;
  }

  // Check for wifi in enabled or enabling state
  // will return true or false
  public boolean isWifiEnabledOrEnabling() {
    // Returns true when Wifi is enabled or is still in the ENABLING state.
    boolean isWifiOn = false;

    WifiManager wm = (WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

    int wifiStatus = wm.getWifiState();

    if (wifiStatus == WifiManager.WIFI_STATE_ENABLING) {
      Log.d(TAG, "Wifi is in the process of getting enabled");
      isWifiOn = true;
    }

    if (!wm.isWifiEnabled() && !isWifiOn)
      return false;
    else
      return true;
  }

  public String getSSIDOfConnectedWifiNetwork() {
    return m_wifi_ssid;
  }

  /**
   * Registered on the application context, so UnregisterReceiver must be called on the same
   * context before this receiver is dropped.
   */
  public void RegisterReceiver() {
    IntentFilter filter = new IntentFilter();
    filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
    filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
    mActivity.getApplicationContext().registerReceiver(this, filter);
  }

  public void UnregisterReceiver() {
    mActivity.getApplicationContext().unregisterReceiver(this);
  }

}
