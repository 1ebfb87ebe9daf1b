/*
 * Callback that SwappedFragment's host implements to learn the user asked to restore the
 * swapped-out view.
 */
package dorlaren.android.bus.tracker.fragment;

public interface SwappedFragmentListener {
    void fragmentSwappedBackIn();
}
