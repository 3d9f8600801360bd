// Stand-in for the UMP SDK's ConsentRequestParameters.
package com.google.android.ump;

public final class ConsentRequestParameters {

    private ConsentRequestParameters() {
    }

    public static final class Builder {

        /**
         * Ignored: the debug settings are not kept.
         */
        public Builder setConsentDebugSettings(ConsentDebugSettings consentDebugSettings) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
