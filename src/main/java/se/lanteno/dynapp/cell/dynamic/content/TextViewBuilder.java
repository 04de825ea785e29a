/*
 * Builds a text view for a dynamic cell. It picks a PinchTextView when the JSON enables zoom and a
 * plain TextView otherwise, then applies the text attributes with the shared theme.
 */
package se.lanteno.dynapp.cell.dynamic.content;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeBuilder;
import se.lanteno.dynapp.cell.dynamic.CellBuilder;
import se.lanteno.dynapp.cell.dynamic.ViewBuilder;
import se.lanteno.dynapp.view.PinchTextView;

public class TextViewBuilder implements ViewBuilder {
  @Override
  public View createView(CellBuilder cellBuilder, Context context, JSONObject json,
                         ViewGroup parent, ViewGroup.LayoutParams params, int cellIdentifier) {
    // The attributes are parsed before the view exists because the zoom flag decides which class
    // to create.
    TextViewAttributes viewAttributes = new TextViewAttributes(context, json);
    TextView view;

    if (viewAttributes.isZoomEnabled()) {
      view = new PinchTextView(context);
    } else {
      view = new TextView(context);
    }

    viewAttributes.apply(view, params, ThemeBuilder.getInstance(context));

    return view;
  }
}
