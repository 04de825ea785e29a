package se.lanteno.dynapp.cell.dynamic;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

/**
 * Interface for classes that should be capable of creating cells and views out of JSON based on cellspecifications.
 */
public interface CellBuilder {

    /**
     * See if a specific view has a theme background
     * @param viewName name of the view
     * @return true if it has one
     */
    boolean viewHasThemeBackground(String viewName);

    /**
     * See if it is possible to create a cell based on a certain name
     * @param name name of the cell
     * @return true if it is possible
     */
    boolean canCreateCell(String name);

    /**
     * Create a cell based on the name
     * @param context the context
     * @param name name of the cell
     * @param parent parent of the cell
     */
    View createCell(Context context, String name, ViewGroup parent) throws InvalidCellConfigurationException, NoCellConfigurationException;

    /**
     * Create a cell based on the name
     * @param context the context
     * @param name name of the cell
     * @param parent contains information about the width and height for the cell
     * @param position position of the cell in for example lists
     */
    View createCell(Context context, String name, ViewGroup parent, int position) throws InvalidCellConfigurationException, NoCellConfigurationException;

    /**
     * Build a view to attach to parent. A list or scroll view
     * @param context the context
     * @param cellconfiguration object used for creating the view
     * @param parent the view group that is considered the parent to the new view
     * @param layoutParams layout params for the new view
     * @param position position of the view
     * @throws InvalidCellConfigurationException
     */
    View createView(Context context, JSONObject cellconfiguration, ViewGroup parent, ViewGroup.LayoutParams layoutParams, int position) throws InvalidCellConfigurationException;

}
