/*
 * Feeds a ViewPager with one LifecycleWebView per row of the handler, created in instantiateItem
 * and destroyed in destroyItem. Each page's touches go to the listener and to a GestureDetector
 * that turns them into tap, vertical scroll and fast vertical fling callbacks. The current page is
 * tracked in primaryPosition. Page-finished callbacks fire only for the page at the handler's
 * selectedIndex. The page count follows tableRows, so the pager must be notified when the rows
 * change.
 */
package com.lanmetra.thechurchapp.handlers.reader;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;

import com.lanmetra.thechurchapp.handlers.browser.BrowserContentHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.widgets.LifecycleWebView;

/**
 * One page per post of a ReaderHandler: a web view showing the post's BrowserContentHandler
 * content, its HTML body or else the page at its URL. The listener hears of touches on the pages,
 * of the post that becomes the current page, and of the current page's content finishing loading.
 */
public class ReaderPagerAdapter extends PagerAdapter {

	public interface ReaderPagerListener {
		void onContentScrollFast();

		void onContentScrollVertical(boolean up);

		void onContentTapped();

		void onContentTouch(View view, MotionEvent event);

		void onSelectedItemContentLoaded(TableRow tableRow);

		void onSelectedItemContentPageLoaded();
	}

	private final FragmentActivity activity;
	private final ReaderHandler readerHandler;
	private ReaderPagerListener listener = null;
	/**
	 * -1 until the pager first reports a current page, so the first report always reaches the
	 * listener.
	 */
	private int primaryPosition = -1;

	public ReaderPagerAdapter(FragmentActivity activity, ReaderHandler readerHandler) {
		this.activity = activity;
		this.readerHandler = readerHandler;
	}

	public void setListener(ReaderPagerListener listener) {
		this.listener = listener;
	}

	@Override
	public int getCount() {
		// Zero pages while the handler has no rows.
		return readerHandler.tableRows != null ? readerHandler.tableRows.size() : 0;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page object is the web view itself, as returned by instantiateItem.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		WebView webView = new LifecycleWebView(activity);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Compared with selectedIndex when the page finishes loading, so a neighbouring
				// page that the pager builds ahead of time stays silent.
				if (listener != null && position == readerHandler.selectedIndex) {
					listener.onSelectedItemContentPageLoaded();
				}
			}
		});

		final GestureDetector gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// Only reached through onTouch, which feeds the detector only when a listener is
				// set.
				listener.onContentTapped();
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// A negative distance is a drag downwards, which scrolls the content up.
				if (Math.abs(distanceY) > Math.abs(distanceX)) {
					listener.onContentScrollVertical(distanceY < 0);
				}
				return false;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Same rule for flings: e.g. velocityY 3000 with velocityX 500 reports a fast
				// scroll, while mostly horizontal flings do not.
				if (Math.abs(velocityY) > Math.abs(velocityX)) {
					listener.onContentScrollFast();
				}
				return false;
			}
		});
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (listener != null) {
					listener.onContentTouch(view, event);
					gestureDetector.onTouchEvent(event);
				}
				// The web view still gets every touch, so it scrolls and follows links.
				return false;
			}
		});

		TableRow tableRow = readerHandler.tableRows.get(position);
		// Rows whose handler is not browser content get a blank page. The body is preferred,
		// loaded with the feed source as base URL so that relative links in it resolve against
		// that source.
		if (tableRow.getHandler() instanceof BrowserContentHandler) {
			BrowserContentHandler content = (BrowserContentHandler) tableRow.getHandler();
			if (content.body != null) {
				webView.loadDataWithBaseURL(content.getFeedSource(), content.body, "text/html", "UTF-8", null);
			}
			else if (content.getFeedSource() != null) {
				webView.loadUrl(content.getFeedSource());
			}
		}

		container.addView(webView);
		return webView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		WebView webView = (WebView) object;
		container.removeView(webView);
		// Destroyed when its page is removed, so a page that comes back is built anew and loads
		// again.
		webView.destroy();
	}

	/**
	 * Called by the pager with its current page (null while there are no pages); a newly current
	 * post is reported once, after the pager's measure pass that made it current, since the
	 * listener retitles the screen and a title changed during that pass has no text layout yet.
	 */
	@Override
	public void setPrimaryItem(ViewGroup container, final int position, Object object) {
		super.setPrimaryItem(container, position, object);
		if (object != null && position != primaryPosition) {
			primaryPosition = position;
			// position is captured, so the posted callback reports the row of the page that became
			// current, read from tableRows when it runs.
			container.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onSelectedItemContentLoaded(readerHandler.tableRows.get(position));
					}
				}
			});
		}
	}
}
