/*
 * Tests CellsArchive built from JSON. The history lists are cells0 to cells60 and the forecast
 * lists are cells30 and cells60, addressed as (0, offset) and (1, offset). The tests check which
 * lists count as having polygon data and the order in which lists are handed out for download.
 * They also check that a forecast for an unobserved cell adds that cell, and that splitting the
 * total list rebuilds every list.
 */
package it.csp.temporalert;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CellsArchiveTest {

    /**
     * History fixture: one cell at 0, one each at 15 and 60, and none at 30 or 45.
     */
    private static final String HISTORY = "{\"cells0\":[{\"id\":\"A\",\"intensity\":\"high\"}],"
            + "\"cells15\":[{\"id\":\"A15\",\"intensity\":\"low\"}],\"cells30\":[],\"cells45\":[],"
            + "\"cells60\":[{\"id\":\"A60\",\"intensity\":\"low\"}]}";
    /**
     * Every list as (kind, offset): the five history lists, then the two forecast lists.
     */
    private static final int[][] LISTS = {{0, 0}, {0, 15}, {0, 30}, {0, 45}, {0, 60}, {1, 30}, {1, 60}};

    private static CellsArchive parsed(String history, String forecast) throws Exception {
        // No MainActivity on screen (one of an earlier test may be left resumed): no toasts
        Field visible = MainActivity.class.getDeclaredField("activityVisible");
        visible.setAccessible(true);
        // activityVisible is static, so null is passed as the instance.
        visible.setBoolean(null, false);
        CellsArchive archive = new CellsArchive(RuntimeEnvironment.getApplication());
        archive.setHistoryListsFromJson(new JSONObject(history));
        archive.setForecastListsFromJson(new JSONObject(forecast));
        return archive;
    }

    private static String ids(List<Cell> cells) {
        return cells.stream().map(Cell::getId).collect(Collectors.joining(" "));
    }

    @Test
    public void listsAreDownloadedNowThenForecastsThenHistoryAndEmptyOnesAreDone() throws Exception {
        CellsArchive archive = parsed(HISTORY, "{\"cells30\":[\"Af30\"],\"cells60\":[]}");
        // Empty lists already count as having data and need no download, while the filled list at
        // 15 does not count until it is set.
        assertTrue(archive.existPolygonsData(0, 30));
        assertTrue(archive.existPolygonsData(0, 45));
        assertTrue(archive.existPolygonsData(1, 60));
        assertFalse(archive.existPolygonsData(0, 15));
        StringBuilder order = new StringBuilder();
        // The bound of 10 stops the loop if the archive kept offering lists.
        for (int i = 0; i < 10 && archive.hasCellsListToDownload(); i++) {
            ArrayList<Cell> next = archive.getNextCellsListToDownload();
            order.append(ids(next)).append(';');
            // Setting a list marks it done, so the next call moves on to another list.
            archive.setCellsList(next, true);
        }
        // The order is the current list (A), then the forecasts (Af30, with the empty cells60
        // forecast skipped), then the remaining history, A15 and A60.
        assertEquals("A;Af30;A15;A60;", order.toString());
        // When everything is done the next list comes back empty, not null.
        assertTrue(archive.getNextCellsListToDownload().isEmpty());
        assertFalse(archive.noEvents());

        String none = "{\"cells0\":[],\"cells15\":[],\"cells30\":[],\"cells45\":[],\"cells60\":[]}";
        CellsArchive empty = parsed(none, "{\"cells30\":[],\"cells60\":[]}");
        assertTrue(empty.noEvents());
        assertFalse(empty.hasCellsListToDownload());
        for (int[] list : LISTS) {
            assertTrue(empty.existPolygonsData(list[0], list[1]));
        }
    }

    @Test
    public void aForecastOfACellNotObservedBringsThatCellAlong() throws Exception {
        CellsArchive archive = parsed(HISTORY, "{\"cells30\":[\"Af30\",\"Bf30\"],\"cells60\":[\"Af60\"]}");
        // Bf30 brings an extra cell B after the forecasts, while Af30, whose A appears in the
        // history, brings none.
        assertEquals("Af30 Bf30 B", ids(archive.getCellList(1, 30)));
        assertEquals("Af60", ids(archive.getCellList(1, 60)));
        Cell extra = archive.getCellList(1, 30).get(2);
        // The added cell is a forecast cell with intensity "undefined".
        assertEquals(Constants.CELL_TYPE_FORECAST, extra.getType());
        assertEquals("undefined", extra.getIntensity());
    }

    @Test
    public void rebuildingFromTheTotalListRestoresEveryList() throws Exception {
        CellsArchive archive = parsed(HISTORY, "{\"cells30\":[\"Af30\",\"Bf30\"],\"cells60\":[]}");
        CellsArchive rebuilt = new CellsArchive(RuntimeEnvironment.getApplication());
        // Only the combined list is passed, so each cell must carry enough to find its own list
        // again.
        rebuilt.setCellsListsFromTotalList(archive.getTotalCellsList());
        for (int[] list : LISTS) {
            assertEquals(ids(archive.getCellList(list[0], list[1])), ids(rebuilt.getCellList(list[0], list[1])));
            // On a rebuilt archive the data flag equals emptiness: empty lists count as done, and
            // filled ones still wait for download.
            assertEquals(rebuilt.getCellList(list[0], list[1]).isEmpty(), rebuilt.existPolygonsData(list[0], list[1]));
        }
    }
}
