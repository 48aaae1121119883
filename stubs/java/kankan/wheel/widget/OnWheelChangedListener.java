// Replacement for the kankan wheel OnWheelChangedListener: told when the current item changes.
package kankan.wheel.widget;

public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
