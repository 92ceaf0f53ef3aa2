package org.litepal.crud;

/**
 * Part of a small replacement of the LitePal library, which no registry serves; it holds only the
 * members the app calls. The base of every stored model; its only state is the row id once saved.
 */
public class LitePalSupport {
    /** Row id of the saved model, 0 while unsaved. */
    long baseObjId;

    /**
     * Inserts the model, or once saved updates its row. Returns false when the row can't be
     * written, e.g. a second row with the same unique value.
     */
    public boolean save() {
        return Database.get().save(this);
    }

    /** Deletes the saved row and marks the model unsaved; returns the rows deleted. */
    public int delete() {
        return Database.get().delete(this);
    }
}
