/*
 * Checks whether the device can do biometric authentication and runs a system biometric prompt,
 * reporting every outcome as a fixed status string through BiometricCallback. Callers set the
 * prompt text with reBuildBiometricPromt before calling authenticateUser, because that call builds
 * the prompt that authenticate uses. The support check picks its path by API level:
 * BiometricManager on 29 and above, and on 28 a permission check plus the fingerprint
 * compatibility manager.
 */
package com.ge.androidbiometric;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

public class BiometricAuthenticator {

	private static final String TAG = "BiometricAuthenticator";
	/**
	 * Null until reBuildBiometricPromt runs, and authenticateUser dereferences it, so that call
	 * order is required.
	 */
	private BiometricPrompt mBiometricPrompt = null;
	private CancellationSignal mCancellationSignal = null;
	private Context mContext;
	/**
	 * One callback instance is shared by the prompt, the negative button and the cancellation
	 * listener, so every outcome reaches the same status sink.
	 */
	private BiometricCallback mBiometricCallback = null;
	private String title;
	private String subtitle;
	private String description;
	private String negativeButtonText;
					
	public BiometricAuthenticator(Context context) {
		mContext = context;
		mBiometricCallback = new BiometricCallback();
	}

	/**
	 * Calling again replaces the prompt with one built from the new text; the fields are assigned
	 * first because buildBiometricPrompt reads them.
	 */
	public void reBuildBiometricPromt(String displayTitle, String displaySubTitle, String negativeButtonName) {
		title = displayTitle;
		subtitle = displaySubTitle;
		description = "";
		negativeButtonText = negativeButtonName;
		mBiometricPrompt = buildBiometricPrompt(mContext);
	}

   // Returns an empty status on API levels below 28
   public String canAuthenticateWithBiometrics() {
		
		String result = "";

		// Q is API 29 and P is API 28, so at most one branch runs; for example SDK 30 takes only
		// the BiometricManager path.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			result = checkBiometricSupportV29();
		}

		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
			result = checkBiometricSupportV28();
		}
		return result;
    }

	private String checkBiometricSupportV28() {
        // Checks run in order and the first failure wins: with permission granted but no
        // fingerprint hardware the result is HWUnavailable, and enrollment is never checked.
        if (!isPermissionGranted(mContext)) {
            Log.i(TAG, "Permission not granted for Biometric authentication.");
            return "PermissionNotGranted";
        }
		
        if (!isHardwareSupported(mContext)) {
            Log.i(TAG, "Biometry is not available on the device.");
            return "HWUnavailable";
        }
		
        if(!isFingerprintAvailable(mContext)) {
            Log.i(TAG, "The user has no enrolled biometric identities.");
            return "NoneEnrolled";
        }
		
        Log.i(TAG, "Supports Biometric authentication.");
        return "NoError";
    }

	private String checkBiometricSupportV29() {
		 	String result ="";
			BiometricManager bm = mContext.getSystemService(BiometricManager.class);
			// Status codes other than the three handled ones fall to default and leave the result
			// empty, the same value callers get below API 28.
			switch (bm.canAuthenticate()) {
				case BiometricManager.BIOMETRIC_SUCCESS:
					Log.i(TAG, "Supports Biometric authentication.");
					result = "NoError";
					break;
				case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
					Log.i(TAG, "The user has no enrolled biometric identities.");
					result = "NoneEnrolled";
					break;
				// Missing hardware and temporarily unavailable hardware are both reported as
				// HWUnavailable.
				case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
				case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
					Log.i(TAG, "Biometry is not available on the device.");
					result = "HWUnavailable";
					break;
				default:
					break;
			}
			return result;
    }

	public void authenticateUser() {
		// Each call gets a fresh CancellationSignal, and callbacks run on the main thread through
		// the context's main executor.
		mBiometricPrompt.authenticate(getCancellationSignal(), mContext.getMainExecutor(),
				mBiometricCallback);

	}

	private static boolean isHardwareSupported(Context context) {
		FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(context);
		return fingerprintManager.isHardwareDetected();
	}

	private static boolean isFingerprintAvailable(Context context) {
		FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(context);
		return fingerprintManager.hasEnrolledFingerprints();
	}

	private static boolean isPermissionGranted(Context context) {
		return ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_BIOMETRIC) ==
				PackageManager.PERMISSION_GRANTED;
	}

	private CancellationSignal getCancellationSignal() {
		// The new signal replaces any earlier one in the field, and cancelling it reports
		// AuthenticationCancelled through the shared callback.
		mCancellationSignal = new CancellationSignal();
		mCancellationSignal.setOnCancelListener(
				new CancellationSignal.OnCancelListener() {
					@Override
					public void onCancel() {
						mBiometricCallback.onAuthenticationCancelled();
					}
				});
		return mCancellationSignal;
	}

	private BiometricPrompt buildBiometricPrompt(Context context) {
		return new BiometricPrompt.Builder(context)
				.setTitle(title)
				.setSubtitle(subtitle)
				.setDescription(description)
				.setNegativeButton(negativeButtonText, context.getMainExecutor(),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								// A tap on the negative button is reported to the callback as the
								// EnterDataAccessPin status.
								mBiometricCallback.onEnterDataAccessPin();
							}
						})
				.build();
	}
}
