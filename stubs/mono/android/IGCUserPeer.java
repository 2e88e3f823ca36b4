package mono.android;

/**
 * Stand-in for the .NET for Android runtime's mono.android.IGCUserPeer (Mono.Android). The real
 * runtime uses it to keep Java objects alive while only the managed side refers to them. Here it
 * is only the interface the Java peers in dravetro/ and mobile/androidos/views/ implement.
 */
public interface IGCUserPeer {
    void monodroidAddReference(Object obj);
    void monodroidClearReferences();
}
