package net.elrivo.butterfly.launcher;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
