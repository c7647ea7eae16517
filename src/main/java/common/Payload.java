package common;

/**
 * A pair of values whose meaning the kind gives: a method call (name, argument), a big-text style
 * (second is the text), or an open zip file and one of its entries.
 */
public final class Payload {
    public final int kind;
    public final boolean flag;
    public Object first;
    public Object second;

    public Payload(int kind, boolean flag) {
        this.kind = kind;
        this.flag = flag;
    }
}
