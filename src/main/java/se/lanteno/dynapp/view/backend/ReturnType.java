/*
 * Two ways a result can be returned: raw or as a string.
 */
package se.lanteno.dynapp.view.backend;

public enum ReturnType {
    RAW,
    STRING
}
