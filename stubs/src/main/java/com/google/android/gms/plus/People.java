// Stand-in for Google Play services (play-services-plus, Google+ sign-in and sharing): com.google.android.gms.plus.People.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

public interface People {
    Person getCurrentPerson(GoogleApiClient apiClient);
}
