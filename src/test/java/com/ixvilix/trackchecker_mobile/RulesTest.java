/*
 * Tests rules kept by the data layer against the application's own database. The cases are the
 * services data falling back to the bundled asset, which stored services a track number is checked
 * on, which events a track's list shows, and the merging of tracks that share a number. Rows go
 * straight into the tracks and events tables, so each test sets exactly the state it reads back.
 */
package com.ixvilix.trackchecker_mobile;

import static com.ixvilix.trackchecker_mobile.TestSupport.addTrack;
import static com.ixvilix.trackchecker_mobile.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixvilix.trackchecker_mobile.data.ServicesData;
import com.ixvilix.trackchecker_mobile.util.TC_TracksConsolidationWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

/** Rules of the services data, the services of a track, the events shown and the consolidation */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * The same helper the code under test reads and writes, taken from the application the runner
     * sets up.
     */
    private final DbHelper db = app().dbHelper;

    private void addEvent(long trackId, String sid, String date, String status) {
        db.getWritableDatabase().execSQL("INSERT INTO events (track_id, sid, date, status) VALUES (?, ?, ?, ?)",
                new Object[]{trackId, sid, date, status});
    }

    @Test
    public void servicesDataFallsBackToTheBundledFileWhenTheInstalledOneIsInvalid() throws Exception {
        // The installed file holds JSON with no closing brace, so load rejects it and uses the
        // asset copy at version 100. readVersion gives null for data whose version is 0 and gives
        // the asset's version as text.
        Files.writeString(new File(app().getFilesDir(), "services.dat").toPath(), "{\"version\": 200");
        assertEquals(100, ServicesData.load(app()).getVersion());
        assertNull(ServicesData.readVersion(new ByteArrayInputStream("{\"version\": 0, \"services\": []}".getBytes())));
        assertEquals("100", ServicesData.readVersion(app().getAssets().open("services.dat")));
    }

    @Test
    public void tracksAreCheckedOnStoredSupportedServicesTheirNumbersFit() {
        ServiceRegistry registry = app().serviceRegistry;
        db.storeService("rupost", "RU");
        db.storeService("ruoldpost", "RU");
        db.storeService("global", "000");

        // ruoldpost is stored for RU yet is left out of the result. global, stored for 000, is
        // returned for an RU number. A two-digit number matches no service.
        assertEquals(List.of("rupost", "global"), registry.getServicesFor("RA123456789RU"));
        assertEquals(List.of(), registry.getServicesFor("12"));
        // isValid holds when one of the track's sids, here rupost out of depost|rupost, is usable.
        // A DE number on depost alone, a service never stored, is invalid.
        assertTrue(registry.isValid(db.getTrack(addTrack("RA123456789RU", "depost|rupost"))));
        assertFalse(registry.isValid(db.getTrack(addTrack("RA123456789DE", "depost"))));
        assertEquals("rupost", registry.getDefaultServices("RU"));
        assertNull(registry.getDefaultServices("FR"));
    }

    @Test
    public void eventListHidesSimilarEventsAndFiltersByStatus() {
        long id = addTrack("RA123456789RU", "rupost|global");
        addEvent(id, "rupost", "2026-12-01", "Accepted");
        addEvent(id, "global", "2026-12-01", "Accepted");
        addEvent(id, "rupost", "2026-12-03", "Delivered");
        Track track = db.getTrack(id);

        // Unfiltered, all 3 rows come back. With the second argument true, the two Accepted rows
        // from rupost and global on the same date count once, leaving 2. The text Deliv keeps only
        // the Delivered row.
        assertEquals(3, db.filterEvents(track, false, null).length);
        assertEquals(2, db.filterEvents(track, true, null).length);
        assertEquals(1, db.filterEvents(track, false, "Deliv").length);
    }

    @Test
    public void consolidationMergesTracksSharingANumberIgnoringCase() {
        long first = addTrack("RA123456789RU", "rupost");
        long second = addTrack("XY00000001|ra123456789ru", "global");
        addTrack("ZZ00000001", "global");
        addEvent(second, "global", "2026-12-01", "Accepted");

        // The second track's ra123456789ru matches the first's RA123456789RU ignoring case. The
        // first track keeps both numbers in their stored casing, gains the sid global and the
        // second track's event, and the second row is deleted. ZZ00000001 stays on its own, giving
        // 2 tracks.
        TC_TracksConsolidationWorker.consolidate(app());

        assertEquals(2, db.getStatistics(true).tracksTotal);
        Track merged = db.getTrack(first);
        assertEquals(List.of("RA123456789RU", "XY00000001"), merged.getTrackNos());
        assertEquals(Set.of("rupost", "global"), merged.getSids());
        assertEquals(1, merged.getEventCount());
        assertNull(db.getTrack(second));
    }
}
