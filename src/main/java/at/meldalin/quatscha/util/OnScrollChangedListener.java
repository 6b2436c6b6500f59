package at.meldalin.quatscha.util;

import at.meldalin.quatscha.views.ObservableScrollView;

/**
 * Receives every scroll change of an {@link ObservableScrollView}, after the view has moved.
 */
public interface OnScrollChangedListener {
    void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy);
}
