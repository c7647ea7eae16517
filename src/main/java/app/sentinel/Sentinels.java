package app.sentinel;

import app.internal.Marker;

public final class Sentinels {
    /** Stored in place of a null state. */
    public static final Marker NULL = new Marker("NULL");
}
