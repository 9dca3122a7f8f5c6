/*
 * Lays a flat item list out as rows of equal-width cells in an AbsListView, in Grid, Stacked or
 * Rows style. Nothing is shown until PreDrawListener has measured the list. That step sets
 * displayOptions and availableWidth and calls computeColumnLayout, which fixes columnCount,
 * cellWidth, gap and the overlay text sizes. getView then turns list position 0 into a top spacer
 * and each later position into one row of columnCount cells. Each cell is inflated by createCell
 * and filled through bindRow, and indices past the data become hidden, disabled fillers.
 */
package com.lanmetra.thechurchapp.handlers.grid;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.ItemDisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.ListDisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.ItemAnimatingAdapter;
import com.lanmetra.thechurchapp.handlers.common.SortMode;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.MarginUtils;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.glide.GlideRequests;

import java.lang.ref.WeakReference;
import java.util.List;

public class GridCellAdapter<T> extends ItemAnimatingAdapter<T> {
    /**
     * Not set by the constructor. PreDrawListener assigns it on the first pre-draw after
     * attachPreDrawListener, and the styling methods below read it.
     */
    public ListDisplayOptions displayOptions;

    /**
     * Width of one cell in pixels, from computeColumnLayout. It is also the base for the thumbnail
     * width and, in Grid and Stacked, for the thumbnail height.
     */
    private int cellWidth;
    /**
     * Cells per row. It stays 0 until the first measurement, which makes getCount report no rows.
     */
    private int columnCount;
    /**
     * Half of each gap slot's share of the leftover width, in pixels, or 0 when too small. It is
     * used as the margin between cells, doubled before the first column and as the top spacer's
     * height.
     */
    private int gap;
    /**
     * Overlay text sizes chosen by computeTextSizes; they are applied only when the text position
     * is Overlay.
     */
    private float titleSize;
    private float subtitleSize;

    /**
     * Makes one pre-draw pass recompute the layout once per attachPreDrawListener call; it is
     * reset there and set by PreDrawListener.
     */
    boolean measured = false;

    // Set when the list width or the display options changed, so getView inflates new rows;
    // cleared again shortly after the data set change.
    boolean recreateViews = false;

    /**
     * List width minus its left and right padding, in pixels, written by PreDrawListener.
     */
    int availableWidth;

    /**
     * The layout passed up is the per-position row container; getView adds the cells into it.
     */
    public GridCellAdapter(Context context, AbsListView view, View.OnClickListener clickListener, ListDisplayOptions displayOptions, GlideRequests imageLoader, List<T> listItems) {
        super(context, view, clickListener, imageLoader, R.layout.grid_item_container, listItems);

        attachPreDrawListener(displayOptions, view);
    }

    /**
     * The list and this adapter are held only through weak references, so the registered observer
     * does not by itself keep them alive.
     */
    private ViewTreeObserver.OnPreDrawListener createPreDrawListener(AbsListView view, ListDisplayOptions displayOptions) {
        return new PreDrawListener(this, new WeakReference<>(view), new WeakReference<>(this), displayOptions);
    }

    /**
     * Uses the corner radius dimension, except in Grid or Stacked when the content ratio is 1 or
     * more, where the corners are square.
     */
    private void applyIndicatorRadius(View itemView) {
        View container = itemView.findViewById(R.id.row_indicator);

        if (null != container && container instanceof CardView) {
            CardView cardView = (CardView) container;

            float radiusInPx = dimenToPixels(R.dimen.list_cell_indicator_corner_radius);

            if (displayOptions.contentWidthRatio >= 1) {
                if (displayOptions.style == DisplayOptions.Style.Grid || displayOptions.style == DisplayOptions.Style.Stacked) {
                    radiusInPx = 0;
                }
            }

            cardView.setRadius(radiusInPx);
        }
    }

