/*
 * Lays out a flat item list as list rows of one to three cells, cycling both row templates
 * (CellGroup) and per-cell looks (CellSpec). getCount turns the item count into a row count.
 * getView maps each row to the index of its first item with cellOffset, inflates the row and one
 * cell layout into each frame, then binds items through bindRow. A page is the shortest run of
 * rows after which the group cycle and the spec cycle restart together. getItemViewType uses the
 * position within that run, so a recycled row always gets back cells whose inflated spec layout
 * matches.
 */
package com.lanmetra.thechurchapp.handlers.reader;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.common.ItemAnimatingAdapter;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.MarginUtils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.glide.GlideRequests;
import com.lanmetra.util.glide.GlideImages;
import com.lanmetra.util.glide.transformations.RoundedCornerTransform;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Each list position is one CellGroup row holding cellCount items. Tablet groups of 3, 2, 1 repeat
 * with 6 items per cycle; phone rows hold 1 item each. Cell looks cycle over getCellSpecs() by
 * item index.
 */
public class ReaderCellAdapter<T> extends ItemAnimatingAdapter<T> {

	/**
	 * Visual recipe for one cell: which layout to inflate, which view inside it gets tinted
	 * (frameId) and at what alpha, and the corner values handed to RoundedCornerTransform.
	 */
	protected static class CellSpec {

		public int layoutRes = R.layout.reader_cell_1;
		public float alpha = 1;
		public int frameId = R.id.thumbnail_container;
		/**
		 * Read from resources when each spec is built, through the application context rather than
		 * the adapter's context.
		 */
		public float cornerRadius = TheChurchApp.getAppContext().getResources().getDimension(R.dimen.reader_cell_corner_radius);
		public int imageRoundness = 10;

		public CellSpec(int layoutRes, int imageRoundness) {
			this.layoutRes = layoutRes;
			this.imageRoundness = imageRoundness;
		}

		public CellSpec(int layoutRes, int imageRoundness, int frameId) {
			this.layoutRes = layoutRes;
			this.imageRoundness = imageRoundness;
			this.frameId = frameId;
		}

		public CellSpec(int layoutRes, int imageRoundness, int frameId, float alpha) {
			this.layoutRes = layoutRes;
			this.imageRoundness = imageRoundness;
			this.frameId = frameId;
			this.alpha = alpha;
		}
	}

	protected static class CellGroup {

		public int layoutRes = R.layout.reader_cell_group_1;
		public int cellCount = 1;
		public int height;

		public CellGroup(int layoutRes, int cellCount, int heightDimensionRes) {
			this.layoutRes = layoutRes;
			this.cellCount = cellCount;
			// getDimension returns a float pixel size; the cast truncates it, so 180.6 px becomes
			// 180.
			this.height = (int) TheChurchApp.getAppContext().getResources().getDimension(heightDimensionRes);
		}
	}

	/**
	 * Space between cells in pixels, set once from computePadding when a list view is given; it
	 * becomes the list's top and bottom padding, each row's side padding and every frame's margin.
	 */
	protected int padding = 0;
	protected int[] frameIds = null;
	protected CellSpec[] cellSpecs = null;
	protected CellGroup[] cellGroups = null;
	/**
	 * Zero means not computed yet, for both this cache and rowsPerPage.
	 */
	private int cellsPerGroup = 0;
	private int rowsPerPage = 0;
	private Date todayEnd = null;
	private Date yesterdayStart = null;

	public ReaderCellAdapter(Context context, AbsListView listView, View.OnClickListener onClickListener,
			GlideRequests imageLoader, int rowLayoutResourceId, List<T> items) {
		super(context, listView, onClickListener, imageLoader, rowLayoutResourceId, items);
		if (listView != null) {
			padding = computePadding();
			listView.setPadding(0, padding, 0, padding);
		}
	}

	/**
	 * Adds the cellCount of the groups in [startPosition, endPosition); an empty range gives 0.
	 */
	private int sumCellCounts(int startPosition, int endPosition) {
		int cellCount = 0;
		CellGroup[] cellGroups = getCellGroups();
		for (int i = startPosition; i < endPosition; i++) {
			CellGroup cellGroup = cellGroups[i];
			cellCount += cellGroup.cellCount;
		}
		return cellCount;
	}

