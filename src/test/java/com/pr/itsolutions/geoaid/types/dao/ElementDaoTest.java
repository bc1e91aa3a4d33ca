/*
 * Tests the Room DAOs directly on a fresh in-memory RoomDBInstance for each test. It covers how
 * updateDPX inserts or overwrites a probe by project and name, and how a project's LiveData list
 * follows inserts. It also covers how group projects are recorded per user, and how a bulk insert
 * of server probes replaces local ones of the same name.
 */
package com.pr.itsolutions.geoaid.types.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.room.Room;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pr.itsolutions.geoaid.helper.RoomDBInstance;
import com.pr.itsolutions.geoaid.types.DPX;
import com.pr.itsolutions.geoaid.types.Project;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** The rules the jobs rest on in the database: elements found by project and name, group projects. */
@RunWith(RobolectricTestRunner.class)
public class ElementDaoTest {
    private RoomDBInstance db;

    @Before
    public void openDatabase() {
        // Main-thread queries are allowed and queries run inline on the calling thread, so tests
        // call the DAOs directly and LiveData results arrive after one looper idle.
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), RoomDBInstance.class)
                .allowMainThreadQueries()
                .setQueryExecutor(Runnable::run)
                .build();
    }

    @After
    public void closeDatabase() {
        db.close();
    }

    private static DPX probe(long projectId, String name) {
        DPX dpx = DPX.createDpx();
        dpx.project_id = projectId;
        dpx.name = name;
        return dpx;
    }

    /**
     * Sorting makes the checks independent of the order in which rows come back.
     */
    private List<String> names(List<DPX> probes) {
        return probes.stream().map(p -> p.name).sorted().collect(Collectors.toList());
    }

    @Test
    public void updateStoresANewProbeThenKeepsOneRowForItsName() {
        DPX dpx = probe(1, "DPL-1");
        dpx.fillInitialDpxLevels(1.0);
        // No row exists yet for project 1 and "DPL-1", so this update inserts one; the stored
        // probe has 11 levels, the last at 1.0.
        db.dpxDao().updateDPX(dpx, dpx.project_id, dpx.name);

        DPX stored = db.dpxDao().getDPX(1, "DPL-1");
        assertEquals(11, stored.levels.size());
        assertEquals(1.0, stored.levels.get(10).level, 1e-9);

        stored.levels.get(3).iloscUderzen = 7;
        db.dpxDao().updateDPX(stored, 1, "DPL-1");
        // a probe built anew under the same name (a recreated screen) writes the same row
        DPX rebuilt = probe(1, "DPL-1");
        rebuilt.komentarz = "piasek";
        rebuilt.levels = db.dpxDao().getDPX(1, "DPL-1").levels;
        // rebuilt does not carry the stored id, yet the single row afterwards keeps stored.id,
        // takes the new comment and still holds 7 blows at level 3.
        db.dpxDao().updateDPX(rebuilt, 1, "DPL-1");

        List<DPX> all = db.dpxDao().getAllProjectDPXsSimpleList(1);
        assertEquals(1, all.size());
        assertEquals(stored.id, all.get(0).id);
        assertEquals("piasek", all.get(0).komentarz);
        assertEquals(7, all.get(0).levels.get(3).iloscUderzen);
    }

    @Test
    public void projectListHoldsOnlyItsElementsAndFollowsChanges() {
        db.dpxDao().updateDPX(probe(1, "DPL-1"), 1, "DPL-1");
        db.dpxDao().updateDPX(probe(2, "DPL-9"), 2, "DPL-9");

        LiveData<List<DPX>> list = db.dpxDao().getAllProjectDPXs(1);
        // LiveData runs its query only while observed, so an empty observer is attached and the
        // looper is idled before the value is read.
        list.observeForever(value -> { });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("DPL-1"), names(list.getValue()));

        db.dpxDao().updateDPX(probe(1, "DPL-2"), 1, "DPL-2");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("DPL-1", "DPL-2"), names(list.getValue()));
        // DPL-9 was stored under project 2, so neither project 1's list nor a lookup by project 1
        // finds it.
        assertNull(db.dpxDao().getDPX(1, "DPL-9"));
    }

    @Test
    public void groupProjectCountsAsAddedForTheUserWhoAddedIt() {
        Project group = new Project("Droga(g)", 5, "", "", "", "Łódź", "", "", "2024-05-01", "jan@example.com", "dplg",
                "szef@example.com", null, 77L, 77L);
        long id = db.projectDao().insertProject(group);

        assertTrue(id > 0);
        // The check matches both group id 77 and user 5; another user or another group id gives
        // false.
        assertTrue(db.projectDao().groupProjectAlreadyAdded(77L, 5));
        assertFalse(db.projectDao().groupProjectAlreadyAdded(77L, 6));
        assertFalse(db.projectDao().groupProjectAlreadyAdded(78L, 5));
        assertEquals(Arrays.asList(77L), db.groupProjectDao().getUserAddedGroupProjects(5));
        // the same project name again for the same user is refused
        assertEquals(-1, db.projectDao().insertProject(group));
    }

    @Test
    public void importReplacesElementsOfTheSameName() throws Exception {
        DPX mine = probe(3, "DPL-1");
        mine.fillInitialDpxLevels(0.2);
        db.dpxDao().updateDPX(mine, 3, "DPL-1");

        // elements as the server sends them, re-owned with id 0 as the import does
        String json = "[{\"id\":41,\"name\":\"DPL-1\",\"project_id\":9,\"global_user_id\":8,\"extra\":1,"
                + "\"levels\":[{\"level\":0.0,\"iloscUderzen\":12}]},{\"id\":42,\"name\":\"DPL-2\",\"project_id\":9,\"levels\":[]}]";
        // Unknown properties such as "extra" are skipped instead of failing the read.
        List<DPX> remote = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .readValue(json, new TypeReference<List<DPX>>() {});
        for (DPX dpx : remote) {
            dpx.project_id = 3;
            dpx.id = 0;
        }
        // The local DPL-1, with its levels from 0.2, is replaced. Afterwards there are two names,
        // and DPL-1 holds the server's single level with 12 blows and user 8.
        db.dpxDao().insertMultiple(remote);

        List<DPX> all = db.dpxDao().getAllProjectDPXsSimpleList(3);
        assertEquals(Arrays.asList("DPL-1", "DPL-2"), names(all));
        DPX replaced = db.dpxDao().getDPX(3, "DPL-1");
        assertEquals(1, replaced.levels.size());
        assertEquals(12, replaced.levels.get(0).iloscUderzen);
        assertEquals(Integer.valueOf(8), replaced.global_user_id);
    }
}
