package it.rendaren.screenwakeup;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
