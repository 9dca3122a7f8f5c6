/*
 * Extends TableRowAdapter so that, while animation is allowed, each newly bound row is hidden,
 * stored at its position and then shown with an enter animation in position order. Each row's
 * animation start posts the next index to the adapter's Handler, and empty slots are passed over,
 * which staggers the rows down the list. Once the list is scrolled or its items are replaced, the
 * scrolled flag stops rows from being scheduled. Nothing animates unless a subclass makes
 * animationsEnabled return true and the device has animations turned on.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;

import com.lanmetra.thechurchapp.handlers.table.TableRowAdapter;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.glide.GlideRequests;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Staggers the entrance animation of list items.
 */
public class ItemAnimatingAdapter<T> extends TableRowAdapter<T> {
	protected View.OnClickListener clickListener = null;

	/**
	 * Views indexed by row position; null entries fill positions that have not been recorded, and
	 * runAnimation passes over them.
	 */
	private List<View> animatedViews = new ArrayList<View>();
	/**
	 * Bound to the looper of the thread that builds the adapter; runAnimation only runs from
	 * runnables posted here, so views are animated on that thread.
	 */
	private Handler handler = new Handler();

	/**
	 * Set by the first scroll-state change or by setItems, after which shouldAnimate is false and
	 * rows bind without animation.
	 */
	public boolean scrolled = false;

	/**
	 * Held weakly, so it does not keep the context reachable; shouldAnimate returns false once the
	 * reference is cleared.
	 */
	private WeakReference<Context> contextRef = null;

	public ItemAnimatingAdapter(Context context, AbsListView listView,
			View.OnClickListener clickListener, GlideRequests imageLoader,
			int layoutResId, List<T> items) {
		super(context, imageLoader, layoutResId, items);

		this.contextRef = new WeakReference<>(context);

		this.clickListener = clickListener;

		if (listView != null) {
			listView.setOnItemClickListener(null);

			// The scroll listener holds the adapter weakly, so the list view does not keep the
			// adapter reachable through it.
			final WeakReference<ItemAnimatingAdapter<T>> adapterRef = new WeakReference<>(this);

			// The listener is installed only if animation is possible at construction; otherwise
			// only setItems ever sets scrolled.
			if (shouldAnimate()) {
				listView.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem,
							int visibleItemCount, int totalItemCount) {
					}

					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
						if (adapterRef.get() != null) {
							adapterRef.get().scrolled = true;
						}
					}
				});
			}
		}
	}

	private void scheduleAnimation(final int index, final View view) {
		// A view is stored and hidden only the first time its index is reached; binding again at
		// an index already held leaves the list and that view unchanged.
		if (animatedViews != null && animatedViews.size() < index + 1) {

			// Hide the view until its animation starts
			if (view != null) {
				view.setVisibility(View.INVISIBLE);
			}

			// Pad the list so we can add this view as the right index
			for (int i = animatedViews.size(); i < index; i++) {
				animatedViews.add(null);
			}

			// Add the view
			animatedViews.add(index, view);
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				postAnimation(0);
			}
		}).start();
	}

	/**
	 * Animates the view stored at index, or moves straight on when that slot is null or past the
	 * end of the list.
	 */
	private void runAnimation(final int index) {
		// Run the animation this row
		final View animatedView = (animatedViews != null
				&& animatedViews.size() - 1 >= index) ? animatedViews
				.get(index) : null;

		if (animatedView != null) {
			Animation animation = AnimationUtils.loadAnimation(getContext(),
					getEnterAnimation());

			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					if (animatedView != null) {
						animatedView.setVisibility(View.VISIBLE);
					}

					// Posting the next index at start rather than in onAnimationEnd lets each row
					// begin as soon as the previous one starts, so their animations overlap.
					postAnimation(index + 1);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}
			});

			animatedView.startAnimation(animation);
		} else {
			postAnimation(index + 1);
		}
	}

	private void postAnimation(final int i) {
		// Ends the chain at the list size; with 3 stored views, indexes 0 to 2 run and posting 3
		// does nothing.
		if (animatedViews != null && i < animatedViews.size()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					runAnimation(i);
				}
			});
		}
	}

	private boolean shouldAnimate() {
		// Checked on every bind, so after the first scroll, rows bind without being hidden or
		// scheduled.
		return animationsEnabled() && !scrolled
				&& contextRef.get() != null
				&& (!DeviceUtils.areAnimationsDisabled(contextRef.get()));
	}

	@Override
	protected void bindRow(int i, View view, T item) {
		super.bindRow(i, view, item);

		if (shouldAnimate()) {
			scheduleAnimation(i, view);
		}
	}

	protected int getEnterAnimation() {
		return R.anim.list_item_enter;
	}

	protected boolean animationsEnabled() {
		// Defaults to false, so the base adapter never animates unless a subclass overrides this.
		return false;
	}

	@Override
	public void setItems(List<T> items, boolean reloadImages) {
		// Setting scrolled stops rows for the new items from animating, and clearing the list ends
		// any chain still running, because postAnimation then finds an empty list.
		scrolled = true;

		if (animatedViews != null) {
			animatedViews.clear();
		}

		super.setItems(items, reloadImages);
	}
}
