/*
 * Shows a list of objects in a dialog and reports the one the user taps. The caller sets the list,
 * an optional prompt and a listener before showing it; onCreateView builds a RecyclerView backed
 * by the inner ListAdapter, whose rows show each item's toString. A row tap goes to a wrapper
 * listener that forwards the item to the caller's listener and dismisses the dialog. The list and
 * listener live only in fields.
 */
package com.f4t.snapanimal;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class LovFragment extends DialogFragment {

    public List getData() {
        return data;
    }

    public void setData(List data) {
        this.data = data;
    }

    /**
     * Raw list handed to the adapter by reference, so the adapter's add and remove change this
     * same list.
     */
    private List data;

    public interface ListSelectionListener {
        void onItemSelected(Object item);
    }

    public ListSelectionListener getListSelectionListener() {
        return listSelectionListener;
    }

    public void setListSelectionListener(ListSelectionListener listSelectionListener) {
        this.listSelectionListener = listSelectionListener;
    }

    /**
     * May be null; a tap still closes the dialog.
     */
    private ListSelectionListener listSelectionListener;

    private LinearLayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;

    private String promptMessage;

    public LovFragment() {
    }

    public String getPromptMessage() {
        return promptMessage;
    }

    public void setPromptMessage(String promptMessage) {
        this.promptMessage = promptMessage;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // A plain Dialog whose content comes from onCreateView.
        return new Dialog(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Keeps this fragment instance, with its fields, across configuration changes.
        setRetainInstance(true);
        // safety check
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Full width, height fitting the list, applied on each start once the dialog exists.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Brought back by the system without its list and listener, which are not saved, the
        // dialog is closed: the user opens it again.
        if (data == null) {
            dismissAllowingStateLoss();
            return null;
        }
        View view = inflater.inflate(R.layout.lov_dialog, container, false);

        mRecyclerView = view.findViewById(R.id.recycler_view);
        // The prompt is set only when non-empty; otherwise the layout's own text stays.
        if (!TextUtils.isEmpty(promptMessage)) {
            TextView promptView = view.findViewById(R.id.prompt);
            promptView.setText(promptMessage);
        }

        // Layout Managers:
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Adapter:
        mAdapter = new ListAdapter(data, new ListSelectionListener() {
            @Override
            public void onItemSelected(Object item) {
                if (listSelectionListener != null) {
                    listSelectionListener.onItemSelected(item);
                }
                getDialog().dismiss();
            }
        });
        mRecyclerView.setAdapter(mAdapter);
        return view;
    }


    class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder> {


        /**
         * Inserts at the given index and notifies only that position, so only that row is added to
         * the display.
         */
        public void add(int position, String item) {
            mDataset.add(position, item);
            notifyItemInserted(position);
        }

        /**
         * Removes the first element equal to item and notifies its former position.
         */
        public void remove(String item) {
            int position = mDataset.indexOf(item);
            mDataset.remove(position);
            notifyItemRemoved(position);
        }

        private List<Object> mDataset;

        private ListSelectionListener listSelectionListener;

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView textView;
            public View row;
            public ViewHolder(View view) {
                super(view);
                textView = view.findViewById(R.id.textView);
                row = view.findViewById(R.id.row);
            }
        }

        /**
         * Keeps the caller's list by reference, not a copy.
         */
        public ListAdapter(List<Object> dataset, ListSelectionListener listSelectionListener) {
            super();
            mDataset = dataset;
            this.listSelectionListener = listSelectionListener;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_activity_row, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {

            // The object is captured so the click reports the item bound at this time, shown by
            // its toString.
            final Object object = mDataset.get(position);
            viewHolder.textView.setText(object.toString());
            viewHolder.row.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (listSelectionListener != null) {
                        listSelectionListener.onItemSelected(object);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mDataset.size();
        }
    }


}
