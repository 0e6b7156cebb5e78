package de.melnorix.games.android.lines;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
