// Stand-in for the protector's loader. The real one registers the native bodies that the
// protector hides; here it does nothing.
package np.dcc.protect;

public final class EntryPoint {
    private EntryPoint() {
    }

    public static void stub(int id) {
    }
}
