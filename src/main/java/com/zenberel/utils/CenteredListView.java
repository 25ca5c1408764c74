/*
 * Scrolls a picker-style list that keeps one cell centred in the viewport, backed by an Adapter
 * and recycled cell views. Cells sit in a tall RelativeLayout at topMargin index * cellHeight +
 * CONTAINER_MIDDLE, so virtual indices can go negative and infinite mode wraps them onto adapter
 * positions. onScrollChanged adds the cells in view and recycles the ones that leave it. Flings
 * run on a Scroller stepped by scrollerTask through the main-looper Handler, and when a fling or
 * drag ends, scrollToCenterIndex snaps to the nearest cell and notifies the listener.
 */
package com.zenberel.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Scroller;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeSet;

public class CenteredListView extends ScrollView {
	
	public static interface OnItemSelectedListener {
		public void onItemSelected(CenteredListView list, int index);
	}
	
	/**
	 * Container height in pixels; virtual index 0 starts at its middle, which leaves room above it
	 * for negative indices.
	 */
	private static final int CONTAINER_SIZE = 100000;
	private static final int CONTAINER_MIDDLE = CONTAINER_SIZE / 2;
	
	/**
	 * Views removed from the container wait here until adapter.getView takes one back as its
	 * convertView.
	 */
	private LinkedList<View> viewsToReuse = new LinkedList<View>();
	/**
	 * Maps each virtual index (possibly negative) to the cell view currently in the container.
	 */
	private Map<Integer, View> visibleViews = new HashMap<Integer, View>(); 
	
	/**
	 * Stays 0 until setCellHeight is called or the first layout copies the view height into it.
	 */
	private int cellHeight;
	private Adapter adapter; 
	
	private Handler mainLoopHandler;
	
	/**
	 * Stays false until the first global layout, and until then onScrollChanged builds no cells.
	 */
	private boolean layoutFinished = false;
	private boolean infinite;
	
	private int selectedIndex;
	
	private OnItemSelectedListener listener;
	
	private Scroller scroller;
	private Runnable scrollerTask;
	
	private RelativeLayout container;
	
	public CenteredListView(Context context) {
		this(context, null);
	}

	public CenteredListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// The handler is left null in edit mode, so flings and touch-down cancelling depend on a
		// real runtime.
		if(!isInEditMode())
			mainLoopHandler = new Handler(Looper.getMainLooper());
		
		setVerticalFadingEdgeEnabled(false);
		setVerticalScrollBarEnabled(false);
		
		setClickable(false);
		setFocusable(false);
		
