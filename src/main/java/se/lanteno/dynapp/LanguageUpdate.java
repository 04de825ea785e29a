/*
 * Connects language-change callbacks to GroupChangeBroadcast: register ties a callback to a group
 * that listens for one fixed change name, and notifyListeners broadcasts that name so every group
 * listening for it is told.
 */
package se.lanteno.dynapp;

import android.content.Context;

import se.lanteno.dynapp.sync.GroupChangeBroadcast;

public class LanguageUpdate
{
	private final static String CHANGE_LANGUAGE_UPDATE = "CHANGE_LANGUAGE_UPDATE";
	private final static String[] NOTIFY_ALL = { CHANGE_LANGUAGE_UPDATE };
	
	public static void register(Context context, OnGroupChanged callback, String group) 
	{
		// register callback with the GroupChangeBroadcast class
		GroupChangeBroadcast.register(context, callback, group);
		// listen for changes to the language.
		GroupChangeBroadcast.listenFor(context, group, CHANGE_LANGUAGE_UPDATE);
	}
	
	public static void remove(Context context, String group)
	{
		GroupChangeBroadcast.remove(context, group);
	}
	
	protected static void notifyListeners(Context context)
	{
		// Broadcasts the single language-change name; Localization calls this after it reloads its
		// messages.
		GroupChangeBroadcast.broadcast(context, NOTIFY_ALL, null);
	}

}
