// Stand-in for Google app indexing's AppIndexApi: Google's index can't be had, so the actions the app reports
// are accepted and go nowhere.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class AppIndexApi {

    AppIndexApi() {
    }

    public PendingResult<Status> start(GoogleApiClient client, Action action) {
        return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS));
    }

    public PendingResult<Status> end(GoogleApiClient client, Action action) {
        return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS));
    }
}
