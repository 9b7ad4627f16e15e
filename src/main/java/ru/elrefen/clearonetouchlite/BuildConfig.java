package ru.elrefen.clearonetouchlite;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
