/*
 * Binds the rows of the side app menu to their views. For each TableRow item it loads an indicator
 * image, sets the row name in the accent color, marks whether the row is the selected one, and
 * shows a share button when the row has sharing data. The accent and indicator colors are worked
 * out once in the constructor from the side-menu theme palette and reused on every bind. The
 * context must be an AppCompatActivity, because every bind casts it to one for the share button.
 */
package com.lanmetra.widgets.appMenu;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.handlers.table.TableRowAdapter;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.UrlHelper;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.glide.GlideRequests;

import java.util.List;

public class AppMenuTableAdapter<T> extends TableRowAdapter<T>
{
    /**
     * Kept for reading resources and for starting the share chooser. bindSecondaryAction casts it
     * to AppCompatActivity on every bind, so any other Context type fails with ClassCastException.
     */
    private Context context = null;
    /**
     * The -1 values never reach a view, because the constructor calls initColors before any row
     * can be bound.
     */
    private int accentColor = -1;
    private int indicatorColor = -1;

    public AppMenuTableAdapter(Context context, GlideRequests imageLoader,  int layoutId, List<T> rows)
    {
        super(context, imageLoader, layoutId, rows);
        this.context = context;

        // Needs the side-menu palette and the current instance from ApplicationInstance to be
        // ready at construction time.
        initColors();
    }

    /**
     * Returns null when there is no sharing data or sharing is unavailable. The caller uses null
     * to hide the share button.
     */
    private Intent createShareIntent(SharingData sharingData)
    {
        Intent shareIntent = null;

        if (sharingData != null && UrlHelper.isSharingAvailable())
        {
            shareIntent = Intent.createChooser(sharingData.getShareIntent(), "Share via");
        }

        return shareIntent;
    }
        
    /**
     * A selected row gets indicatorColor behind its indicator and full opacity. Any other row gets
     * a transparent indicator and alpha 0.55 on the row_alpha layer. A null row does nothing.
     */
    private void setRowSelected(View row, boolean isSelected)
    {
        if (row == null)
        {
            return;
        }

        View selectedIndicatorView = row.findViewById(R.id.row_selected_indicator);
        if (selectedIndicatorView != null)
        {
            selectedIndicatorView.setBackgroundColor(isSelected ? indicatorColor : ContextCompat.getColor(TheChurchApp.getAppContext(), R.color.transparent));
        }

        View reducedOpacityLayer = row.findViewById(R.id.row_alpha);
        float opacity = isSelected ? 1.f : 0.55f;
        ViewUtils.setAlpha(reducedOpacityLayer, opacity);
    }

    /**
     * The click listener is set again on every bind because row views are recycled. INVISIBLE
     * rather than GONE keeps the button's space, so the row layout does not shift. The tint is
     * applied in both branches.
     */
    private void bindSecondaryAction(TableRow tableRow, ImageButton secondaryActionButton, int thumbnailSize)
    {
        SharingData sharingData = tableRow.getSharingData();

        final AppCompatActivity activity = (AppCompatActivity) context;
        final Intent shareIntent = createShareIntent(sharingData);

        if (shareIntent != null)
        {
            secondaryActionButton.setVisibility(View.VISIBLE);
            secondaryActionButton.setImageResource(R.drawable.appmenu_button_share);
            secondaryActionButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    activity.startActivity(shareIntent);
                }
            });
        }
        else
        {
            secondaryActionButton.setVisibility(View.INVISIBLE);
        }

        ViewUtils.setTint(secondaryActionButton, accentColor);
    }

    /**
     * The accent color comes from primaryAccent. The indicator starts as the instance tint color
     * and is checked against the palette's primary color, which acts as the background.
     */
    private void initColors()
    {
        ColorPalette themePalette = ApplicationInstance.getSideMenuThemePalette();

        accentColor = ColorUtils.parseColor(themePalette.primaryAccent);

        int backgroundColor = ColorUtils.parseColor(themePalette.primary);

        // Fall back to white, then black, when the tint does not contrast with the background
        indicatorColor = ApplicationInstance.getCurrentInstance().getTintColor();
        if (!ColorUtils.hasSufficientContrast(indicatorColor, backgroundColor))
        {
            indicatorColor = Color.WHITE;

            if (!ColorUtils.hasSufficientContrast(indicatorColor, backgroundColor))
            {
                indicatorColor = Color.BLACK;
            }
        }
    }

    /**
     * Items that are not TableRow are skipped, so their view keeps whatever an earlier bind left
     * in it.
     */
    @Override
    protected void bindRow(int position, View rowView, T item) {
        if (!(item instanceof TableRow)) {
            return;
        }
        TableRow row = (TableRow) item;
        if (row == null)
        {
            row = new TableRow();
        }
        Resources resources = context.getResources();
        // The same pixel size is used both to pick the image key and to load the image.
        int thumbnailSize = resources.getDimensionPixelSize(R.dimen.app_menu_row_indicator_size);
        ImageView indicatorLogoImageView = (ImageView)rowView.findViewById(R.id.row_indicator);
        ImageButton secondaryActionButton = (ImageButton)rowView.findViewById(R.id.row_secondary_action);

        String indicatorKey = row.getOptimalKey(thumbnailSize, 0, null);
        ImageLoader.loadImage(imageLoader, indicatorLogoImageView, thumbnailSize, accentColor, indicatorKey);
        // The "logo_loader" key selects the loading placeholder. The spinner shows in place of the
        // logo until the current instance reports appMenuCurrent.
        if ("logo_loader".equals(indicatorKey))
        {
            ProgressBar loadingSpinner = (ProgressBar)rowView.findViewById(R.id.loading_spinner);
            if(ApplicationInstance.getCurrentInstance().appMenuCurrent) {
                loadingSpinner.setVisibility(View.INVISIBLE);
                indicatorLogoImageView.setVisibility(View.VISIBLE);
            }else{
                loadingSpinner.setVisibility(View.VISIBLE);
                indicatorLogoImageView.setVisibility(View.INVISIBLE);
            }
        }
        else
        {
            // A recycled loader row view may still show the spinner in place of the logo.
            rowView.findViewById(R.id.loading_spinner).setVisibility(View.INVISIBLE);
            indicatorLogoImageView.setVisibility(View.VISIBLE);
        }
        ViewUtils.setText(rowView, R.id.row_name, row.getName(), false);
        ViewUtils.setTextColor(rowView, R.id.row_name, accentColor);
        // Only the row whose position equals selectedPosition is drawn as selected. Every other row is
        // dimmed.
        setRowSelected(rowView, position == selectedPosition);
        bindSecondaryAction(row, secondaryActionButton, thumbnailSize);

    }
}
