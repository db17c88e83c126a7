/*
 * Supplies the two provider classes as test parameters and, before each test, makes resolver calls
 * to the contract's authority reach the chosen one. Subclasses then make those calls with resolver
 * and uri.
 */
package com.telmerex.flocker.common.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs a test class against both providers: LockscreenProvider as the manifest registers it, and
 * its twin registered for the same authority.
 */
public abstract class ProviderCase {

    /**
     * The name column becomes each run's label through {0}; both columns are passed to the
     * subclass constructor.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> providers() {
        return Arrays.asList(new Object[][] {
            { "LockscreenProvider", LockscreenProvider.class },
            { "LockscreenProviderfunnylocker", LockscreenProviderfunnylocker.class },
        });
    }

    private final Class<? extends ContentProvider> providerClass;
    protected ContentResolver resolver;

    protected ProviderCase(Class<? extends ContentProvider> providerClass) {
        this.providerClass = providerClass;
    }

    @Before
    public void registerProvider() {
        // LockscreenProvider is already registered from the manifest, so only the twin is built,
        // created under the contract's authority, and sent the resolver's calls.
        if (providerClass != LockscreenProvider.class) {
            Robolectric.buildContentProvider(providerClass).create(LockerContract.contentUri.getAuthority());
        }
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * withAppendedPath keeps slashes as separators, so "settings/theme" gives two path segments.
     */
    protected static Uri uri(String path) {
        return Uri.withAppendedPath(LockerContract.contentUri, path);
    }
}
