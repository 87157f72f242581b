/*
 * Stand-in for Crashlytics' core kit (crash reporting, not served).
 */
package com.crashlytics.android.core;

import io.fabric.sdk.android.Kit;

/**
 * Only stores the disabled flag; unlike Crashlytics, an enabled core here reports no crashes.
 */
public class CrashlyticsCore extends Kit {
    public final boolean disabled;

    private CrashlyticsCore(boolean disabled) {
        this.disabled = disabled;
    }

    public static class Builder {
        private boolean disabled;

        public Builder disabled(boolean disabled) { this.disabled = disabled; return this; }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(disabled);
        }
    }
}
