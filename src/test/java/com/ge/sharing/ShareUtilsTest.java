/*
 * Tests ShareUtils.share, which maps absolute file paths to FileProvider content URIs and starts a
 * chooser around a send intent, returning whether it shared. Robolectric's package manager decides
 * whether any app takes the share, through targets installed per test. Each test writes real files
 * into the activity's files folder and reads back the started chooser from the shadow activity.
 */
package com.ge.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt.android.QtNative;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareUtilsTest {
    /**
     * The prefix of every expected URI: the provider authority and the root mapped to the files
     * folder, so "scan.png" there becomes this prefix plus "scan.png".
     */
    private static final String PROVIDER = "content://com.ge.ultrasound.primarycare.melody.fileprovider/files/";

    private Activity activity;

    @Before
    public void setUp() throws ReflectiveOperationException {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        QtNative.setActivity(activity);
        // FileProvider caches its roots for the process; each test has a files folder of its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // Robolectric gives each test a new files folder path, so cached roots from an earlier
        // test would map paths to the wrong folder.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** A share target that takes any file, as an installed app would. */
    private void installShareTarget(String action) {
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = "com.example.mail";
        target.activityInfo.name = "com.example.mail.Compose";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(action).setType("*/*"), target);
    }

    private String writeFile(String name) throws IOException {
        File file = new File(activity.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The content is just the name's bytes; only the file's existence and location matter.
            out.write(name.getBytes());
        }
        return file.getAbsolutePath();
    }

    private Intent sharedIntent() {
        // Assumes share started exactly one activity, the chooser, and returns the send intent
        // wrapped inside it.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    @Test
    public void oneFileIsSentAsContentUri() throws IOException {
        installShareTarget(Intent.ACTION_SEND);
        assertTrue(ShareUtils.share(new String[] {writeFile("scan.png")}, "Scan"));

        Intent send = sharedIntent();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse(PROVIDER + "scan.png"), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertEquals("Scan", send.getStringExtra(Intent.EXTRA_TEXT));
        // The read grant lets the receiving app open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void severalFilesAreSentTogether() throws IOException {
        installShareTarget(Intent.ACTION_SEND_MULTIPLE);
        assertTrue(ShareUtils.share(new String[] {writeFile("a.png"), writeFile("b.pdf")}, "Scans"));

        Intent send = sharedIntent();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
        // The URIs keep the order of the paths passed in.
        assertEquals(Arrays.asList(Uri.parse(PROVIDER + "a.png"), Uri.parse(PROVIDER + "b.pdf")), uris);
    }

    @Test
    public void nothingIsSharedWithoutFilesTargetOrProviderPath() throws IOException {
        installShareTarget(Intent.ACTION_SEND);
        // An empty path array shares nothing and returns false.
        assertFalse(ShareUtils.share(new String[0], "None"));
        // A file outside the provider's roots cannot be mapped to a content URI.
        assertFalse(ShareUtils.share(new String[] {"/proc/version"}, "Outside"));
        // No app takes several files.
        assertFalse(ShareUtils.share(new String[] {writeFile("a.png"), writeFile("b.png")}, "Scans"));
        // None of the three refused shares started any activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
