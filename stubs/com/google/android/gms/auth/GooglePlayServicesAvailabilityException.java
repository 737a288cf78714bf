// Stand-in for Play services' GooglePlayServicesAvailabilityException, which GoogleAccountCredential catches.
package com.google.android.gms.auth;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {}
