// Stand-in for Google Play services' GoogleApiClient in tests, not the real library.
package com.google.android.gms.common.api;

import android.content.Context;

/**
 * A client that reaches no Google service: connect and disconnect do nothing.
 */
public class GoogleApiClient {
    private GoogleApiClient() {
    }

    public void connect() {
    }

    public void disconnect() {
    }

    public static final class Builder {
        public Builder(Context context) {
        }

        public Builder addApi(Object api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