    /**
     * Gives the indicator card its elevation dimension, or none when indicator shadows are off or
     * a Rows-style cell falls in a POSITION or DATE section. It is called from getSectionType, so
     * it runs whenever a row's section is resolved.
     */
    private void applyIndicatorElevation(View itemView, SortMode sortMode) {
        View container = itemView.findViewById(R.id.row_indicator);

        if (null != container && container instanceof CardView) {
            CardView cardView = (CardView) container;

            float elevationInPx = dimenToPixels(R.dimen.list_cell_indicator_elevation);

            if (!displayOptions.itemOptions.indicatorShadowEnabled ||
                    (displayOptions.style == DisplayOptions.Style.Rows && (sortMode == SortMode.POSITION || sortMode == SortMode.DATE))) {
                elevationInPx = 0;
            }

            cardView.setCardElevation(elevationInPx);
        }
    }

    /**
     * Applies theme colours and text placement. Items that are not a TableRow, including the null
     * fillers, are left as the base bind made them.
     */
    private void bindRowContent(View convertView, T item) {
        TableRow row = item instanceof TableRow ? (TableRow) item : null;

        if (null == row) return;

        ColorPalette palette = displayOptions.getPalette("theme");

        ViewUtils.setTextColor(convertView, R.id.row_name, palette.primaryAccent);
        ViewUtils.setTextColor(convertView, R.id.row_alt, palette.secondaryAccent);

        String monthColor = palette.blockAccent;

        if (displayOptions.style == DisplayOptions.Style.Grid || displayOptions.style == DisplayOptions.Style.Stacked) {
            monthColor = palette.secondaryAccent;
        }

        ViewUtils.setTextColor(convertView, R.id.row_dayOfMonth, monthColor);
        ViewUtils.setTextColor(convertView, R.id.row_month, monthColor);
        ViewUtils.setTextColor(convertView, R.id.row_position, monthColor);

        if (displayOptions.style == DisplayOptions.Style.Grid || displayOptions.style == DisplayOptions.Style.Stacked) {
            int[] viewIds = new int[] { R.id.row_name, R.id.row_alt };

            for (int viewId : viewIds) {
                View textView = convertView.findViewById(viewId);

                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();

                // Stacked cells spanning the full width use the stacked side margin; every other
                // Grid or Stacked case uses the grid margin.
                int marginOffset = dimenToPixels(displayOptions.style == DisplayOptions.Style.Stacked && displayOptions.contentWidthRatio >= 1
                        ? R.dimen.list_stacked_cell_text_below_margin
                        : R.dimen.list_grid_cell_text_below_margin);

                MarginUtils.setMarginStart(lp, marginOffset);
                MarginUtils.setMarginEnd(lp, marginOffset);

                textView.setLayoutParams(lp);
            }

            // Overlay puts the name and alt on the indicator and hides the text below. Below shows
            // the lower text and clears the overlay text. Any other position shows neither.
            boolean showText = displayOptions.itemOptions.textPosition == ItemDisplayOptions.TextPosition.Overlay;
            boolean showTextBelow = displayOptions.itemOptions.textPosition == ItemDisplayOptions.TextPosition.Below;

            ViewUtils.setVisible(convertView.findViewById(R.id.row_name), showTextBelow);
            ViewUtils.setVisible(convertView.findViewById(R.id.row_alt), showTextBelow);

            String name = showText ? row.getName() : null;
            String alt = showText ? row.getAlternative() : null;

            ViewUtils.setText(convertView, R.id.grid_indicator_name, name, true);
            ViewUtils.setText(convertView, R.id.grid_indicator_alt, alt, true);

            if (showText) {
                ViewUtils.setTextSize(convertView, R.id.grid_indicator_name, titleSize);
                ViewUtils.setTextSize(convertView, R.id.grid_indicator_alt, subtitleSize);
            }

            // The tint layer appears only when some overlay text is non-empty.
            ViewUtils.setVisible(convertView.findViewById(R.id.indicator_tint), StringUtils.isNotEmpty(name) || StringUtils.isNotEmpty(alt));
        }
    }

