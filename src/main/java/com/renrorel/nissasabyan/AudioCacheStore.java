/*
 * A cache keyed by the remote URI a track comes from. Callers read and update the matching
 * CacheItem's path, download progress, state and saved flag through it, and a listener is told of
 * changes.
 */
package com.renrorel.nissasabyan;

import com.renrorel.nissasabyan.CacheItem.CacheItemState;

/**
 * The audio cache: one CacheItem per remote URI, and the directory its files are kept in.
 */
public interface AudioCacheStore {
    CacheItem getItem(String fromUri);

    String getCacheDirPath();

    void setListener(AudioCacheListener listener);

    void setProgress(String fromUri, int progress);

    void setProgressStatus(String fromUri, int progress, CacheItemState status);

    void setStatus(String fromUri, CacheItemState status);

    void setPath(String fromUri, String path);

    void setSaved(String fromUri, boolean saved);

    boolean containsItem(String fromUri);

    boolean isCached(String fromUri);

    CacheItemState getStatus(String fromUri);

    String getPath(String fromUri);

    String getTempPath(String fromUri);

    String createTempPath(String fromUri);
}
