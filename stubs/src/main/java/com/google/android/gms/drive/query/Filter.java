// Stand-in for Google Play services (play-services-drive, the Google Drive Android API): com.google.android.gms.drive.query.Filter.
// The stand-in's filters (made by Filters) are also predicates over Metadata.
package com.google.android.gms.drive.query;

public interface Filter {
}
