/*
 * Tests BiometricAuthenticator in Robolectric with the platform biometric and fingerprint services
 * shadowed. It checks the availability answers and the status strings sent to native code for each
 * prompt outcome. At the default SDK level the check follows BiometricManager; at level P it
 * checks permission, FingerprintManager hardware and enrolment in a set order. Prompt outcomes are
 * driven through ShadowBiometricPrompt and read back from NativeRecorder after each step.
 */
package com.ge.androidbiometric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

import host.NativeRecorder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BiometricAuthenticatorTest {
    private Activity activity;
    private BiometricAuthenticator authenticator;

    @Before
    public void setUp() {
        // NativeRecorder is static, and clearing it keeps another test's records out of take().
        NativeRecorder.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        authenticator = new BiometricAuthenticator(activity);
    }

    private static List<String> distinct(List<String> calls) {
        // A LinkedHashSet drops repeats and keeps first-seen order, so two identical error records
        // compare as one.
        return new ArrayList<>(new LinkedHashSet<>(calls));
    }

    private static List<String> status(String status) {
        // This builds the one-record list expected for a single status.
        return Collections.singletonList("sendBiometricAuthenticationStatus(" + status + ")");
    }

    @Test
    public void biometricManagerAnswersTheCheck() {
        ShadowBiometricManager manager = Shadow.extract(activity.getSystemService(BiometricManager.class));
        manager.setCanAuthenticate(true);
        assertEquals("NoError", authenticator.canAuthenticateWithBiometrics());
        manager.setCanAuthenticate(false);
        // On this path, false is answered as HWUnavailable, not NoneEnrolled.
        assertEquals("HWUnavailable", authenticator.canAuthenticateWithBiometrics());
    }

    @Test
    public void api28ChecksPermissionThenHardwareThenEnrolment() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field shared across the test JVM. It is set to P by reflection and
        // restored in finally, so later tests see the original level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
            ShadowFingerprintManager fingerprints = Shadow.extract(activity.getSystemService(FingerprintManager.class));
            fingerprints.setIsHardwareDetected(false);
            shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.USE_BIOMETRIC);
            // Permission is checked first: the hardware is also undetected here, yet the answer is
            // PermissionNotGranted.
            assertEquals("PermissionNotGranted", authenticator.canAuthenticateWithBiometrics());

            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.USE_BIOMETRIC);
            assertEquals("HWUnavailable", authenticator.canAuthenticateWithBiometrics());
            fingerprints.setIsHardwareDetected(true);
            fingerprints.setHasEnrolledFingerprints(false);
            // With the hardware detected, missing enrolment is checked next, then NoError once
            // both pass.
            assertEquals("NoneEnrolled", authenticator.canAuthenticateWithBiometrics());
            fingerprints.setHasEnrolledFingerprints(true);
            assertEquals("NoError", authenticator.canAuthenticateWithBiometrics());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void eachPromptOutcomeReachesNative() {
        authenticator.reBuildBiometricPromt("Unlock", "Touch the sensor", "Use PIN");
        authenticator.authenticateUser();
        // The current prompt is the one authenticateUser showed, and its getters return the three
        // texts given to reBuildBiometricPromt.
        BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
        assertEquals("Unlock", prompt.getTitle());
        assertEquals("Touch the sensor", prompt.getSubtitle());
        assertEquals("Use PIN", prompt.getNegativeButtonText());

        ShadowBiometricPrompt.failCurrentSessionOnce();
        // take() is compared after each outcome so that every status is checked on its own.
        assertEquals(status("AuthenticationFailed"), NativeRecorder.take());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertEquals(status("AuthenticationSucceeded"), NativeRecorder.take());

        // A new authenticateUser call is needed because the previous session ended in success.
        authenticator.authenticateUser();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many tries");
        // The session's end after the error is reported as an error too.
        assertEquals(status("AuthenticationError"), distinct(NativeRecorder.take()));

        // The prompt takes over the cancellation signal, as on the phone, and reports the
        // cancellation as an error.
        authenticator.authenticateUser();
        ShadowBiometricPrompt.cancelCurrentSession();
        assertEquals(status("AuthenticationError"), distinct(NativeRecorder.take()));

        // The negative button, as the prompt's dialog would press it.
        Object button = ReflectionHelpers.getField(prompt, "mNegativeButtonInfo");
        // The prompt keeps its negative-button listener in a private field of mNegativeButtonInfo.
        // It is read by reflection and pressed without any dialog.
        DialogInterface.OnClickListener listener = ReflectionHelpers.getField(button, "listener");
        listener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
        // Pressing the negative button sends the request for the data-access PIN instead of a
        // biometric result.
        assertEquals(status("EnterDataAccessPin"), NativeRecorder.take());
    }

    @Test
    public void callbackReportsHelpAndItsOwnCancellation() {
        // The callback is built directly, with no prompt, so its help and cancellation paths are
        // reached without ShadowBiometricPrompt.
        BiometricCallback callback = new BiometricCallback();
        callback.onAuthenticationHelp(BiometricPrompt.BIOMETRIC_ACQUIRED_PARTIAL, "Move your finger");
        assertEquals(status("AuthenticationHelp"), NativeRecorder.take());
        callback.onAuthenticationCancelled();
        assertEquals(status("AuthenticationCancelled"), NativeRecorder.take());
    }
}
