// Stand-in for Google Play services (play-services-plus, Google+ sign-in and sharing): com.google.android.gms.plus.Account.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface Account {
    void clearDefaultAccount(GoogleApiClient apiClient);

    PendingResult<Status> revokeAccessAndDisconnect(GoogleApiClient apiClient);
}
