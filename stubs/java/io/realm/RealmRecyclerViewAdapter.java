// Stand-in for Realm (io.realm): Realm's native library cannot load on this JVM. This is the
// RecyclerView adapter of Realm's android-adapters: with autoUpdate, every commit to the data's
// store posts a notifyDataSetChanged to the main thread while the adapter is attached.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

public abstract class RealmRecyclerViewAdapter<T extends RealmObject, S extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<S> {

    private final boolean autoUpdate;
    private final Runnable listener;
    private OrderedRealmCollection<T> adapterData;
    private boolean attached;

    public RealmRecyclerViewAdapter(OrderedRealmCollection<T> data, boolean autoUpdate) {
        this.adapterData = data;
        this.autoUpdate = autoUpdate;
        Handler mainThread = new Handler(Looper.getMainLooper());
        this.listener = () -> mainThread.post(this::notifyDataSetChanged);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        attached = true;
        listen(adapterData, true);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        attached = false;
        listen(adapterData, false);
    }

    @Override
    public int getItemCount() {
        return adapterData == null ? 0 : adapterData.size();
    }

    public T getItem(int index) {
        return adapterData == null ? null : adapterData.get(index);
    }

    /** Shows other data, moving the change listening to it, and redraws. */
    public void updateData(OrderedRealmCollection<T> data) {
        if (attached) listen(adapterData, false);
        adapterData = data;
        if (attached) listen(adapterData, true);
        notifyDataSetChanged();
    }

    private void listen(OrderedRealmCollection<T> data, boolean on) {
        if (!autoUpdate || !(data instanceof RealmResults)) return;
        RealmStore store = ((RealmResults<T>) data).store;
        if (on) {
            store.listeners.add(listener);
        } else {
            store.listeners.remove(listener);
        }
    }
}