    /**
     * On Lollipop and later, a ripple background takes the selection colour as its ripple.
     * Otherwise the background tint uses it for pressed-but-not-selected and for selected. Views
     * without a background are left alone.
     */
    private void applySelectionTint(View convertView) {
        View indicatorSelection = convertView.findViewById(R.id.selection_indicator);

        Drawable background = null != indicatorSelection ? indicatorSelection.getBackground() : null;

        if (null != background) {
            int primaryAccent = getSelectionColor();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && background instanceof RippleDrawable) {
                // The resource colour's alpha byte divided by 255 gives a 0 to 1 fraction, so only
                // its transparency is borrowed and the hue comes from the selection colour.
                int selectionColor = ColorUtils.withAlpha(primaryAccent, Color.alpha(ContextCompat.getColor(TheChurchApp.getAppContext(), R.color.selection_background_tintable_color)) / 255f);

                int[][] rippleStates = new int[][]{
                        {
                                android.R.attr.state_enabled
                        }
                };

                int[] colors = {
                        selectionColor
                };

                ColorStateList colorList = new ColorStateList(rippleStates, colors);

                ((RippleDrawable) background).setColor(colorList);
            }
            else {
                int[][] states = new int[][]{
                        {
                                -android.R.attr.state_selected,
                                android.R.attr.state_pressed
                        },
                        {
                                android.R.attr.state_selected
                        }
                };

                int[] colors = {
                        primaryAccent,
                        primaryAccent
                };

                ColorStateList colorList = new ColorStateList(states, colors);

                ViewCompat.setBackgroundTintList(indicatorSelection, colorList);
            }
        }
    }

    /**
     * Example: width 1080, ratio 0.9 and maxWidth 300dp at density 3 (900px) give adapterWidth 972
     * and columnCount ceil(972/900) = 2. That makes baseCellWidth 486, and the leftover 108 over 3
     * slots is 36, halved to a gap of 18. The threshold is 3 × 3 = 9, so the gap stays 18 and
     * cellWidth is 486.
     */
    void computeColumnLayout() {
        int adapterWidth = (int) (availableWidth * displayOptions.contentWidthRatio);

        // Rounding the count up keeps each cell at or under maxWidth; the cells shrink to share
        // adapterWidth.
        columnCount = (int)Math.ceil(adapterWidth / (double) ViewUtils.dpToPx(displayOptions.itemOptions.maxWidth));

        float baseCellWidth = adapterWidth / (float) columnCount;

        // The cast covers only the leftover width, so both divisions are integer divisions and
        // round down.
        gap = (int) (availableWidth - (columnCount * baseCellWidth)) / (columnCount + 1) / 2;

        // A gap smaller than columnCount + 1 dp is treated as no gap.
        if (gap < ((columnCount + 1) * getContext().getResources().getDisplayMetrics().density)) {
            gap = 0;
        }

        // Without margins the width is rounded up so the columns cover the full width: 1080 over 7
        // columns is 154.29, so 155. With margins it is rounded down.
        cellWidth = gap > 0 ? (int) baseCellWidth : (int) Math.ceil(baseCellWidth);

        // Overwrites the shared itemOptions aspect ratio: 1.78 when DeviceUtils reports landscape
        // for this width and the display height, otherwise 1.
        if (displayOptions.isXMLFallbackEnabledForIndicatorAspectRatio) {
            displayOptions.itemOptions.indicatorAspectRatio = DeviceUtils.isLandscape(availableWidth, DeviceUtils.getDisplayMetrics().heightPixels) ? 1.78f : 1;
        }

        // The text sizes depend on cellWidth, so they are computed after it.
        computeTextSizes();
    }

    /**
     * Does nothing unless the text is overlaid, which leaves any earlier sizes in place. Example:
     * 486px at density 3 is 162dp, under 450, so the default sizes apply. From 450 to 649dp picks
     * medium, and 650dp or more picks large.
     */
    private void computeTextSizes() {
        if (displayOptions.itemOptions.textPosition == ItemDisplayOptions.TextPosition.Overlay) {
            float density = getContext().getResources().getDisplayMetrics().density;

            int widthDp = (int) (cellWidth / density);

            int overlayTitleSize;
            int overlaySubtitleSize;

            if (widthDp >= 650) {
                overlayTitleSize = R.dimen.list_cell_text_overlay_title_size_large;
                overlaySubtitleSize = R.dimen.list_cell_text_overlay_subtitle_size_large;
            }
            else if (widthDp >= 450) {
                overlayTitleSize = R.dimen.list_cell_text_overlay_title_size_medium;
                overlaySubtitleSize = R.dimen.list_cell_text_overlay_subtitle_size_medium;
            }
            else {
                overlayTitleSize = R.dimen.list_cell_text_overlay_title_size;
                overlaySubtitleSize = R.dimen.list_cell_text_overlay_subtitle_size;
            }

            titleSize = ViewUtils.getTextSize(getContext(), overlayTitleSize);
            subtitleSize = ViewUtils.getTextSize(getContext(), overlaySubtitleSize);
        }
    }

    /**
     * Filler cells (null item) hide their content container before the base bind, and
     * bindRowContent then skips them.
     */
    @Override
    protected void bindRow(int position, View convertView, T item) {
        ViewUtils.setVisible(convertView.findViewById(R.id.row_container), item != null);
        super.bindRow(position, convertView, item);
        bindRowContent(convertView, item);
    }

    /**
     * Edits the child's layout params in place without calling setLayoutParams, so the size is
     * picked up when the freshly inflated cell is first laid out. A missing id is ignored.
     */
    protected void setViewSize(View view, int id, int width, int height) {
        View v = view.findViewById(id);

        if (v != null) {
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            lp.width = width;
            lp.height = height;
        }
    }

    /**
     * Resets measured and registers a fresh pre-draw listener, so the next pre-draw with a
     * non-zero width reapplies these options and recomputes the columns. A null list is ignored.
     */
    public void attachPreDrawListener(ListDisplayOptions displayOptions, AbsListView view) {
        if (view == null) {
            return;
        }

        measured = false;

        // measure the list's width before it is drawn
        ViewTreeObserver.OnPreDrawListener preDrawListener = createPreDrawListener(view, displayOptions);

        view.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
    }

    /**
     * Grid and Stacked accept every sort mode; Rows defers to the base rule.
     */
    @Override
    protected boolean isAllowedType(SortMode sortMode) {
        return super.isAllowedType(sortMode) || displayOptions.style == DisplayOptions.Style.Grid || displayOptions.style == DisplayOptions.Style.Stacked;
    }

    /**
     * Inflates the style's cell layout and sizes the indicator, thumbnail and shadow to the
     * thumbnail size. That size derives from cellWidth, so this needs a measured layout.
     */
    protected View createCell(int position) {
        View convertView = ViewUtils.inflate(getCellLayoutId(), null, getContext());

        int thumbnailHeight = getThumbnailHeight();
        int thumbnailWidth = getThumbnailWidth();

        setViewSize(convertView, R.id.row_indicator, thumbnailWidth, thumbnailHeight);
        setViewSize(convertView, R.id.row_thumbnail, thumbnailWidth, thumbnailHeight);
        setViewSize(convertView, R.id.row_thumbnail_shadow, thumbnailWidth, thumbnailHeight);

        return convertView;
    }

    @Override
    protected SortMode getSectionType(int index, View rowView, T item) {
        SortMode sortMode = super.getSectionType(index, rowView, item);

        // Elevation is set here because whether the indicator casts a shadow depends on the
        // section type just resolved.
        applyIndicatorElevation(rowView, sortMode);

        return sortMode;
    }

    @Override
    protected boolean supportsType(SortMode sortMode) {
        // POSITION and DATE are unsupported only in Stacked, and NONE is supported only in Rows.
        // Any other mode is supported in every style.
        switch (sortMode) {
            case POSITION:
            case DATE:
                return displayOptions.style != DisplayOptions.Style.Stacked;

            case NONE:
                return displayOptions.style == DisplayOptions.Style.Rows;

            default:
                return true;
        }
    }

    @Override
    protected int getAccentColor() {
        return ColorUtils.parseColor(displayOptions.getPalette("theme").blockAccent);
    }

    @Override
    protected int getBlockColor() {
        return ColorUtils.parseColor(displayOptions.getPalette("theme").block);
    }

    @Override
    protected int getLoaderContainerId() {
        return R.id.row_indicator;
    }

    @Override
    protected int getThumbnailHeight() {
        // Grid and Stacked derive the height from the width: 486 / 1.78 is 273. Rows fits the
        // thumbnail within the row height, less one content margin at the top and one at the
        // bottom.
        switch (displayOptions.style) {
            case Grid:
            case Stacked:
                return (int) (getCellWidth() / displayOptions.itemOptions.indicatorAspectRatio);

            default:
                return getCellHeight() - (dimenToPixels(R.dimen.list_rows_cell_content_margin) * 2);
        }
    }

    @Override
    protected int getThumbnailWidth() {
        // In Rows the width follows the aspect ratio but is capped at half the cell. For example,
        // height 300 at 1.78 gives 534, which a 486px cell cuts to 243.
        if (displayOptions.style == DisplayOptions.Style.Rows) {
            int w = (int) (getThumbnailHeight() * displayOptions.itemOptions.indicatorAspectRatio);

            if ((w / (float) getCellWidth()) > 0.5f) {
                w = (int) (getCellWidth() * 0.5f);
            }

            return w;
        }

        return getCellWidth();
    }

    /**
     * Rows of cells plus one leading spacer row: 10 items in 3 columns give ceil(10/3) + 1 = 5
     * positions. It returns 0 with no data or before columnCount is measured.
     */
    @Override
    public int getCount() {
        return (0 >= getDataCount() || 0 >= columnCount) ? 0 : (int) Math.ceil(getDataCount() / (double) columnCount) + 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // recreateViews forces fresh rows after a width or options change, because recycled rows
        // hold cells sized and styled for the old layout.
        if (convertView == null || recreateViews) {
            convertView = ViewUtils.inflate(layoutResId, null, getContext());
        }

        int cellHeight = getCellHeight();

        ViewGroup v = (ViewGroup) convertView;

        // add top padding
        if (position == 0) {
            // Position 0 may receive a recycled cell row, so its children are cleared before the
            // spacer is added.
            v.removeAllViews();

            View spacer = new View(getContext());

            spacer.setMinimumHeight(2 * gap);

            v.addView(spacer);
        }
        else {
            // Cells are reused only when the row holds exactly columnCount children and the first
            // is a ViewGroup. A recycled spacer row, whose child is a plain View, fails this check
            // and is rebuilt.
            boolean cellsExist = v.getChildCount() == columnCount && v.getChildAt(0) instanceof ViewGroup;

            // Position 1 starts at item 0. Position 4 with 3 columns covers items 9, 10 and 11, so
            // with 10 items the last two are fillers.
            int startingDataIndex = (position - 1) * columnCount;

            if (!cellsExist) {
                v.removeAllViews();
            }

            for (int i = 0; i < columnCount; i++) {
                int dataIndex = startingDataIndex + i;

                ViewGroup cell = (ViewGroup) v.getChildAt(i);

                if (cell == null) {
                    cell = (ViewGroup) createCell(dataIndex);
                }

                // Indices past the data get a null item, no click listener and a disabled cell,
                // which keeps the last row's column positions.
                if (dataIndex < getDataCount()) {
                    bindRow(dataIndex, cell, getItem(dataIndex));
                    cell.setOnClickListener(clickListener);
                    cell.setEnabled(true);
                } else {
                    bindRow(dataIndex, cell, null);
                    cell.setOnClickListener(null);
                    cell.setEnabled(false);
                }

                // Size, margins, separator, corner radius and selection tint are applied only when
                // the cells are created; reused cells are only rebound.
                if (!cellsExist) {
                    v.addView(cell, getCellWidth(), cellHeight);

                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) cell.getLayoutParams();

                    // add margin between cells, add left margin to first col
                    int gapLeft = gap;

                    // The first column gets a double start margin and the last has no end margin.
                    // With gap 18 and two columns, the start/end margins are 36/18 and 18/0.
                    if (i == 0) gapLeft += gap;

                    int gapRight = i < (columnCount - 1) ? gap : 0;

                    MarginUtils.setMarginStart(lp, gapLeft);
                    MarginUtils.setMarginEnd(lp, gapRight);

                    // In Rows style each cell gets one separator, 1dp wider than the cell. It is
                    // inserted first in the row container, so it draws beneath the content.
                    if (displayOptions.style == DisplayOptions.Style.Rows) {
                        View separatorView = cell.findViewById(R.id.item_separator_border);

                        if (separatorView == null) {
                            separatorView = new View(getContext());

                            separatorView.setId(R.id.item_separator_border);
                            separatorView.setBackgroundResource(R.drawable.item_separator_border);

                            ViewGroup container = cell.findViewById(R.id.row_container);

                            container.addView(separatorView, 0, new ViewGroup.MarginLayoutParams(getCellWidth() + ViewUtils.dpToPx(1.0), getCellHeight()));
                        }

                        ViewGroup.MarginLayoutParams separatorLayoutParams = (ViewGroup.MarginLayoutParams) separatorView.getLayoutParams();

                        // Only the first column's separator is shifted 1dp toward the start.
                        MarginUtils.setMarginStart(separatorLayoutParams, i == 0 ? -ViewUtils.dpToPx(1.0) : 0);

                        separatorView.setLayoutParams(separatorLayoutParams);

                        // The first layer is cast to GradientDrawable and stroked 1dp wide in the
                        // theme's block colour.
                        LayerDrawable separatorDrawable = (LayerDrawable) separatorView.getBackground();

                        int borderColor = ColorUtils.parseColor(displayOptions.getPalette("theme").block);

                        ((GradientDrawable) separatorDrawable.getDrawable(0)).setStroke(ViewUtils.dpToPx(1.0), borderColor);
                    }

                    cell.setLayoutParams(lp);

                    applyIndicatorRadius(cell);
                    applySelectionTint(cell);
                }
            }
        }

        return convertView;
    }

    /**
     * In Grid and Stacked, the height is the thumbnail height plus a gap above and below, plus
     * room for text when it sits below; 273 + 36 with no text is 309. In Rows it is the row-height
     * dimension, switched to the wide-indicator height when that is under 130dp and the aspect
     * ratio exceeds 1.
     */
    protected int getCellHeight() {
        switch (displayOptions.style) {
            case Grid:
            case Stacked:
                int textHeight = displayOptions.itemOptions.textPosition == ItemDisplayOptions.TextPosition.Below ? dimenToPixels(R.dimen.list_cell_text_below_vertical_offset) : 0;
                return getThumbnailHeight() + (2 * gap) + textHeight;

            default:
                float density = getContext().getResources().getDisplayMetrics().density;
                int rowHeight = dimenToPixels(R.dimen.list_rows_cell_height);

                if (rowHeight / density < 130 && displayOptions.itemOptions.indicatorAspectRatio > 1) {
                    rowHeight = dimenToPixels(R.dimen.list_rows_cell_height_for_wide_indicator);
                }

                return rowHeight;
        }
    }

    protected int getCellLayoutId() {
        return displayOptions.style == DisplayOptions.Style.Rows ? R.layout.list_rows_cell : R.layout.grid_item;
    }

    protected int getCellWidth() {
        return cellWidth;
    }

    @Override
    protected boolean animationsEnabled() {
        return true;
    }

    /**
     * Selection feedback colour used by applySelectionTint, taken from the theme's primary accent.
     */
    protected int getSelectionColor() {
        return ColorUtils.parseColor(displayOptions.getPalette("theme").primaryAccent);
    }

    /**
     * The base adapter's count, used as the item count, because getCount here is overridden to
     * count list rows.
     */
    public int getDataCount() {
        return super.getCount();
    }
}
