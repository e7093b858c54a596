/*
 * Ties one type code to the reporter that BaseConfig returns. The constructor fetches a live list
 * of entries for that code once. Every mutator forwards to the reporter with the same code.
 */
package app.blockpage;

import android.text.TextUtils;

import androidx.lifecycle.LiveData;

import java.util.List;

import entity.BwListEntry;

import wtpcore.Logger;

import app.config2.BaseConfig;

// Wraps the list entries of a single type code.
public class TypedListViewModel  {
    public final Logger repository;
    public final LiveData<List<BwListEntry>> items;
    public final int typeId;

    public TypedListViewModel(int typeId) {

        this.typeId = typeId;

        repository = BaseConfig.getInstance().getReporter();
        items = repository.getAllLive(typeId);
    }

    public void remove(String name) {

        repository.remove(name, typeId);
    }

    public boolean contains(String name) {
        // A null or empty name returns false without consulting the reporter. Otherwise the check
        // runs against the list value the LiveData holds at that moment.
        if (TextUtils.isEmpty(name)) {
            return false;
        }

        return repository.contains(items.getValue(), name);
    }

    public LiveData<List<BwListEntry>> getItems() {

        return items;
    }

    public void update(String id, String name) {
        repository.add(id, name, typeId);
    }

    public void updateWithNote(String id, String name, String note) {

        repository.update(id, typeId, name, note);
    }

}
