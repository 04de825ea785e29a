package se.lanteno.dynapp;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
