/*
 * A small stand-in for the BluetoothKit library (com.inuker.bluetooth.library), written for this
 * project from its callers, working on android.bluetooth.
 */
package com.inuker.bluetooth.library.search;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of search passes, each either a BLE scan or a classic discovery of a fixed
 * duration.
 */
public class SearchRequest {

    public static class Pass {
        public final boolean le;
        public final int duration;

        Pass(boolean le, int duration) {
            this.le = le;
            this.duration = duration;
        }
    }

    private final List<Pass> passes;

    private SearchRequest(List<Pass> passes) {
        this.passes = passes;
    }

    public List<Pass> getPasses() {
        return passes;
    }

    public static class Builder {
        private final List<Pass> passes = new ArrayList<>();

        /** Adds {@code times} BLE scan passes of {@code duration} ms each. */
        public Builder searchBluetoothLeDevice(int duration, int times) {
            for (int i = 0; i < times; i++) {
                passes.add(new Pass(true, duration));
            }
            return this;
        }

        /** Adds {@code times} classic discovery passes of {@code duration} ms each. */
        public Builder searchBluetoothClassicDevice(int duration, int times) {
            for (int i = 0; i < times; i++) {
                passes.add(new Pass(false, duration));
            }
            return this;
        }

        public SearchRequest build() {
            return new SearchRequest(new ArrayList<>(passes));
        }
    }
}
