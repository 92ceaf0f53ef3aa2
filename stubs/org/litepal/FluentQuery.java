package org.litepal;

import org.litepal.crud.Database;

import java.util.Arrays;
import java.util.List;

/**
 * Part of a small replacement of the LitePal library, which no registry serves; it holds only the
 * members the app calls. The query that LitePal.where starts.
 */
public class FluentQuery {
    private final String[] mConditions;

    FluentQuery(String[] conditions) {
        mConditions = conditions;
    }

    /** The rows of the model's table that match the where clause, in row id order. */
    public <T> List<T> find(Class<T> modelClass) {
        return Database.get().find(modelClass, mConditions[0],
                Arrays.copyOfRange(mConditions, 1, mConditions.length));
    }
}
