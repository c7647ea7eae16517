package app.internal;

/**
 * A named placeholder object that stands in a slot where null can't be stored.
 */
public final class Marker {
    public final String name;

    public Marker(String name) {
        this.name = name;
    }

    @Override
    public final String toString() {
        return "<" + this.name + ">";
    }
}
