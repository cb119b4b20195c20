/*
 * Lists the animals of the last used farm that still need syncing, each with its photo count, a
 * tick to select it and a tap that opens PictureSelectionActivity. getData() builds that list from
 * Realm and shows the empty view or the list as a side effect. The adapter reads the activity's
 * pending field directly, so assigning a new list and calling notifyDataSetChanged is how the
 * screen refreshes. The farm is fixed once in onCreate, falling back to the default farm and
 * storing it as the last used.
 */
package com.f4t.snapanimal;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.f4t.snapanimal.model.Animal;
import com.f4t.snapanimal.model.Config;
import com.f4t.snapanimal.model.Farm;
import com.f4t.snapanimal.model.Picture;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;

public class SyncActivity2 extends AppCompatActivity {

  /**
   * Shared by getData() and the adapter's photo counts; closed in onDestroy.
   */
  private final Realm realm = Realm.getDefaultInstance();
  RecyclerView animalList;
  View emptyList;
  // gli animali che sono pending devono essere sincronizzati
  ArrayList<Animal> pending = new ArrayList<>();
  ArrayList<Animal> selected = new ArrayList<>();
  ItemRecyclerViewAdapter mAdapter;
  private Farm farm;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_sync2);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    long currentFarm = Config.getLastUsedFarm();
    farm = Farm.loadById(realm, currentFarm);
    // controllo se per caso ho il record in db
    if (farm == null) {
      // The default farm's id becomes the stored last used farm, so later screens find a record.
      farm = Farm.getDefaultFarm(realm);
      Config.setLastUsedFarm(farm.getId()); // lo setto a questo
    }

    this.animalList = findViewById(R.id.animalList);
    this.emptyList = findViewById(R.id.emptyList);
    this.animalList.setHasFixedSize(true);
    LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
    this.animalList.setLayoutManager(layoutManager);
    DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(this.animalList.getContext(), layoutManager.getOrientation());

    this.animalList.addItemDecoration(mDividerItemDecoration);
    // Loaded before the adapter is attached because getItemCount() reads pending.
    this.pending = getData();
    this.mAdapter = new ItemRecyclerViewAdapter();
    this.animalList.setAdapter(this.mAdapter);

    // Bottom menu buttons each start another activity without finishing this one.
    findViewById(R.id.menu_home).setOnClickListener(v -> startActivity(new Intent(getApplicationContext(), HomeActivity.class)));
    findViewById(R.id.menu_list).setOnClickListener(v -> startActivity(new Intent(getApplicationContext(), AnimalListActivity.class)));
    findViewById(R.id.menu_shot).setOnClickListener(v -> startActivity(new Intent(getApplicationContext(), ScanFrameActivity.class)));
    findViewById(R.id.menu_add).setOnClickListener(v -> startActivity(new Intent(getApplicationContext(), AnimalEditActivity.class)));

  }

  @Override
  protected void onResume() {
    super.onResume(); // Always call the superclass method first
    // Rebuilds the list on return so changes made on other screens are shown.
    pending = getData();
    this.mAdapter.notifyDataSetChanged();

  }


  /**
   * Keeps every animal of the farm whose status is not uploaded; an uploaded animal stays only
   * while it has a picture not yet uploaded. For example, an uploaded animal with three pictures,
   * one still pending, is kept.
   */
  private ArrayList<Animal> getData() {

    RealmResults<Animal> result = realm.where(Animal.class)
                                       .equalTo("farm.id", farm.getId())
                                       .findAll();

    ArrayList<Animal> pending = new ArrayList<>();
    for (Animal animal : result) {
      // status 5: animal synchronized, keep it only if some picture is not synchronized yet
      if (animal.getItemStatus() == Constants.ITEM_STATUS_UPLOADED) {
        long count = realm.where(Picture.class)
                          .equalTo("animal.uuid", animal.getUuid())
                          .notEqualTo("status", Constants.ITEM_STATUS_UPLOADED)
                          .count();
        if (count > 0) {
          pending.add(animal);
        }
      } else {
        pending.add(animal);
      }
    }
    // An empty result shows the empty view in place of the list.
    if (pending.size() == 0) {
      this.emptyList.setVisibility(View.VISIBLE);
      this.animalList.setVisibility(View.GONE);
    } else {
      this.emptyList.setVisibility(View.GONE);
      this.animalList.setVisibility(View.VISIBLE);
    }

    return pending;
  }

  @Override
  public void onDestroy() {
    realm.close();
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        break;
    }
    return true;
  }

  private class ItemRecyclerViewAdapter extends RecyclerView.Adapter<ItemRecyclerViewAdapter.ItemViewHolder> {

    @Override
    public ItemRecyclerViewAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // Inflated against the parent without attaching, since RecyclerView adds the row itself.
      View
          view =
          LayoutInflater.from(parent.getContext()).inflate(R.layout.animalitem_sync, parent, false);
      return new ItemRecyclerViewAdapter.ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemRecyclerViewAdapter.ItemViewHolder holder, final int position) {
      final Animal animal = pending.get(position);
      holder.name.setText(animal.getIdentifier());
      holder.container.setOnClickListener(view -> {
        Intent i = new Intent(getApplicationContext(), PictureSelectionActivity.class);
        i.putExtra(Constants.INTENT_ID, animal.getUuid());

        startActivity(i);
      });
      // devo mostrare il numero di immagini
      int count = animal.getPhotoCount(realm);
      holder.info.setText(count + " file");

      // se è stato selezionato, mostrare un'altra immagine nel check
      if(animal.isSelected()){
        holder.infoStatus.setImageResource(R.drawable.ic_check);
      }else{
        holder.infoStatus.setImageResource(R.drawable.bg_transparent);
      }

      // Toggles the flag on the list entry at the position captured when bound, then redraws the
      // whole list so the tick changes.
      holder.infoStatus.setOnClickListener(v -> {
        pending.get(position).setSelected(!animal.isSelected());
        mAdapter.notifyDataSetChanged();
      });

    }

    @Override
    public int getItemCount() {
      return pending.size();
    }

    /**
     * Caches the row's views so binding does not look them up again.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
      View container;
      private TextView name;
      private ImageView animalImage;
      private TextView info;
      private ImageView infoStatus;

      ItemViewHolder(View itemView) {
        super(itemView);
        this.container = itemView;
        this.name = itemView.findViewById(R.id.name);
        this.animalImage = itemView.findViewById(R.id.animalImage);
        this.info = itemView.findViewById(R.id.info);
        this.infoStatus = itemView.findViewById(R.id.infoStatus);
      }
    }
  }

}
