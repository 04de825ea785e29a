/*
 * Extends the dynamic cell builder so cells of type "map" are created by MapViewBuilder.
 */
package se.lanteno.dynapp;

import android.content.Context;

import se.lanteno.dynapp.cell.dynamic.DynappCellBuilder;

public class MapsCellBuilder extends DynappCellBuilder
{
	public final static String MAP = "map";
	
	public MapsCellBuilder(Context context) 
	{
		super(context);
		register(MAP, new MapViewBuilder());
	}
}
