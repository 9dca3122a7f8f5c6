/*
 * Binds ConnectionBarData and a ColorPalette to the connection bar. One click listener, attached
 * in the constructor to the text and to every child of the actions group, routes each tap to the
 * data by view id. executeBindings sets visibility, text, expansion and colours. The data is
 * observed in slot 0, while the theme only requests a rebind. Taps made before data is set are
 * ignored.
 */
package com.lanmetra.thechurchapp.databinding;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.ConnectionBarData;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;

/**
 * Binding of layout/connection_bar: the bar shows while its data is visible, with the data's text;
 * a tap on the text expands an expandable bar to its actions (giving, media downloads, status page,
 * website). The "theme" palette colours it.
 */
public class ConnectionBarBinding extends ViewDataBinding
{
    /** BR id of the ConnectionBarData variable. */
    public static final int VARIABLE_DATA = 4;
    /** BR id of the "theme" ColorPalette variable. */
    public static final int VARIABLE_THEME = 20;

    public final TextView connectionBarText;
    public final ViewGroup connectionBarActions;

    private ConnectionBarData data;
    private ColorPalette theme;

    /**
     * Shared by every clickable view, and reads data at tap time, so it follows whatever data is
     * set later.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // Copied to a local so the null check and the dispatch use the same object.
            ConnectionBarData barData = data;

            if (barData == null)
            {
                return;
            }

            int id = view.getId();

            if (id == R.id.connection_bar_text)
            {
                // Tapping the text of a bar that is not expandable does nothing.
                if (barData.getExpandable())
                {
                    barData.toggleExpandedState();
                }
            }
            else if (id == R.id.connection_bar_giving)
            {
                barData.dispatchGiving();
            }
            else if (id == R.id.connection_bar_downloads)
            {
                barData.dispatchMediaDownloads();
            }
            else if (id == R.id.connection_bar_status)
            {
                barData.dispatchStatusPage();
            }
            else if (id == R.id.connection_bar_website)
            {
                barData.dispatchWebsite();
            }
        }
    };

    public ConnectionBarBinding(DataBindingComponent bindingComponent, View root)
    {
        super(bindingComponent, root);

        connectionBarText = root.findViewById(R.id.connection_bar_text);
        connectionBarActions = root.findViewById(R.id.connection_bar_actions);

        connectionBarText.setOnClickListener(clickListener);

        // Only direct children get the listener. A child whose id matches none of the branches
        // becomes clickable but does nothing.
        for (int i = 0; i < connectionBarActions.getChildCount(); i++)
        {
            connectionBarActions.getChildAt(i).setOnClickListener(clickListener);
        }
    }

    @Override
    public boolean setVariable(int variableId, Object value)
    {
        switch (variableId)
        {
            case VARIABLE_DATA:
                data = (ConnectionBarData) value;
                // the bar follows the data's change notifications
                updateRegistration(0, value);
                return true;

            case VARIABLE_THEME:
                theme = (ColorPalette) value;
                requestRebind();
                return true;

            default:
                return false;
        }
    }

    @Override
    protected void executeBindings()
    {
        ConnectionBarData barData = data;

        // With no data, or while the data reports not visible, the whole bar is GONE.
        getRoot().setVisibility(barData != null && barData.getVisible() ? View.VISIBLE : View.GONE);
        connectionBarText.setText(barData != null ? barData.getText() : null);
        // Actions show only while the data reports expanded; collapsed, they take no space.
        connectionBarActions.setVisibility(barData != null && barData.getExpanded() ? View.VISIBLE : View.GONE);

        // A null theme keeps the layout's own colours.
        if (theme != null)
        {
            // The background uses the block colour; the text and action labels use the block
            // accent.
            getRoot().setBackgroundColor(theme.getBlockColor());
            connectionBarText.setTextColor(theme.getBlockAccentColor());

            // Every action child is cast to TextView, so the actions group must hold only
            // TextViews or their subclasses.
            for (int i = 0; i < connectionBarActions.getChildCount(); i++)
            {
                ((TextView) connectionBarActions.getChildAt(i)).setTextColor(theme.getBlockAccentColor());
            }
        }
    }
}
