package com.pr.itsolutions.geoaid.types.dao;

import androidx.room.Insert;
import androidx.room.OnConflictStrategy;

import com.pr.itsolutions.geoaid.types.ProjectElementBase;

import java.util.List;

/**
 * What the DAOs of all element kinds share. An element is the row of its project with its name:
 * an insert of another element of that name replaces the row.
 */
abstract class ElementDao<T extends ProjectElementBase> {

    /** Imports: replaces the rows of the same id or of the same name. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insertMultiple(List<T> elements);

    /**
     * Returns the row id. With REPLACE, a row of the same id or name is deleted and written again.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract long insert(T element);

    /**
     * The row of that project with that name, or null when there is none.
     */
    abstract T find(long projectId, String name);

    /**
     * Writes the element as the row of projectId with this name, adding the row when there is
     * none yet: new elements are stored this way only.
     */
    void upsert(T element, long projectId, String name) {
        T stored = find(projectId, name);
        // Taking over the stored id lets the REPLACE below overwrite that row in place, so the row
        // keeps its id.
        if (stored != null) element.id = stored.id;
        // The id is read back so the element in memory names its row afterwards.
        element.id = insert(element);
    }
}
