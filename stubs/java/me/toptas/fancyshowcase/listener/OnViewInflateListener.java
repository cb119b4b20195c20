// Stand-in for FancyShowCaseView (me.toptas.fancyshowcase), which the registry does not serve.
package me.toptas.fancyshowcase.listener;

import android.view.View;

/**
 * Told when a show case's custom view has been inflated, so its views can be filled in.
 */
public interface OnViewInflateListener {
    void onViewInflated(View view);
}
