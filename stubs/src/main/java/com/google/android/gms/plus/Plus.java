// Stand-in for Google Play services (play-services-plus, Google+ sign-in and sharing): com.google.android.gms.plus.Plus.
// Sign-in is a plain stand-in: the signed-in person's name comes from the system property
// "gms.account.name" (default "Local user"); an empty name means no account is signed in, and a
// GoogleApiClient with scopes then fails with SIGN_IN_REQUIRED.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("Plus.API");
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
    public static final Scope SCOPE_PLUS_PROFILE = new Scope("https://www.googleapis.com/auth/plus.me");

    public static final People PeopleApi = new People() {
        @Override
        public Person getCurrentPerson(GoogleApiClient apiClient) {
            final String name = System.getProperty("gms.account.name", "Local user");
            return new Person() {
                @Override
                public String getDisplayName() {
                    return name;
                }
            };
        }
    };

    public static final Account AccountApi = new Account() {
        @Override
        public void clearDefaultAccount(GoogleApiClient apiClient) {
        }

        @Override
        public PendingResult<Status> revokeAccessAndDisconnect(GoogleApiClient apiClient) {
            apiClient.disconnect();
            return PendingResults.immediatePendingResult(new Status(0));
        }
    };

    private Plus() {
    }
}
