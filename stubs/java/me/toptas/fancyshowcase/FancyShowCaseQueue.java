// Stand-in for FancyShowCaseView (me.toptas.fancyshowcase), which the registry does not serve.
package me.toptas.fancyshowcase;

import java.util.LinkedList;

/**
 * Shows show cases one after another: the next appears when the previous one is dismissed.
 */
public class FancyShowCaseQueue {
    private final LinkedList<FancyShowCaseView> queue = new LinkedList<>();

    public FancyShowCaseQueue add(FancyShowCaseView showCase) {
        queue.add(showCase);
        return this;
    }

    public void show() {
        FancyShowCaseView next = queue.poll();
        if (next != null) {
            next.setOnDismissed(this::show);
            next.show();
        }
    }
}
