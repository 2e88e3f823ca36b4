package mono.android;

/**
 * Stand-in for the .NET for Android runtime's mono.android.TypeManager (Mono.Android). The real
 * Activate creates the managed object behind a Java peer. There is no managed runtime here, so
 * Activate creates nothing and the peer stays a plain Java object.
 */
public class TypeManager {

    private TypeManager() {
    }

    public static void Activate(String typeName, String signature, Object instance, Object[] parameterList) {
    }
}
