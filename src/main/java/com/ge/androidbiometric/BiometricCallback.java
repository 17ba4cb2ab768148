/*
 * Turns biometric prompt events into fixed status strings and logs each one before passing it to
 * native code through sendBiometricAuthenticationStatus. Four methods override the framework
 * callbacks and call the superclass first. onAuthenticationCancelled and onEnterDataAccessPin are
 * not framework events; BiometricAuthenticator calls them from its cancellation listener and its
 * negative button.
 */
package com.ge.androidbiometric;

import android.hardware.biometrics.BiometricPrompt;
import android.util.Log;

public class BiometricCallback extends BiometricPrompt.AuthenticationCallback {

    private static final String TAG = "BiometricCallback";

    public BiometricCallback(){

    }

    @Override
    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        super.onAuthenticationSucceeded(result);
        Log.i(TAG, "Biometric authentication succedded.");
        sendBiometricAuthenticationStatus("AuthenticationSucceeded");
    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        super.onAuthenticationHelp(helpCode, helpString);
        Log.i(TAG, "Biometric authentication helpCode: "+helpCode+ " helpString: "+ helpString);
        // Help hints arrive while the prompt stays open, so they are reported apart from errors.
        sendBiometricAuthenticationStatus("AuthenticationHelp");
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        super.onAuthenticationError(errorCode, errString);
        Log.e(TAG, "Biometric authentication errorCode: "+errorCode+ " errString: "+ errString);
        sendBiometricAuthenticationStatus("AuthenticationError");
    }

    @Override
    public void onAuthenticationFailed() {
        // An attempt that is not recognised reports AuthenticationFailed while the prompt stays
        // open; terminal problems arrive through onAuthenticationError instead.
        super.onAuthenticationFailed();
        Log.e(TAG, "Biometric authentication failed.");
        sendBiometricAuthenticationStatus("AuthenticationFailed");
    }

    public void onAuthenticationCancelled(){
        Log.i(TAG, "Biometric authentication cancelled.");
        sendBiometricAuthenticationStatus("AuthenticationCancelled");
    }

    public void onEnterDataAccessPin() {
        Log.i(TAG, "on Enter Data Access Pin clicked");
        sendBiometricAuthenticationStatus("EnterDataAccessPin");
    }

	/**
	 * Implemented in native code through JNI; the library that defines it must be loaded before
	 * any event fires, or the call throws UnsatisfiedLinkError.
	 */
	public static native void sendBiometricAuthenticationStatus(String authenticationStatus);
 
}
