/*
 * Names three authentication kinds: DYNAPP, USER and NONE.
 */
package se.lanteno.dynapp.store;

public enum AuthType {
	DYNAPP, 
	USER, 
	NONE
}