	private CellSpec cellSpecAt(int position) {
		CellSpec[] cellSpecs = getCellSpecs();
		// Wraps the item index around the spec array, so item 7 with six specs uses spec 1.
		return cellSpecs[position % cellSpecs.length];
	}

	/**
	 * Whole group cycles before this row times cells per cycle, plus the cells of earlier groups
	 * in the current cycle. Tablet, position 4: (4 / 3) * 6 + 3 = 9, so that 2-cell row shows
	 * items 9 and 10.
	 */
	private int cellOffset(int position) {
		CellGroup[] cellGroups = getCellGroups();
		return (position / cellGroups.length) * computeCellsPerGroup()
				+ sumCellCounts(0, position % cellGroups.length);
	}

	private CellGroup cellGroupAt(int position) {
		CellGroup[] cellGroups = getCellGroups();
		return cellGroups[position % cellGroups.length];
	}

	private int cellsPerPage() {
		return computeCellsPerGroup() * computeRowsPerPage();
	}

	/**
	 * One view type per group per row of a page: 3 on tablets (3 groups, 1 row) and 6 on phones (1
	 * group, 6 rows).
	 */
	private int viewTypesPerPage() {
		return getCellGroups().length * computeRowsPerPage();
	}

	private int computeRowsPerPage() {
		if (rowsPerPage <= 0) {
			// Rows needed before the specs repeat in step with the groups: tablets ceil(6 / 6) =
			// 1, phones ceil(6 / 1) = 6.
			rowsPerPage = (int) Math.ceil(getCellSpecs().length / (float) computeCellsPerGroup());
		}
		return rowsPerPage;
	}

	private int computeCellsPerGroup() {
		if (cellsPerGroup <= 0) {
			int endPosition = getCellGroups().length;
			cellsPerGroup = sumCellCounts(0, endPosition);
		}
		return cellsPerGroup;
	}

