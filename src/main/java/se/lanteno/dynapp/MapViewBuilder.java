/*
 * Builds the map cell view: a new MapView gets its attributes from the cell JSON through
 * MapViewAttributes, which applies them with the layout params and the shared theme before the
 * view is returned.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import se.lanteno.dynapp.cell.dynamic.CellBuilder;
import se.lanteno.dynapp.cell.dynamic.ViewBuilder;
import se.lanteno.dynapp.view.MapView;
import se.lanteno.dynapp.view.MapViewAttributes;

public class MapViewBuilder implements ViewBuilder
{
	@Override
	public View createView(CellBuilder builder, Context context, JSONObject json, ViewGroup parent, ViewGroup.LayoutParams params, int cellIndex) 
	{
		MapView view = new MapView(context);
		MapViewAttributes attributes = new MapViewAttributes(context, json);
		attributes.apply(view, params, ThemeBuilder.getInstance(context));
		return view;
	}
}
