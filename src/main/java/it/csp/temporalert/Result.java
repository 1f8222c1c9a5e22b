/*
 * Carries the outcome of one request: an HTTP status, an action code, flags saying which data
 * parts are present, and the matching JSON payloads. The polygon constructor fills the forecast
 * and history payloads with empty objects, and the forecast/history constructor fills the polygon
 * with an empty array, so in those cases the getters return empties rather than null. The first
 * constructor stores what it is given. The no-argument one leaves every payload null and every
 * flag false. Multipolygon, merged data, cell count, request time and last observation time are
 * set only through setters.
 */
package it.csp.temporalert;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class Result {


    int     _httpCode;
    int     _action;
    boolean _polygon;
    boolean _multipolygon;
    boolean _allDataMerged;
    boolean _forecast;
    boolean _history;
    JSONArray  _jsonPolygon;
    JSONObject _jsonMultipolygon;
    JSONObject _jsonAllDataMerged;
    JSONObject _jsonHistory;
    JSONObject _jsonForecast;
    int     _cellsCount;
    int     _timeRequest;
    /**
     * Stays null until setLastTimeObserved parses a value successfully.
     */
    Date    _lastTimeObserved;



    public Result(int httpCode, int action, boolean polygon, boolean forecast, boolean history,
                  JSONArray jsonPolygon, JSONObject jsonForecast, JSONObject jsonHistory) {
        super();
        this._httpCode         = httpCode;
        this._action           = action;
        this._polygon          = polygon;
        this._forecast         = forecast;
        this._history          = history;
        this._jsonPolygon      = jsonPolygon;
        this._jsonHistory      = jsonHistory;
        this._jsonForecast     = jsonForecast;

    }

    public Result(int httpCode, int action, boolean forecast, boolean history, JSONObject jsonForecast, JSONObject jsonHistory) {

        super();

        this._httpCode         = httpCode;
        this._action           = action;
        this._polygon          = false;
        this._forecast         = forecast;
        this._history          = history;
        this._jsonPolygon      = new JSONArray() ;
        this._jsonHistory      = jsonHistory;
        this._jsonForecast     = jsonForecast;

    }
    public Result(int httpCode, int action, boolean polygon, JSONArray jsonPolygon) {

        super();

        this._httpCode         = httpCode;
        this._action           = action;
        this._polygon          = polygon;
        this._forecast         = false;
        this._history          = false;
        this._jsonPolygon      = jsonPolygon;
        this._jsonHistory      = new JSONObject() ;
        this._jsonForecast     = new JSONObject() ;

    }
    public Result() {
        super();
    }


    public int getHttpCode() {
        // Any status of zero or less, including the default 0 of an unset result, is reported as
        // -1.
        if(this._httpCode <= 0){
            return -1;
        }
        return _httpCode;
    }
    public void setHttpCode(int _httpCode) {
        this._httpCode = _httpCode;
    }
    public int getAction() {
        return _action;
    }
    public void setAction(int _action) {
        this._action = _action;
    }
    public int getCellsCount() {
        return _cellsCount;
    }
    public void setCellsCount(int _cellsCount) {
        this._cellsCount = _cellsCount;
    }
    public boolean polygonExist() {
        return _polygon;
    }
    public void setPolygon(boolean _content) {
        this._polygon = _content;
    }
    public boolean multipolygonExist() {
        return _multipolygon;
    }
    public void setMultipolygon(boolean _content) {
        this._multipolygon = _content;
    }
    public boolean allDaMergedExists() {
        return _allDataMerged;
    }
    public void setAllDataMerged(boolean _content) {
        this._allDataMerged = _content;
    }
    public boolean historytExist() {
        return _history;
    }
    public void setHistory(boolean _history) {
        this._history = _history;
    }
    public boolean forecastExist() {
        return _forecast;
    }
    public void setForecast(boolean _forecast) {
        this._forecast = _forecast;
    }


    public JSONArray getJsonPolygon() {
        return _jsonPolygon;
    }

    public void setJsonPolygon(JSONArray _jsonPolygon) {
        this._jsonPolygon = _jsonPolygon;
    }

    public JSONObject getJsonMultipolygon() {
        return _jsonMultipolygon;
    }

    public void setJsonMultipolygon(JSONObject _jsonMultipolygon) {
        this._jsonMultipolygon = _jsonMultipolygon;
    }

    public JSONObject getJsonAllDataMerged() {
        return _jsonAllDataMerged;
    }

    public void setJsonAllDataMerged(JSONObject _jsonAllDataMerged) {
        this._jsonAllDataMerged = _jsonAllDataMerged;
    }



    public JSONObject getJsonHistory() {
        return _jsonHistory;
    }

    public void setJsonHistory(JSONObject _jsonHistory) {
        this._jsonHistory = _jsonHistory;
    }

    public JSONObject getJsonForecast() {
        return _jsonForecast;
    }

    public void setJsonForecast(JSONObject _jsonForecast) {
        this._jsonForecast = _jsonForecast;
    }

    /**
     * Expects twelve digits (year, month, day, hour, minute) and reads them as UTC. If parsing
     * fails, the stack trace is printed and the earlier value, possibly null, is kept.
     */
    public void setLastTimeObserved(String lastTimeObserved){
        SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyyMMddHHmm", Locale.getDefault());
        dateFormatGmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            _lastTimeObserved = dateFormatGmt.parse(lastTimeObserved);
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }


    public int getTimeRequest() {
        return _timeRequest;
    }

    public void setTimeRequest(int _timeRequest) {
        this._timeRequest = _timeRequest;
    }

    public Date getLastTimeObserved(){
        return _lastTimeObserved;
    }
}
