// Stand-in for Google Play Games services (not rebuilt): the events client the app holds.
package com.google.android.gms.games;

public final class EventsClient {
    EventsClient() {
    }
}
