/*
 * Stateless static checks that read the storage state on each call, so they follow the external
 * storage as it is mounted and unmounted.
 */
package com.mivorio.dev759478.app844942;

import android.os.Environment;

/**
 * The checks the cache code makes before it keeps, downloads or deletes cached files.
 */
public final class CachePolicy {

    private CachePolicy() {
    }

    /**
     * Caching works only while the external storage that holds the cache directory is mounted.
     */
    public static boolean isCacheEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Entries left QUEUED are downloaded again whenever the cache can take them.
     */
    public static boolean isAutoDownloadEnabled() {
        // Auto-download is allowed exactly when caching is, since it only delegates to
        // isCacheEnabled.
        return isCacheEnabled();
    }
}
