import java.io.DataInputStream;

public final class Resources {
    /** Opens the resource /name of the MIDlet jar. */
    public static DataInputStream openStream(String name) {
        // The leading slash resolves name from the jar root: "a.bin" opens "/a.bin".
        return new DataInputStream(Resources.class.getResourceAsStream("/" + name));
    }
}
