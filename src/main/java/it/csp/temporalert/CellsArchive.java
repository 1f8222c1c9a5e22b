/*
 * Keeps the weather cells for each observed and forecast time slot in separate lists, and tracks
 * which slots already have their polygons. Cells arrive from JSON parsing, from whole lists passed
 * in, or from a saved flat list. getNextCellsListToDownload and hasCellsListToDownload then walk
 * the slots in a fixed order to choose the next slot still needing polygons. History JSON must be
 * parsed before forecast JSON, because forecast parsing reads the observed ID list that history
 * parsing builds. The no-events flags and the current type and time are shared state that several
 * methods update as a side effect.
 */
package it.csp.temporalert;

import android.content.Context;
import android.util.SparseBooleanArray;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CellsArchive {

    /**
     * One list per observed time slot; these start empty and are replaced or appended to, never
     * set to null.
     */
    private ArrayList<Cell> observedCellsAt60 = new ArrayList<>();
    private ArrayList<Cell> observedCellsAt45 = new ArrayList<>();
    private ArrayList<Cell> observedCellsAt30 = new ArrayList<>();
    private ArrayList<Cell> observedCellsAt15 = new ArrayList<>();
    private ArrayList<Cell> observedCellsAt0 = new ArrayList<>();
    private ArrayList<Cell> forecastCellsAt15 = new ArrayList<>();
    private ArrayList<Cell> forecastCellsAt30 = new ArrayList<>();
    private ArrayList<Cell> forecastCellsAt45 = new ArrayList<>();
    private ArrayList<Cell> forecastCellsAt60 = new ArrayList<>();
    /**
     * Keyed by time value; true means the slot's polygons are present or the slot is empty, so it
     * needs no download.
     */
    private SparseBooleanArray existObservedPolygonsData = new SparseBooleanArray();
    /**
     * Same as the observed map, but for forecast slots, which have no entry for time 0.
     */
    private SparseBooleanArray existForecstPolygonsData = new SparseBooleanArray();
    /**
     * Last type and time asked for; the one-argument setCellsList falls back on them when given an
     * empty list.
     */
    private int currentCellsType;
    private int currentCellsTime;
    private Context context;
    /**
     * Stays null until history JSON has been parsed; forecast parsing calls contains on it, so
     * parsing forecast first throws NullPointerException.
     */
    private ArrayList<String> observedIDs;  // This array stores the IDs of observed cells.
    /**
     * Both flags default to false and are set only when the matching JSON is non-empty.
     */
    boolean noObservedEvents;
    boolean noForecastEvents;


    /**
     * Seeds every known history and forecast time with false, so each slot counts as waiting for
     * polygons until it is marked.
     */
    public CellsArchive (Context context){
        for (int i = 0; i<Constants.HISTORY_TIME_VALUES_ARRAY.length; i++){
            existObservedPolygonsData.put(Constants.HISTORY_TIME_VALUES_ARRAY[i], false);
        }

        for (int i = 0; i<Constants.FORECAST_TIME_VALUES_ARRAY.length; i++){
            existForecstPolygonsData.put(Constants.FORECAST_TIME_VALUES_ARRAY[i], false);
        }

        currentCellsType = Constants.CELL_TYPE_OBSERVED;
        currentCellsTime = Constants.TIME_00_MINUTES_VALUE;
        this.context = context;
    }

    // Type and time are taken from the first cell; for an empty list the current ones are used.
    public void setCellsList (ArrayList<Cell> cellList, boolean withPolygons){
        // Starting from the current values means an empty list falls through to the other
        // overload, which then ignores it.
        int time = currentCellsTime;
        int type = currentCellsType;
        if (cellList.size() > 0) {
            type = cellList.get(0).getType();
            time = cellList.get(0).getTime();
        }

        setCellsList(type, time, cellList, withPolygons);
    }

    /**
     * An empty list changes nothing, so the stored list and its polygon flag stay as they were. An
     * unknown type or time is also ignored.
     */
    public void setCellsList (int type, int time, ArrayList<Cell> cellList, boolean withPolygons){
        if (cellList.size() > 0) {
            if (type == Constants.CELL_TYPE_OBSERVED) {
                switch (time) {
                    case Constants.TIME_00_MINUTES_VALUE:
                        // The list is copied, so later changes to the caller's list do not reach
                        // the archive; the cells themselves are shared.
                        observedCellsAt0 = new ArrayList<>(cellList);
                        if (withPolygons){
                            existObservedPolygonsData.put(Constants.TIME_00_MINUTES_VALUE, true);
                        }
                        break;
                    case Constants.TIME_15_MINUTES_VALUE:
                        observedCellsAt15 = new ArrayList<>(cellList);
                        if (withPolygons){
                            existObservedPolygonsData.put(Constants.TIME_15_MINUTES_VALUE, true);
                        }
                        break;
                    case Constants.TIME_30_MINUTES_VALUE:
                        observedCellsAt30 = new ArrayList<>(cellList);
                        if (withPolygons){
                            existObservedPolygonsData.put(Constants.TIME_30_MINUTES_VALUE, true);
                        }
                        break;
                    case Constants.TIME_45_MINUTES_VALUE:
                        observedCellsAt45 = new ArrayList<>(cellList);
                        if (withPolygons){
                            existObservedPolygonsData.put(Constants.TIME_45_MINUTES_VALUE, true);
                        }
                        break;
                    case Constants.TIME_60_MINUTES_VALUE:
                        observedCellsAt60 = new ArrayList<>(cellList);
                        if (withPolygons){
                            existObservedPolygonsData.put(Constants.TIME_60_MINUTES_VALUE, true);
                        }
                        break;
                }
            }else if (type == Constants.CELL_TYPE_FORECAST){
                switch (time){
                    case Constants.TIME_15_MINUTES_VALUE:
                        forecastCellsAt15 = new ArrayList<>(cellList);
                        if (withPolygons){
                            existForecstPolygonsData.put(Constants.TIME_15_MINUTES_VALUE, true);
                        }
                        break;
                    case Constants.TIME_30_MINUTES_VALUE:
                        forecastCellsAt30 = new ArrayList<>(cellList);
                        if (withPolygons){
                            existForecstPolygonsData.put(Constants.TIME_30_MINUTES_VALUE, true);
                        }
                        break;
                    case Constants.TIME_45_MINUTES_VALUE:
                        forecastCellsAt45 = new ArrayList<>(cellList);
                        if (withPolygons){
                            existForecstPolygonsData.put(Constants.TIME_45_MINUTES_VALUE, true);
                        }
                        break;
                    case Constants.TIME_60_MINUTES_VALUE:
                        forecastCellsAt60 = new ArrayList<>(cellList);
                        if (withPolygons){
                            existForecstPolygonsData.put(Constants.TIME_60_MINUTES_VALUE, true);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Returns a fresh copy of the slot's list, or an empty list for an unknown type or time.
     */
    public ArrayList<Cell> getCellList (int type, int time){
        ArrayList<Cell> list = new ArrayList<>();

        if (type == Constants.CELL_TYPE_OBSERVED){
            switch (time){
                case Constants.TIME_00_MINUTES_VALUE:
                    list = new ArrayList<>(observedCellsAt0);
                    break;
                case Constants.TIME_15_MINUTES_VALUE:
                    list = new ArrayList<>(observedCellsAt15);
                    break;
                case Constants.TIME_30_MINUTES_VALUE:
                    list = new ArrayList<>(observedCellsAt30);
                    break;
                case Constants.TIME_45_MINUTES_VALUE:
                    list = new ArrayList<>(observedCellsAt45);
                    break;
                case Constants.TIME_60_MINUTES_VALUE:
                    list = new ArrayList<>(observedCellsAt60);
                    break;
            }
        }else if (type == Constants.CELL_TYPE_FORECAST){
            switch (time){
                case Constants.TIME_15_MINUTES_VALUE:
                    list = new ArrayList<>(forecastCellsAt15);
                    break;
                case Constants.TIME_30_MINUTES_VALUE:
                    list = new ArrayList<>(forecastCellsAt30);
                    break;
                case Constants.TIME_45_MINUTES_VALUE:
                    list = new ArrayList<>(forecastCellsAt45);
                    break;
                case Constants.TIME_60_MINUTES_VALUE:
                    list = new ArrayList<>(forecastCellsAt60);
                    break;
            }
        }

        // Recording the type and time happens even for unknown combinations, and the one-argument
        // setCellsList relies on it.
        currentCellsType = type;
        currentCellsTime = time;
        return list;
    }

    /**
     * Appends to the stored list itself, not to a copy; an unknown type or time drops the cell
     * without notice.
     */
    public void addCellToList (int type, int time, Cell cell){
        if (type == Constants.CELL_TYPE_OBSERVED){
            switch (time){
                case Constants.TIME_00_MINUTES_VALUE:
                    observedCellsAt0.add(cell);
                    break;
                case Constants.TIME_15_MINUTES_VALUE:
                    observedCellsAt15.add(cell);
                    break;
                case Constants.TIME_30_MINUTES_VALUE:
                    observedCellsAt30.add(cell);
                    break;
                case Constants.TIME_45_MINUTES_VALUE:
                    observedCellsAt45.add(cell);
                    break;
                case Constants.TIME_60_MINUTES_VALUE:
                    observedCellsAt60.add(cell);
                    break;
            }
        }else if (type == Constants.CELL_TYPE_FORECAST){
            switch (time){
                case Constants.TIME_15_MINUTES_VALUE:
                    forecastCellsAt15.add(cell);
                    break;
                case Constants.TIME_30_MINUTES_VALUE:
                    forecastCellsAt30.add(cell);
                    break;
                case Constants.TIME_45_MINUTES_VALUE:
                    forecastCellsAt45.add(cell);
                    break;
                case Constants.TIME_60_MINUTES_VALUE:
                    forecastCellsAt60.add(cell);
                    break;
            }
        }
    }

    /**
     * Chooses one slot: observed time 0 first, then forecast times in array order, then the
     * remaining history times. It returns an empty list when every slot is marked.
     */
    public ArrayList<Cell> getNextCellsListToDownload (){
        ArrayList<Cell> listToReturn = new ArrayList<>();
        // This branch copies the list directly rather than calling getCellList, so the current
        // type and time are not updated here.
        if (!existObservedPolygonsData.get(Constants.TIME_00_MINUTES_VALUE)){
            listToReturn = new ArrayList<>(observedCellsAt0);
        }else{
            boolean exit = false;
            do {
                int i = 0;
                // The first forecast time still unmarked wins. getCellList also makes it the
                // current type and time.
                while (i < Constants.FORECAST_TIME_VALUES_ARRAY.length) {
                    if (!existForecstPolygonsData.get(Constants.FORECAST_TIME_VALUES_ARRAY[i])) {
                        listToReturn = new ArrayList<>(getCellList(Constants.CELL_TYPE_FORECAST, Constants.FORECAST_TIME_VALUES_ARRAY[i]));
                        exit = true;
                        break;
                    }

                    i++;
                }

                if (!exit){
                    // Starts at index 1 because the observed time-0 slot was handled by the first
                    // branch.
                    for (int j = 1; j<Constants.HISTORY_TIME_VALUES_ARRAY.length; j++){
                        if (!existObservedPolygonsData.get(Constants.HISTORY_TIME_VALUES_ARRAY[j])){
                            listToReturn = new ArrayList<>(getCellList(Constants.CELL_TYPE_OBSERVED, Constants.HISTORY_TIME_VALUES_ARRAY[j]));
                            break;
                        }
                    }
                }

                // Setting exit unconditionally means the do-while body runs exactly once.
                exit = true;
            }while(!exit);
        }

        // Example: time 0 is marked, forecast 15 is unmarked, so the forecast 15 list is returned
        // even if observed 15 is also unmarked.
        return listToReturn;
    }

    // This method checks if there are lists whose polygons are still to download.
    public boolean hasCellsListToDownload(){
        // Follows the same slot order as getNextCellsListToDownload. It returns true exactly when
        // that method would pick a slot, whether or not the slot's list is empty.
        boolean existList = false;

        if (!existObservedPolygonsData.get(Constants.TIME_00_MINUTES_VALUE)){
            if (existObservedPolygonsData.get(Constants.TIME_00_MINUTES_VALUE)){
                existList = false;
            }else{
                existList = true;
            }
        }else{
            boolean exit = false;
            do {
                int i = 0;
                // Marked forecast slots are skipped; the first unmarked one sets the result to
                // true and ends the search.
                while (i < Constants.FORECAST_TIME_VALUES_ARRAY.length) {
                    if (existForecstPolygonsData.get(Constants.FORECAST_TIME_VALUES_ARRAY[i])) {
                        i ++;
                        continue;
                    }

                    if (existForecstPolygonsData.get(Constants.FORECAST_TIME_VALUES_ARRAY[i])){
                        existList = false;
                    }else{
                        existList = true;
                    }

                    exit = true;
                    break;
                }

                if (!exit){
                    // Reached only when every forecast slot is marked; any unmarked history slot
                    // after the first makes the result true.
                    for (int j = 1; j<Constants.HISTORY_TIME_VALUES_ARRAY.length; j++){
                        if (!existObservedPolygonsData.get(Constants.HISTORY_TIME_VALUES_ARRAY[j])){
                            if (existObservedPolygonsData.get(Constants.HISTORY_TIME_VALUES_ARRAY[j])){
                                existList = false;
                            }else{
                                existList = true;
                            }
                            break;
                        }
                    }
                }

                exit = true;
            }while(!exit);
        }

        return existList;
    }

    /**
     * Expects one JSON array per history label. Each element is an object with "id" and
     * "intensity", and each becomes an observed cell appended to its time slot.
     */
    public void setHistoryListsFromJson (JSONObject json) throws JSONException {
        // A null or empty object leaves noObservedEvents unchanged, but the empty-slot marking and
        // ID rebuild below still run.
        if (json != null && json.length() > 0) {
            noObservedEvents = true;
            // Labels are used in array order, as many as the object has keys. getJSONArray throws
            // JSONException when a label is missing or not an array.
            for (int i = 0; i < json.length(); i++) {
                if (json.getJSONArray(Constants.HISTORY_RESULT_ARRAY_LABELS[i]) != null && json.getJSONArray(Constants.HISTORY_RESULT_ARRAY_LABELS[i]).length() > 0) {
                    JSONArray timeArray = json.getJSONArray(Constants.HISTORY_RESULT_ARRAY_LABELS[i]);
                    if (timeArray.length() > 0) {
                        noObservedEvents = false;
                        String key = Constants.HISTORY_RESULT_ARRAY_LABELS[i];
                        // The time comes from the text between the first and second "s" of the
                        // label. Integer.parseInt throws if that piece is not a number.
                        String[] splittedKey = key.split("s");
                        for (int j = 0; j < timeArray.length(); j++) {
                            String id = timeArray.getJSONObject(j).getString("id");
                            String intensity = timeArray.getJSONObject(j).getString("intensity");
                            Cell tempCell = new Cell(id, intensity, Constants.CELL_TYPE_OBSERVED, Integer.parseInt(splittedKey[1]));
                            addCellToList(Constants.CELL_TYPE_OBSERVED, Integer.parseInt(splittedKey[1]), tempCell);
                        }
                    }
                }
            }
        }

        // Empty slots are marked as having polygons so the download walk skips them. This must
        // follow parsing, or a slot filled here would be skipped too.
        checkHistoryEmptyLists();
        // Rebuilt after parsing so that the later forecast parsing sees this batch's observed IDs.
        populateObservedIDsArray(); // This method populates the observed IDs array.
        if (noObservedEvents && MainActivity.isActivityVisible()) {
            MainActivity.showOrAppendToast(context.getString(R.string.no_observed_events_error), false);
        }
    }

    /**
     * Each forecast label maps to an array of plain ID strings. Intensity is set to "undefined"
     * and the time comes from the label, as in history parsing.
     */
    public void setForecastListsFromJson (JSONObject json) throws JSONException{
        if (json != null && json.length() > 0) {
            noForecastEvents = true;
            for (int i = 0; i < json.length(); i++) {
                if (json.getJSONArray(Constants.FORECAST_RESULT_ARRAY_LABELS[i]) != null && json.getJSONArray(Constants.FORECAST_RESULT_ARRAY_LABELS[i]).length() > 0) {
                    JSONArray timeArray = json.getJSONArray(Constants.FORECAST_RESULT_ARRAY_LABELS[i]);
                    if (timeArray.length() > 0) {
                        noForecastEvents = false;
                        String key = Constants.FORECAST_RESULT_ARRAY_LABELS[i];
                        String[] splittedKey = key.split("s");
                        for (int j = 0; j < timeArray.length(); j++) {
                            String id = timeArray.getString(j);
                            Cell tempCell = new Cell(id, "undefined", Constants.CELL_TYPE_FORECAST, Integer.parseInt(splittedKey[1]));
                            addCellToList(Constants.CELL_TYPE_FORECAST, Integer.parseInt(splittedKey[1]), tempCell);

                            // If the part of the ID before "f" is not among the observed IDs, an extra cell is added for it.
                            String[] splittedID = id.split("f");
                            // For example, an ID "12f3" splits to prefix "12". An ID with no "f"
                            // uses the whole ID as its prefix.
                            if (! observedIDs.contains(splittedID[0])){
                                // The extra cell always gets time 30.
                                Cell extraAreaObservedCell = new Cell(splittedID[0], "undefined", Constants.CELL_TYPE_FORECAST, Constants.TIME_30_MINUTES_VALUE);
                                // The extra cell goes into the list for the label's time, even
                                // though its own time field says 30.
                                addCellToList(Constants.CELL_TYPE_FORECAST, Integer.parseInt(splittedKey[1]), extraAreaObservedCell);
                            }
                        }
                    }
                }
            }
        }

        checkForecastEmptyLists();
        if (noForecastEvents && MainActivity.isActivityVisible()) {
            MainActivity.showOrAppendToast(context.getString(R.string.no_forecast_events_error), true);
        }
    }

    // In this case we will build the singular and the extra forecast event cells here.
    public void setListsFromMultipolygonJson (JSONArray json) throws JSONException{
        // Element i of the array must be an object holding the array under the i-th forecast
        // label. Labels and positions are paired by index, not looked up by name.
        if (json != null && json.length() > 0) {
            noForecastEvents = true;
            for (int i = 0; i < json.length(); i++) {
                // A missing label in any element throws JSONException and stops parsing; cells
                // already added stay in their lists.
                JSONArray timeArray = json.getJSONObject(i).getJSONArray(Constants.FORECAST_RESULT_ARRAY_LABELS[i]);
                if (timeArray.length() > 0) {
                    noForecastEvents = false;
                    String key = Constants.FORECAST_RESULT_ARRAY_LABELS[i];
                    String[] splittedKey = key.split("s");
                    for (int j = 0; j < timeArray.length(); j++) {
                        String id = timeArray.getString(j);
                        Cell tempCell = new Cell(id, "undefined", Constants.CELL_TYPE_FORECAST, Integer.parseInt(splittedKey[1]));
                        addCellToList(Constants.CELL_TYPE_FORECAST, Integer.parseInt(splittedKey[1]), tempCell);

                        // If the part of the ID before "f" is not among the observed IDs, an extra cell is added for it.
                        String[] splittedID = id.split("f");
                        if (! observedIDs.contains(splittedID[0])){
                            // The extra cell always gets time 30.
                            Cell extraAreaObservedCell = new Cell(splittedID[0], "undefined", Constants.CELL_TYPE_FORECAST, Constants.TIME_30_MINUTES_VALUE);
                            addCellToList(Constants.CELL_TYPE_FORECAST, Integer.parseInt(splittedKey[1]), extraAreaObservedCell);
                        }
                    }
                }
            }
        }

        checkForecastEmptyLists();
        if (noForecastEvents && MainActivity.isActivityVisible()) {
            MainActivity.showOrAppendToast(context.getString(R.string.no_forecast_events_error), true);
        }
    }

    /**
     * True only after both kinds of JSON have been parsed non-empty with no cells at all; an
     * unparsed side leaves its flag false.
     */
    public boolean noEvents (){
        return noObservedEvents && noForecastEvents;
    }

    /**
     * Only sets flags to true and never clears them, so a slot once marked stays marked.
     */
    private void checkHistoryEmptyLists(){
        if (observedCellsAt0.isEmpty()) existObservedPolygonsData.put(Constants.TIME_00_MINUTES_VALUE, true);
        if (observedCellsAt15.isEmpty()) existObservedPolygonsData.put(Constants.TIME_15_MINUTES_VALUE, true);
        if (observedCellsAt30.isEmpty()) existObservedPolygonsData.put(Constants.TIME_30_MINUTES_VALUE, true);
        if (observedCellsAt45.isEmpty()) existObservedPolygonsData.put(Constants.TIME_45_MINUTES_VALUE, true);
        if (observedCellsAt60.isEmpty()) existObservedPolygonsData.put(Constants.TIME_60_MINUTES_VALUE, true);
    }

    /**
     * The forecast counterpart of checkHistoryEmptyLists, covering the four forecast times.
     */
    private void checkForecastEmptyLists(){
        if (forecastCellsAt15.isEmpty()) existForecstPolygonsData.put(Constants.TIME_15_MINUTES_VALUE, true);
        if (forecastCellsAt30.isEmpty()) existForecstPolygonsData.put(Constants.TIME_30_MINUTES_VALUE, true);
        if (forecastCellsAt45.isEmpty()) existForecstPolygonsData.put(Constants.TIME_45_MINUTES_VALUE, true);
        if (forecastCellsAt60.isEmpty()) existForecstPolygonsData.put(Constants.TIME_60_MINUTES_VALUE, true);
    }

    /**
     * Records the slot being worked on without touching any list or polygon flag.
     */
    public void initPolygonsDownload (int type, int time){
        currentCellsType = type;
        currentCellsTime = time;
    }

    // Tells whether the polygons data for the given type and time is already available.
    public boolean existPolygonsData (int type, int time){
        // SparseBooleanArray.get returns false for a time never put, and an unknown type also
        // gives false.
        boolean exist = false;

        if (type == Constants.CELL_TYPE_OBSERVED){
            exist = existObservedPolygonsData.get(time);
        }else if (type == Constants.CELL_TYPE_FORECAST){
            exist = existForecstPolygonsData.get(time);
        }

        return exist;
    }

    // This method simply populates the observed IDs array with the IDs of the observed cells.
    private void populateObservedIDsArray (){
        // Duplicate IDs across slots are kept, and each call discards the previous contents.
        observedIDs = new ArrayList<>();
        for (Cell cell: observedCellsAt0){
            observedIDs.add(cell.getId());
        }

        for (Cell cell: observedCellsAt15){
            observedIDs.add(cell.getId());
        }

        for (Cell cell: observedCellsAt30){
            observedIDs.add(cell.getId());
        }

        for (Cell cell: observedCellsAt45){
            observedIDs.add(cell.getId());
        }

        for (Cell cell: observedCellsAt60){
            observedIDs.add(cell.getId());
        }
    }

    /**
     * Flattens all nine lists, observed 0 to 60 and then forecast 15 to 60. Each cell keeps its
     * own type and time, so setCellsListsFromTotalList can redistribute them.
     */
    public ArrayList<Cell> getTotalCellsList (){
        ArrayList<Cell> cellsList = new ArrayList<>();
        cellsList.addAll(observedCellsAt0);
        cellsList.addAll(observedCellsAt15);
        cellsList.addAll(observedCellsAt30);
        cellsList.addAll(observedCellsAt45);
        cellsList.addAll(observedCellsAt60);
        cellsList.addAll(forecastCellsAt15);
        cellsList.addAll(forecastCellsAt30);
        cellsList.addAll(forecastCellsAt45);
        cellsList.addAll(forecastCellsAt60);

        return cellsList;
    }

    /**
     * Appends to whatever the lists already hold rather than replacing them. Cells with an unknown
     * type or time are dropped, and empty slots are then marked as needing no download.
     */
    public void setCellsListsFromTotalList (ArrayList<Cell> totalCellsList){
        for (Cell cell: totalCellsList){
            addCellToList(cell.getType(), cell.getTime(), cell);
        }

        checkHistoryEmptyLists();
        checkForecastEmptyLists();
    }
}
