package app.zenlato.core.ssh;

public final class R {
    private R() {}
}
