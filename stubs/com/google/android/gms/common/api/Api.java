// Stand-in for Google Play services' Api: names one service a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    /** Options an Api is added with. */
    public interface ApiOptions {

        /** For an Api that takes no options. */
        interface NoOptions extends ApiOptions {
        }
    }
}
