package org.litepal;

import android.content.ContentValues;

import org.litepal.crud.Database;
import org.litepal.crud.LitePalSupport;

import java.util.Collection;
import java.util.List;

/**
 * Part of a small replacement of the LitePal library, which no registry serves; it holds only the
 * members the app calls. Queries and updates on the tables that Database keeps, one per model
 * class; rows are matched by their row id "id".
 */
public class LitePal {

    /** Every row of the model's table, in row id order. */
    public static <T> List<T> findAll(Class<T> modelClass) {
        return Database.get().find(modelClass, null, null);
    }

    /**
     * conditions[0] is the where clause with ? placeholders, the rest are its arguments, e.g.
     * where("mac=?", mac).
     */
    public static FluentQuery where(String... conditions) {
        return new FluentQuery(conditions);
    }

    /** Writes only the given columns on the row with this id; returns the rows changed. */
    public static int update(Class<?> modelClass, ContentValues values, long id) {
        return Database.get().update(modelClass, values, id);
    }

    /** Saves each model as save() does, in one transaction; false if any could not be written. */
    public static <T extends LitePalSupport> boolean saveAll(Collection<T> collection) {
        return Database.get().saveAll(collection);
    }
}
