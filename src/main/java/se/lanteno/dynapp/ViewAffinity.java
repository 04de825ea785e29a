package se.lanteno.dynapp;

/**
 * View type based on screen area and view screen size and density.<br>
 * This enumeration is used by individual views for indicating suitable affinity
 * defined between master, detail and fullscreen.
 */
public enum ViewAffinity {
   /**
    * Besides master, detail and fullscreen, views may declare dialog, contained, default or
    * unknown.
    */
   MASTER, DETAIL, FULLSCREEN, DIALOG, CONTAINED, DEFAULT, UNKNOWN
}
