package app.zenlato.core.runner;

public final class R {
    private R() {}
}
