// Stand-in for the Android Support Library, written for this project.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager {

    private RecyclerView recycler;
    private int pendingPosition = RecyclerView.NO_POSITION;

    public LinearLayoutManager(Context context) {
    }

    void attach(RecyclerView view) {
        recycler = view;
        if (pendingPosition != RecyclerView.NO_POSITION) {
            view.setSelection(pendingPosition);
            pendingPosition = RecyclerView.NO_POSITION;
        }
    }

    public void scrollToPosition(int position) {
        if (recycler == null) {
            pendingPosition = position;
        } else {
            recycler.setSelection(position);
        }
    }

    /**
     * Checks only each child's top and bottom against zero and the list height, ignoring the
     * padding and horizontal orientation that the library's version respects.
     */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recycler == null) {
            return RecyclerView.NO_POSITION;
        }
        int height = recycler.getHeight();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View child = recycler.getChildAt(i);
            if (child.getTop() >= 0 && child.getBottom() <= height) {
                return recycler.getFirstVisiblePosition() + i;
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