	@Override
	protected void applyCellTint(int position, View rowView, ImageView bgImageView, ImageSet.ImageSpec imageSpec,
			boolean animated) {
		super.applyCellTint(position, rowView, bgImageView, imageSpec, animated);

		// The thumbnail and the tint overlay are shown only in the animated state.
		ViewUtils.setVisible(rowView.findViewById(R.id.thumbnail_container), animated);
		ViewUtils.setVisible(rowView.findViewById(R.id.cell_tint), animated);

		CellSpec cellSpec = cellSpecAt(position);
		int color = imageSpec != null ? ColorUtils.parseColor(imageSpec.color) : 0;
		View frame = cellSpec != null ? rowView.findViewById(cellSpec.frameId) : null;
		Drawable frameDrawable = null;
		// Only a visible frame's background is tinted; with no visible frame nothing below
		// changes.
		if (frame != null && frame.getVisibility() == View.VISIBLE) {
			frameDrawable = frame.getBackground();
		}

		if (frameDrawable != null) {
			// Falls back to gray when the image gives no color or the cell is not animated; the
			// spec's alpha is then applied, such as 0.7 for the semi-transparent spec.
			if (color == 0 || !animated) {
				color = Color.GRAY;
			}
			int tintColor = ColorUtils.withAlpha(color, cellSpec.alpha);
			frameDrawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void bindRow(int position, View dataView, T rowData) {
		// A null item hides the cell with INVISIBLE so the row keeps its layout space.
		ViewUtils.setVisibility(dataView, rowData != null, View.INVISIBLE, false);

		// Items are cast to TableRow, so T must be a TableRow type or this throws.
		TableRow tableRow = (TableRow) rowData;
		if (tableRow == null) {
			return;
		}

		super.bindRow(position, dataView, rowData);

		String dateString = null;
		if (tableRow.getDate() != null) {
			// Computed on first use and kept for this adapter's lifetime: todayEnd is the next
			// midnight and yesterdayStart the midnight one day before today.
			if (this.todayEnd == null || this.yesterdayStart == null) {
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				calendar.add(Calendar.DAY_OF_YEAR, 1);
				this.todayEnd = calendar.getTime();
				calendar.add(Calendar.DAY_OF_YEAR, -2);
				this.yesterdayStart = calendar.getTime();
			}

			// Both comparisons are strict, so only dates after yesterday's start and before
			// tomorrow's start get a relative day string; all others get an absolute date with
			// year.
			if (tableRow.getDate().compareTo(this.yesterdayStart) > 0
					&& tableRow.getDate().compareTo(this.todayEnd) < 0) {
				long now = System.currentTimeMillis();
				dateString = DateUtils.getRelativeTimeSpanString(tableRow.getDate().getTime(), now,
						DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR).toString();

			}
			else {
				dateString = DateUtils.formatDateTime(getContext(), tableRow.getDate().getTime(),
						DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
			}

		}

		ViewUtils.setText(dataView, R.id.row_date, dateString, true);
	}

	@Override
	protected void loadCellImage(int position, ImageView cellImageView, String imageUrl) {
		CellSpec cellSpec = cellSpecAt(position);
		// Radius and roundness come from the spec of this item index, so each cell look gets its
		// own rounding.
		com.bumptech.glide.request.RequestOptions options = GlideImages.defaultOptions()
				.transform(new RoundedCornerTransform(cellImageView.getContext(), cellSpec.cornerRadius, cellSpec.imageRoundness));
		GlideImages.load(imageUrl, imageLoader, options, null).into(cellImageView);
	}

	/**
	 * Maps a cell's index within its row to its frame id; offset must be 0 to 2, the most cells
	 * any group holds.
	 */
	protected int frameIdAt(int offset) {
		if (this.frameIds == null) {
			this.frameIds = new int[] { R.id.cell_frame_1, R.id.cell_frame_2, R.id.cell_frame_3 };
		}
		return this.frameIds[offset];
	}

	@Override
	protected int getLoaderWidth() {
		return dimenToPixels(R.dimen.reader_logo_loader_size);
	}

	@Override
	protected int getLoaderHeight() {
		return dimenToPixels(R.dimen.reader_logo_loader_size);
	}

	@Override
	public int getCount() {
		if (super.getCount() <= 0) {
			return 0;
		}

		// Full pages first, then one row per group of the partial page until its cells are
		// covered. Tablet, 14 items: 14 / 6 = 2 pages give 6 rows, 2 items remain and the 3-cell
		// group covers them, so 7 rows, the last with an empty third frame.
		int rows = super.getCount() / cellsPerPage();
		int viewTypesPerPage = viewTypesPerPage();
		int count = rows * viewTypesPerPage;
		int remainingCellCount = super.getCount() % cellsPerPage();
		int i = 0;
		while (i < viewTypesPerPage && remainingCellCount > 0) {
			CellGroup cellGroup = cellGroupAt(i);
			remainingCellCount -= cellGroup.cellCount;
			count++;
			i++;
		}
		return count;
	}

	@Override
	public int getItemViewType(int position) {
		// Keeps each view type paired with the same group and the same specs across pages.
		return position % viewTypesPerPage();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int cellOffset = cellOffset(position);
		CellGroup cellGroup = cellGroupAt(position);
		if (convertView == null) {
			convertView = ViewUtils.inflate(cellGroup.layoutRes, null, getContext());
			// Row height is the group height plus padding above and below, matching the frame
			// margins set below.
			convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					cellGroup.height + padding * 2));
			convertView.setPadding(padding, 0, padding, 0);
		}

		final ViewGroup containerView = (ViewGroup) convertView;
		// Hides the whole row when even its first item is past the end.
		ViewUtils.setVisible(containerView, cellOffset < super.getCount());
		for (int i = 0; i < cellGroup.cellCount; i++) {
			ViewGroup frameView = containerView.findViewById(frameIdAt(i));
			// A missing frame still consumes an item index so later frames stay aligned.
			if (frameView == null) {
				cellOffset++;
				continue;
			}

			// Set margins
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) frameView.getLayoutParams();
			params.setMargins(padding, padding, padding, padding);
			frameView.setLayoutParams(params);

			// Only add the cell container if it doesn't already exist
			if (frameView.findViewById(R.id.cell_container) == null) {
				// Reached only when the frame has no cell container yet, so each frame inflates a
				// cell layout once and recycled rows keep theirs; this is why view types must map
				// to fixed specs.
				CellSpec cellSpec = cellSpecAt(cellOffset);
				View view = ViewUtils.inflate(cellSpec.layoutRes, null, getContext());
				frameView.addView(view);
			}

			// Slots past the last item are bound with null, lose their click listener and are
			// disabled.
			if (cellOffset < super.getCount()) {
				bindRow(cellOffset, frameView, getItem(cellOffset));
				frameView.setOnClickListener(this.clickListener);
				frameView.setEnabled(true);
			}
			else {
				bindRow(cellOffset, frameView, null);
				frameView.setOnClickListener(null);
				frameView.setEnabled(false);
			}

			cellOffset++;
		}
		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		return viewTypesPerPage();
	}

