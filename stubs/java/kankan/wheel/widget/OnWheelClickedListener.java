// Replacement for the kankan wheel OnWheelClickedListener: told when an item is tapped.
package kankan.wheel.widget;

public interface OnWheelClickedListener {
    void onItemClicked(WheelView wheel, int itemIndex);
}
