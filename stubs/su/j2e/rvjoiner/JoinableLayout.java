// Stand-in for rvjoiner's JoinableLayout: rvjoiner is not served on Maven Central. It is a single
// row inflated from a layout resource (a header), joined like any adapter.
package su.j2e.rvjoiner;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class JoinableLayout extends JoinableAdapter {

    public JoinableLayout(int layoutResId) {
        super(new LayoutAdapter(layoutResId));
    }

    private static class LayoutAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int mLayoutResId;

        LayoutAdapter(int layoutResId) {
            mLayoutResId = layoutResId;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutResId, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return 1;
        }
    }
}
