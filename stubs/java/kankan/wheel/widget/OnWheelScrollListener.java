// Replacement for the kankan wheel OnWheelScrollListener: told around an animated change of item.
package kankan.wheel.widget;

public interface OnWheelScrollListener {
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
