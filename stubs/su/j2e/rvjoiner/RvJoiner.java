// Stand-in for rvjoiner's RvJoiner: rvjoiner is not served on Maven Central. It joins several
// adapters (and header layouts) one after another into one RecyclerView adapter: positions and
// view types are mapped to the child that owns them, and any change a child announces refreshes
// the joined list.
package su.j2e.rvjoiner;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Resolves each joined position by summing child item counts in order, so a position such as 5
 * over children of sizes 2 and 4 lands at child 1, index 3. Joined view types are list indexes
 * handed out lazily in the order each (child, child type) pair is first met, and view holders are
 * created and recycled through that table.
 */
public class RvJoiner {
    private final List<RecyclerView.Adapter> mChildren = new ArrayList<>();
    /** Joined view type -> {child index, child's own view type}. */
    private final List<int[]> mViewTypes = new ArrayList<>();
    private final JoinedAdapter mJoined = new JoinedAdapter();

    public void add(JoinableAdapter joinable) {
        RecyclerView.Adapter child = joinable.getAdapter();
        mChildren.add(child);
        child.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                mJoined.notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                onChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                onChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                onChanged();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                onChanged();
            }
        });
        mJoined.notifyDataSetChanged();
    }

    public RecyclerView.Adapter<RecyclerView.ViewHolder> getAdapter() {
        return mJoined;
    }

    /** Returns {child index, position inside that child} for a joined position. */
    private int[] locate(int position) {
        int offset = 0;
        for (int i = 0; i < mChildren.size(); i++) {
            int count = mChildren.get(i).getItemCount();
            if (position < offset + count) {
                return new int[]{i, position - offset};
            }
            offset += count;
        }
        throw new IndexOutOfBoundsException("position " + position + ", item count " + offset);
    }

    private class JoinedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            int count = 0;
            for (RecyclerView.Adapter child : mChildren) {
                count += child.getItemCount();
            }
            return count;
        }

        @Override
        public int getItemViewType(int position) {
            int[] at = locate(position);
            int childType = mChildren.get(at[0]).getItemViewType(at[1]);
            for (int type = 0; type < mViewTypes.size(); type++) {
                int[] known = mViewTypes.get(type);
                if (known[0] == at[0] && known[1] == childType) {
                    return type;
                }
            }
            mViewTypes.add(new int[]{at[0], childType});
            return mViewTypes.size() - 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            int[] type = mViewTypes.get(viewType);
            return mChildren.get(type[0]).onCreateViewHolder(parent, type[1]);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int[] at = locate(position);
            mChildren.get(at[0]).onBindViewHolder(holder, at[1]);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
            int[] at = locate(position);
            mChildren.get(at[0]).onBindViewHolder(holder, at[1], payloads);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            int viewType = holder.getItemViewType();
            if (viewType >= 0 && viewType < mViewTypes.size()) {
                mChildren.get(mViewTypes.get(viewType)[0]).onViewRecycled(holder);
            }
        }
    }
}
