/*
 * A spinner adapter whose rows each show a colour swatch tinted by row position, with or without a
 * text label. One position indexes both the name array and a colour table: with usePencil,
 * PENCIL_COLORS holds colour resource ids resolved through ContextCompat, and otherwise
 * BACKGROUND_COLORS holds colour strings parsed by Color.parseColor. Whichever table is used must
 * be at least as long as colorNames.
 */
package com.norronix.workspace.ui.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.ImageViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norronix.workspace.R;
import com.norronix.workspace.config.Configuration;

public class ColorSpinnerAdapter extends ArrayAdapter<String> {

    private final boolean usePencil;
    private final boolean hideText;
    private String[] colorNames;

    public ColorSpinnerAdapter(Context context, String[] colorNames, boolean usePencil, boolean hideText) {
        // The layout picked here must match the one initView inflates, and R.id.textColorName is
        // the view the base ArrayAdapter would fill with each name.
        super(context, hideText ? R.layout.item_spinner_color_notext : R.layout.item_spinner_color, R.id.textColorName, colorNames);
        this.colorNames = colorNames;
        this.usePencil = usePencil;
        this.hideText = hideText;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return initView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The dropdown path passes a null parent, so initView inflates the row without a parent.
        return initView(position, convertView, null);
    }

    private View initView(int position, View convertView, ViewGroup parent) {
        // A recycled convertView is reused as it is; only a new row is inflated.
        if (convertView == null) {
            if (parent == null) {
                convertView = LayoutInflater.from(getContext()).inflate(hideText ? R.layout.item_spinner_color_notext : R.layout.item_spinner_color, null);
            } else {
                convertView = LayoutInflater.from(getContext()).inflate(hideText ? R.layout.item_spinner_color_notext : R.layout.item_spinner_color, parent, false);
            }
        }

        TextView textView = convertView.findViewById(R.id.textColorName);
        // The null check lets a layout without a name view, such as the no-text variant, skip the
        // label.
        if (textView != null) {
            textView.setText(colorNames[position]);
        }

        ImageView imageView = convertView.findViewById(R.id.imageColor);
        // With usePencil the entry is a resource id. Otherwise it is a string that
        // Color.parseColor turns into a colour, and it throws on a malformed string.
        ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(usePencil ? ContextCompat.getColor(getContext(),Configuration.PENCIL_COLORS[position]): Color.parseColor(Configuration.BACKGROUND_COLORS[position])));

        return convertView;
    }
}
