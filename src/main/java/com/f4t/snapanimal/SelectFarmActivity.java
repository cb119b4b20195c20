/*
 * Lists all farms and lets the user mark one as current, storing the choice in Config as the last
 * used farm; Next then opens SelectActionActivity. onCreate resolves the stored farm, falling back
 * to the default farm, so currentFarm holds an existing id before the list binds. A row tap goes
 * from the adapter to this activity's onClick, which updates the title, currentFarm and Config and
 * then redraws every row so the marker moves to the new farm.
 */
package com.f4t.snapanimal;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.f4t.snapanimal.model.Config;
import com.f4t.snapanimal.model.Farm;

import io.realm.OrderedRealmCollection;
import io.realm.Realm;
import io.realm.RealmRecyclerViewAdapter;

@Deprecated
public class SelectFarmActivity extends AppCompatActivity implements OnFarmClickListener {

    private static final String TAG = SelectFarmActivity.class.getSimpleName();
    private Realm realm = Realm.getDefaultInstance();

    /**
     * Id of the highlighted farm; every row is compared with it on bind, so it must change before
     * the list is redrawn.
     */
    long currentFarm;

    RecyclerView list;
    TextView listTitle;

    ItemRecyclerViewAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_farm);

        currentFarm = Config.getLastUsedFarm();

        // load current farm
        Farm farm = Farm.loadById(realm, currentFarm);
        if(farm == null) {
            farm = Farm.getDefaultFarm(realm);
            // The default farm's id goes both to Config and to currentFarm so the stored choice
            // and the highlight agree.
            Config.setLastUsedFarm(farm.getId());
            currentFarm = farm.getId();
        }

        listTitle = findViewById(R.id.listTitle);
        list = findViewById(R.id.list);
        Button buttonNext = findViewById(R.id.buttonNext);

        // Starts SelectActionActivity without a farm id; that screen reads INTENT_ID with 0 as its
        // default.
        buttonNext.setOnClickListener(view -> startActivity(new Intent(getApplicationContext(), SelectActionActivity.class)));

        list.setHasFixedSize(true);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        list.setLayoutManager(mLayoutManager);

        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(list.getContext(), mLayoutManager.getOrientation());
        list.addItemDecoration(mDividerItemDecoration);

        mAdapter = new ItemRecyclerViewAdapter(Farm.getAllFarms(realm));
        list.setAdapter(mAdapter);
        // The adapter reads this listener only when a row is tapped, so setting it after
        // setAdapter is enough.
        mAdapter.setOnItemClickListener(this);
    }

    @Override
    public void onDestroy() {
        realm.close();

        super.onDestroy();
    }

    /**
     * Called by the adapter for the tapped row; the choice is stored at once, with no confirm
     * step.
     */
    @Override
    public void onClick(Farm farm) {
        listTitle.setText(getResources().getString(R.string.label_farm, farm.getName()));
        currentFarm = farm.getId();
        Config.setLastUsedFarm(farm.getId());
        // A full refresh is needed because two rows change: the old farm loses its marker and the
        // new one gains it.
        mAdapter.notifyDataSetChanged();
    }

    private class ItemRecyclerViewAdapter extends RealmRecyclerViewAdapter<Farm, ItemRecyclerViewAdapter.ItemViewHolder> {

        ItemRecyclerViewAdapter(OrderedRealmCollection<Farm> data) {
            super(data, true);
        }

        /**
         * Set from onCreate; each row forwards its tap to it.
         */
        private OnFarmClickListener mOnItemClickListener;

        public void setOnItemClickListener(OnFarmClickListener mItemClickListener) {
            this.mOnItemClickListener = mItemClickListener;
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.farmitem, parent, false);
            return new ItemViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final ItemViewHolder holder, int position) {
            final Farm item = getItem(position);
            // Compared with the activity's currentFarm on every bind, so after
            // notifyDataSetChanged the marker follows the latest pick.
            if(item.getId() == currentFarm) {
                holder.infoStatus.setVisibility(View.VISIBLE);
            } else {
                holder.infoStatus.setVisibility(View.GONE);
            }
            holder.name.setText(item.getName());
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemClickListener.onClick(item);
                }
            });
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {

            View container;

            private TextView name;
            private ImageView infoStatus;

            ItemViewHolder(View itemView) {
                super(itemView);
                container = itemView;
                name = container.findViewById(R.id.name);
                infoStatus = container.findViewById(R.id.infoStatus);
            }
        }
    }
}