	@Override
	protected float getItemScale() {
		return 1;
	}

	@Override
	protected boolean isCellAnimated() {
		return true;
	}

	@Override
	protected boolean isPlaceholderShown() {
		return false;
	}

	@Override
	protected int getEnterAnimation() {
		return R.anim.reader_item_enter;
	}

	@Override
	protected boolean animationsEnabled() {
		return true;
	}

	/**
	 * Six looks per device type, built once; index 2 tints its semi-transparent view at 0.7 alpha
	 * and index 5 tints the cell container itself.
	 */
	protected CellSpec[] getCellSpecs() {
		if (cellSpecs == null) {
			if (DeviceUtils.isTablet()) {
				cellSpecs = new CellSpec[] {
						new CellSpec(R.layout.reader_cell_5, 3),
						new CellSpec(R.layout.reader_cell_6, 3),
						new CellSpec(R.layout.reader_cell_1, 0, R.id.average_color_semi_transparent_view, 0.7f),
						new CellSpec(R.layout.reader_cell_2, 10),
						new CellSpec(R.layout.reader_cell_7, 3),
						new CellSpec(R.layout.reader_cell_3, 10, R.id.cell_container),
				};
			}
			else {
				cellSpecs = new CellSpec[] {
						new CellSpec(R.layout.reader_cell_2, 10),
						new CellSpec(R.layout.reader_cell_4, 5),
						new CellSpec(R.layout.reader_cell_1, 0, R.id.average_color_semi_transparent_view, 0.7f),
						new CellSpec(R.layout.reader_cell_2, 10),
						new CellSpec(R.layout.reader_cell_4, 5),
						new CellSpec(R.layout.reader_cell_3, 10, R.id.cell_container),
				};
			}
		}
		return cellSpecs;
	}

	/**
	 * Tablets cycle rows of 3, 2 and 1 cells; phones use a single one-cell row.
	 */
	protected CellGroup[] getCellGroups() {
		if (this.cellGroups == null) {
			if (DeviceUtils.isTablet()) {
				this.cellGroups = new CellGroup[] {
						new CellGroup(R.layout.reader_cell_group_3, 3, R.dimen.reader_cell_group_3_height), // 3 cells
						new CellGroup(R.layout.reader_cell_group_2, 2, R.dimen.reader_cell_group_2_height), // 2 cells
						new CellGroup(R.layout.reader_cell_group_1, 1, R.dimen.reader_cell_group_1_height), // 1 cell
				};
			}
			else {
				this.cellGroups = new CellGroup[] {
						new CellGroup(R.layout.reader_cell_group_1, 1, R.dimen.reader_cell_group_1_height), // 1 cell
				};
			}
		}
		return this.cellGroups;
	}

	protected int computePadding() {
		// Half the screen width times the ratio dimension, truncated: 1080 px wide with a ratio of
		// 0.02 gives 540 * 0.02 = 10.8, so 10 px.
		return (int) ((DeviceUtils.getDisplayMetrics().widthPixels / 2f) * MarginUtils.getDimensionFloat(R.dimen.reader_margin_ratio));
	}

}
