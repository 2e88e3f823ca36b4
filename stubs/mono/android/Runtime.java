package mono.android;

/**
 * Stand-in for the .NET for Android runtime's mono.android.Runtime (Mono.Android). The real
 * register binds a peer's native n_* methods to managed handlers. There is no managed runtime
 * here, so register binds nothing: the peers' static initialisers run and their classes load,
 * and a native n_* method, if ever called, throws UnsatisfiedLinkError.
 */
public class Runtime {

    private Runtime() {
    }

    public static void register(String managedType, Class<?> javaClass, String methods) {
    }
}
