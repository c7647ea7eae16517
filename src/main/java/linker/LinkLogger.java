package linker;

public final class LinkLogger {
    public void d(String format, Object[] args) {}
}
