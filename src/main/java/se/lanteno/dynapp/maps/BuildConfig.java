package se.lanteno.dynapp.maps;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
