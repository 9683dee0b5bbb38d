// Stand-in for rvjoiner's JoinableAdapter: rvjoiner is not served on Maven Central. It wraps one
// RecyclerView.Adapter so RvJoiner can join it with others into a single list.
package su.j2e.rvjoiner;

import android.support.v7.widget.RecyclerView;

public class JoinableAdapter {
    private final RecyclerView.Adapter<?> mAdapter;

    public JoinableAdapter(RecyclerView.Adapter<?> adapter) {
        mAdapter = adapter;
    }

    RecyclerView.Adapter<?> getAdapter() {
        return mAdapter;
    }
}
