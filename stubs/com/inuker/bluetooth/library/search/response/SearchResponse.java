/*
 * A small stand-in for the BluetoothKit library (com.inuker.bluetooth.library), written for this
 * project from its callers, working on android.bluetooth.
 */
package com.inuker.bluetooth.library.search.response;

import com.inuker.bluetooth.library.search.SearchResult;

/**
 * Receives the progress of BluetoothClient.search, on the main thread.
 */
public interface SearchResponse {
    void onSearchStarted();

    void onDeviceFounded(SearchResult device);

    /** All passes of the request have run. */
    void onSearchStopped();

    /** The search was ended by stopSearch() or by a new search. */
    void onSearchCanceled();
}
