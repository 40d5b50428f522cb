// Stand-in for Google Play services (play-services-plus, Google+ sign-in and sharing): com.google.android.gms.plus.model.people.Person.
package com.google.android.gms.plus.model.people;

public interface Person {
    String getDisplayName();
}
