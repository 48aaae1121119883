// Replacement for the kankan AbstractWheelTextAdapter: item views inflated from a layout, text set from getItemText.
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter {
    public static final int NO_RESOURCE = 0;

    private final Context context;
    private final int itemResource;
    private int itemTextResource;

    protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
        this.context = context;
        this.itemResource = itemResource;
        this.itemTextResource = itemTextResource;
    }

    public void setItemTextResource(int itemTextResource) {
        this.itemTextResource = itemTextResource;
    }

    /** Inflates the item layout (a plain TextView when there is none) or reuses convertView, and sets the item's text. */
    public View getItem(int index, View convertView, ViewGroup parent) {
        // There is no range check here; kankan's adapter returns null for an index outside
        // 0..count-1.
        View view = convertView;
        if (view == null) {
            view = itemResource == NO_RESOURCE ? new TextView(context)
                    : LayoutInflater.from(context).inflate(itemResource, parent, false);
        }
        TextView text = null;
        if (itemTextResource != NO_RESOURCE) text = (TextView) view.findViewById(itemTextResource);
        else if (view instanceof TextView) text = (TextView) view;
        if (text != null) text.setText(getItemText(index));
        return view;
    }

    public abstract int getItemsCount();

    protected abstract CharSequence getItemText(int index);
}
