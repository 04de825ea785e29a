package se.lanteno.dynapp;

/**
 * The launcher entry point. Its start-up work (splash, Environment, LauncherBootstrap) is the one
 * URLSchemeActivity already does, so it is inherited from there.
 */
public class LauncherActivity extends URLSchemeActivity {}
