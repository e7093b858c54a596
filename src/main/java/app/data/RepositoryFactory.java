package app.data;

import android.content.Context;

import java.util.concurrent.Executors;

import app.cachedb.CacheDatabase;
import app.repository.AppRepository;

/**
 * The shared AppRepository over the web threat protection database.
 */
public class RepositoryFactory {
    public static AppRepository create(Context context) {
        return AppRepository.getInstance(context, CacheDatabase.of(context).getDao(), Executors.newSingleThreadExecutor());
    }
}
