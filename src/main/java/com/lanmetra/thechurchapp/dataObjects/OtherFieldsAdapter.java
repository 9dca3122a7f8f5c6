/*
 * Adapts a list of Field to Android's two-line list item. The ArrayAdapter superclass inflates the
 * row and fills text1 with the item's toString. getView then overwrites both lines with the
 * field's name and value and colours them from the theme palette.
 */
package com.lanmetra.thechurchapp.dataObjects;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;

import java.util.List;

/**
 * Lists the other fields of an app's detail, each as its name over its value, in theme colours.
 */
public class OtherFieldsAdapter extends ArrayAdapter<Field>
{
    public OtherFieldsAdapter(Context context, List<Field> fields)
    {
        // text1 is passed as the text id so the superclass can inflate and recycle the two-line
        // layout; getView replaces that text.
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, fields);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = super.getView(position, convertView, parent);
        Field field = getItem(position);
        // Looked up on each getView call rather than stored in the adapter.
        ColorPalette palette = ApplicationInstance.getThemePalette();

        TextView name = view.findViewById(android.R.id.text1);
        TextView value = view.findViewById(android.R.id.text2);

        name.setText(field.name);
        // The name takes the primary accent and the value the secondary accent, each converted by
        // ColorUtils.parseColor.
        name.setTextColor(ColorUtils.parseColor(palette.primaryAccent));
        value.setText(field.value);
        value.setTextColor(ColorUtils.parseColor(palette.secondaryAccent));

        return view;
    }
}
