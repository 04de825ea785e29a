/*
 * Builds an SQL where clause and its argument array from column-equals-value pairs joined by AND,
 * for SQLiteDatabase query, update and delete calls.
 */
package se.lanteno.dynapp.content.store;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class NaiveWhereBuilder {

    private List<String> args = new ArrayList<String>();

    private StringBuilder whereBuilder = new StringBuilder();

    /**
     * Empty or null values add nothing: andWhere("content","a") then andWhere("uid","") gives
     * "(content = ?)" with args ["a"].
     */
    public void andWhere(String column, String value) {
        if (!TextUtils.isEmpty(value)) {
            if (whereBuilder.length() > 0) {
                whereBuilder.append(" AND ");
            }
            whereBuilder.append("(" + column + " = ?)");
            args.add(value);
        }
    }

    /**
     * Returns null when there are no conditions; SQLiteDatabase update and delete then apply to
     * every row.
     */
    public String getWhere() {
        return whereBuilder.length() > 0 ? whereBuilder.toString() : null;
    }

    public String[] getWhereArgs() {
        return args.toArray(new String[args.size()]);
    }

}
