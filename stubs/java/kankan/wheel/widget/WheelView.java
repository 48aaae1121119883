// Replacement for the kankan WheelView: a vertical list of the adapter's items with one marked current item; no scrolling physics.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends LinearLayout {
    private static final int CURRENT_BACKGROUND = 0xFFDDEEFF;

    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
    private final List<OnWheelClickedListener> clickingListeners = new ArrayList<OnWheelClickedListener>();
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
    private final List<View> items = new ArrayList<View>();
    private final List<Drawable> backgrounds = new ArrayList<Drawable>();
    private AbstractWheelTextAdapter adapter;
    private int currentItem;

    public WheelView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /** Lays out one view per adapter item; a tap on item i tells the clicking listeners. */
    public void setViewAdapter(AbstractWheelTextAdapter adapter) {
        this.adapter = adapter;
        removeAllViews();
        items.clear();
        backgrounds.clear();
        // Builds and adds a view for every item at once, with no recycling; the library's wheel
        // builds only the visible items around the current one.
        int count = adapter == null ? 0 : adapter.getItemsCount();
        for (int i = 0; i < count; i++) {
            View item = adapter.getItem(i, null, this);
            if (item.getParent() instanceof ViewGroup) ((ViewGroup) item.getParent()).removeView(item);
            final int index = i;
            item.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    for (OnWheelClickedListener l : new ArrayList<OnWheelClickedListener>(clickingListeners)) l.onItemClicked(WheelView.this, index);
                }
            });
            items.add(item);
            backgrounds.add(item.getBackground());
            addView(item);
        }
        if (currentItem >= count) currentItem = Math.max(0, count - 1);
        markCurrent();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addClickingListener(OnWheelClickedListener listener) {
        clickingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /** Ignores an index out of range or equal to the current one; animated changes are wrapped in scrolling start/finish. */
    public void setCurrentItem(int index, boolean animated) {
        int count = adapter == null ? 0 : adapter.getItemsCount();
        if (index < 0 || index >= count || index == currentItem) return;
        // Runs synchronously, with one onChanged between start and finish before returning; the
        // library's animated change scrolls over time and finishes later.
        if (animated) {
            for (OnWheelScrollListener l : new ArrayList<OnWheelScrollListener>(scrollingListeners)) l.onScrollingStarted(this);
        }
        int old = currentItem;
        currentItem = index;
        markCurrent();
        for (OnWheelChangedListener l : new ArrayList<OnWheelChangedListener>(changingListeners)) l.onChanged(this, old, index);
        if (animated) {
            for (OnWheelScrollListener l : new ArrayList<OnWheelScrollListener>(scrollingListeners)) l.onScrollingFinished(this);
        }
    }

    private void markCurrent() {
        for (int i = 0; i < items.size(); i++) {
            View item = items.get(i);
            item.setSelected(i == currentItem);
            if (i == currentItem) item.setBackgroundColor(CURRENT_BACKGROUND);
            else item.setBackground(backgrounds.get(i));
        }
    }
}