		container = new RelativeLayout(context);
		container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, CONTAINER_SIZE));
		addView(container);
		
		container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				// Without an explicit cell height, one cell fills the whole view.
				if (cellHeight == 0) {
					cellHeight = getHeight();
				}
				layoutFinished = true;
				// Centres selectedIndex: with height 300, cellHeight 100 and index 2, the offset
				// is 200 + 50000 - 100 = 50100, so cell 2 (50200 to 50300) sits mid-viewport.
				scrollTo(0, selectedIndex * cellHeight + CONTAINER_MIDDLE - (getHeight() - cellHeight) / 2);
				container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
		
		scroller = new Scroller(getContext());
		scrollerTask = new Runnable() {
			
			@Override
			public void run() {
				// One fling frame: advance the Scroller and move the view to its current Y.
				scroller.computeScrollOffset();
				scrollTo(0, scroller.getCurrY());
				
				if (!infinite) {
					int currentIndex;
					int scrollY = getScrollY();
					// Java division truncates toward zero, so below the middle one is subtracted:
					// with cellHeight 50, an offset of -30 gives 0 - 1 = -1.
					if ((scrollY + (getHeight() / 2)) >= CONTAINER_MIDDLE) { 
						currentIndex = (scrollY + (getHeight() / 2) - CONTAINER_MIDDLE) / cellHeight;
					} else {
						currentIndex = (scrollY + (getHeight() / 2) - CONTAINER_MIDDLE) / cellHeight - 1;
					}
					
					// In a finite list, the fling stops once the centre leaves the adapter range (a
					// list without an adapter has none), and the finished branch below snaps back
					// inside.
					if (currentIndex < 0)
						scroller.forceFinished(true);
					if (adapter == null || currentIndex >= adapter.getCount())
						scroller.forceFinished(true);
				}
				
				// The task reposts itself until the fling ends, then snaps to a cell.
				if (!scroller.isFinished()) {
					mainLoopHandler.post(this);
				} else {
					scrollToCenterIndex();
				}
			}
		};
	}
	
	private void scrollToCenterIndex() {
		if (adapter == null || adapter.getCount() == 0)
			return;
		
		int newIndex = currentMiddleIndex();
		// smoothScrollTo animates to the same centring offset that the first layout uses, and the
		// listener receives the wrapped adapter position.
		smoothScrollTo(0, newIndex * cellHeight + CONTAINER_MIDDLE - (getHeight() - cellHeight) / 2);
		
		if (listener != null) {
			listener.onItemSelected(this, indexInAdapter(newIndex));
		}
	}
	
	private int currentMiddleIndex() {
		int currentIndex;
		int scrollY = getScrollY();
		if ((scrollY + (getHeight() / 2)) >= CONTAINER_MIDDLE) { 
			currentIndex = (scrollY + (getHeight() / 2) - CONTAINER_MIDDLE) / cellHeight;
		} else {
			currentIndex = (scrollY + (getHeight() / 2) - CONTAINER_MIDDLE) / cellHeight - 1;
		}
		
		// Finite lists clamp the centre index to 0 through count - 1; this relies on the caller
		// having checked that the adapter is non-null.
		if (!infinite) {
			if (currentIndex < 0)
				currentIndex = 0;
			if (currentIndex >= adapter.getCount())
				currentIndex = adapter.getCount() - 1;
		}
		
		return currentIndex;
	}
	
	/**
	 * Wraps a virtual index onto the adapter: with count 5, index 7 gives 2, index -7 gives
	 * remainder 2 and returns 3, and index -5 returns 0.
	 */
	private int indexInAdapter(int index) {
		if (index >= 0)
			return index % adapter.getCount();
		else {
			int remainder = (-index) % adapter.getCount();
			return (remainder == 0) ? 0 : adapter.getCount() - remainder;
		}
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		
		if (!layoutFinished)
			return;
		
		if (adapter == null || adapter.getCount() == 0)
			return;
		
		int firstVisibleIndex;
		// t is the new top scroll offset; the first and last cells that overlap the viewport are
		// found with the same negative adjustment used elsewhere: t 50100, height 300, cellHeight
		// 100 give cells 1 through 4.
		if (t >= CONTAINER_MIDDLE) {
			firstVisibleIndex = (t - CONTAINER_MIDDLE) / cellHeight;
		} else {
			firstVisibleIndex = (t - CONTAINER_MIDDLE) / cellHeight - 1;
		}
		
		int lastVisibleIndex;
		if ((t + getHeight()) >= CONTAINER_MIDDLE) {
			lastVisibleIndex = (t + getHeight() - CONTAINER_MIDDLE) / cellHeight;
		} else {
			lastVisibleIndex = (t + getHeight() - CONTAINER_MIDDLE) / cellHeight - 1;
		}
		
		//Remove all invisible views
		TreeSet<Integer> keys = new TreeSet<Integer>(visibleViews.keySet());
		// Iterates over a copy of the keys because entries are removed from visibleViews inside
		// the loop.
		for (Integer index : keys) {
			if (index < firstVisibleIndex || index > lastVisibleIndex) {
				View view = visibleViews.get(index);
				container.removeView(view);
				visibleViews.remove(index);
				viewsToReuse.add(view);
			}
		}
		
		//Add missing views
		for (int i = firstVisibleIndex; i <= lastVisibleIndex; i++) {
			//Видимая вью уже есть
			if (visibleViews.get(i) != null)
				continue;
			
			//В нецикличном списке пропускаем индексы вне адаптера
			if (!infinite && (i < 0 || i >= adapter.getCount()))
				continue;
			
	    	int adapterIndex = indexInAdapter(i); 
			View view = adapter.getView(adapterIndex, viewsToReuse.poll(), container);
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, cellHeight);
			// Places the cell at its virtual index relative to the container middle, so index -1
			// sits just above CONTAINER_MIDDLE.
			params.topMargin = i * cellHeight + CONTAINER_MIDDLE;
			view.setLayoutParams(params);
			container.addView(view);
			
			visibleViews.put(i, view);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean result = super.onTouchEvent(ev);
		if (result) {
			// A release with no fling running snaps at once; if a fling started, scrollerTask
			// snaps when it ends.
			if (ev.getAction() == MotionEvent.ACTION_UP) {
				if (scroller.isFinished()) {
					scrollToCenterIndex();
				}
			} else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				// A new touch stops any running fling so the finger takes over.
				mainLoopHandler.removeCallbacks(scrollerTask);
				scroller.forceFinished(true);
			}
		}
		return result;
	}

	/**
	 * Recycles every visible cell, then rebuilds from index 0.
	 */
	public void setAdapter(Adapter adapter) {
		this.adapter = adapter;
		
		TreeSet<Integer> keys = new TreeSet<Integer>(visibleViews.keySet());
		for (Integer index : keys) {
			//Убираем из списка видимых	
			View view = visibleViews.get(index);
			container.removeView(view);
			visibleViews.remove(index);
			//Добавляем к использованным
			viewsToReuse.add(view);
		}
		
		//Устанавливаем selectedIndex в 0
		selectedIndex = 0;
		
		//Скрллим к этому индексу
		int offset = selectedIndex * cellHeight + CONTAINER_MIDDLE - (getHeight() - cellHeight) / 2;
		// scrollTo to the current position triggers no scroll callback, so onScrollChanged is
		// called directly to repopulate cells.
		if (offset == getScrollY())
			onScrollChanged(0, offset, 0, 0);
		else
			scrollTo(0, offset);
	}
	
	public Adapter getAdapter() {
		return adapter;
	}
	
	@Override
	public void fling(int velocityY) {
		// Replaces the ScrollView fling with the view's own Scroller, bounded vertically by 0 and
		// the container height, and stepped by scrollerTask.
		scroller.fling(getScrollX(), getScrollY(), 0, velocityY, 0, 0, 0, container.getHeight());
		mainLoopHandler.post(scrollerTask);
	}
	
	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		this.listener = listener;
	}
	
	public OnItemSelectedListener getOnItemSelectedListener() {
		return listener;
	}

	public void setCellHeight(int cellHeight) {
		this.cellHeight = cellHeight;
	}
	
	public int getCellHeight() {
		return cellHeight;
	}


	public void setInfinite(boolean infinite) {
		this.infinite = infinite;
	}
	
	public boolean isInfinite() {
		return infinite;
	}

	/**
	 * Ignored without a non-empty adapter; otherwise it centres the index with no animation and
	 * does not call the listener.
	 */
	public void setSelectedIndex(int selectedIndex) {
		if (adapter == null || adapter.getCount() == 0)
			return;
		
		this.selectedIndex = selectedIndex;
		
		int offset = this.selectedIndex * cellHeight + CONTAINER_MIDDLE - (getHeight() - cellHeight) / 2;
		if (offset == getScrollY())
			onScrollChanged(0, offset, 0, 0);
		else
			scrollTo(0, offset);
	}
	
	public int getSelectedIndex() {
		return selectedIndex;
	}
}
