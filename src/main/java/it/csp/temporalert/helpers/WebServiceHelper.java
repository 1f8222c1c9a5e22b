/*
 * Runs GET requests on a background thread, parses each 200 JSON reply according to the action set
 * beforehand, and hands completion to a TaskDelegate on the main thread. Callers must call
 * setAction before execute, because the action field picks the parsing branch. The delegate reads
 * the outcome through getResult(), since taskCompletionResult takes no arguments. A later 200
 * reply replaces an earlier one in the shared result field. checkConnection is a separate check
 * that shows a toast when the device is offline.
 */
package it.csp.temporalert.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import it.csp.temporalert.Constants;
import it.csp.temporalert.MainActivity;
import it.csp.temporalert.R;
import it.csp.temporalert.Result;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceHelper extends AsyncTask<String, Void, Result> {

	private Context _context;
	public interface TaskDelegate {
		void taskCompletionResult() throws JSONException;
	}
	private TaskDelegate delegate;
	/**
	 * Written by getJsonFromWebService on the worker thread, replaced in onPostExecute, read by
	 * getResult and cleared by resetResult.
	 */
	Result result;
	/**
	 * Selects the switch branch in getJsonFromWebService. It stays 0 unless setAction is called.
	 */
	int action;
	int timeRequest;

	JSONObject history = new JSONObject();
	JSONObject forecast = new JSONObject();
	JSONArray polygons = new JSONArray();
	JSONObject multipolygons;

	public WebServiceHelper(Context context, TaskDelegate delegate) {
		this._context = context;
		this.delegate = delegate;

	}
	
	/* Controllo connessione
	 * 
	 */
    public boolean checkConnection() {
        // Returns false and shows the network error toast when there is no active network or it is
        // not connected; otherwise it returns true.
        boolean isConnected = true;
        // controllo che la connessione alla rete sia disponibile
        ConnectivityManager connMgr = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
        	isConnected = false;
            MainActivity.showOrAppendToast(_context.getString(R.string.network_error), false);
        }
        return isConnected;           
    }
    
	@Override
	protected Result doInBackground(String... urls) {
		// This local stays null, so any exception returns null, which onPostExecute turns into an
		// empty Result. On success the method returns the field, which holds the last 200 reply,
		// or the field's earlier value if no reply was 200.
		Result result = null;

		try {
			for (String url : urls) {
				getJsonFromWebService(url);
			}
			return this.result;

		} catch (SocketTimeoutException ste) {
			ste.printStackTrace();
			return result;
		} catch (UnknownHostException uhe) {
			uhe.printStackTrace();
			return result;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return result;

		} catch (Exception e) {
			e.printStackTrace();
			return result;
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Result result) {
		super.onPostExecute(result);		
		// The delegate gets no argument, so it must call getResult(): this run's result, or, when
		// no answer was 200 or its body could not be read, an empty Result, whose HTTP code is not 200.
		this.result = result != null ? result : new Result();
		try {
			delegate.taskCompletionResult();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only a 200 response reads the body and builds a new Result. Any other code leaves the result
	 * field unchanged.
	 */
	private void getJsonFromWebService(String myurl) throws SocketTimeoutException, UnknownHostException, IOException, Exception {
		Log.d("StormTest.Tag.Debug","[getJsonFromWebService] Data received from URL=" +myurl);
		InputStream is = null;
		JSONObject jsonReceivedCellsList;
		JSONArray jsonReceivedPolygons;
		JSONObject jsonReceivedAllData;
		try {
			URL url = new URL(myurl);
			String authUserName = "YOUR_USERNAME";
			String authPassword = "YOUR_PASSWORD";
			// Installs a process-wide default Authenticator, so any later URL connection in the
			// process that receives an authentication challenge is answered with this pair.
			Authenticator.setDefault(new Authenticator() {
			   protected PasswordAuthentication getPasswordAuthentication() {
			      return new PasswordAuthentication(authUserName, authPassword.toCharArray());
			   }
			  });

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// Both limits come from Constants. A connect or read that exceeds them throws
			// SocketTimeoutException, which doInBackground catches.
			conn.setReadTimeout(Constants.READ_TIMEOUT /* milliseconds */);
			conn.setConnectTimeout(Constants.CONNECTION_TIMEOUT /* milliseconds */);
			conn.setRequestMethod("GET");
			conn.setUseCaches(false);
			conn.connect();			
			int response = conn.getResponseCode();
			if (response == Constants.HTTP_OK_CODE) {
				is = conn.getInputStream();

				String contentAsString = readIt(is);

				Log.d("StormTest.Tag.Debug","[getJsonFromWebService] data (contentAsString): " + contentAsString);

				result = new Result();
				// getResponseCode returns the code already received, so this stores the same value
				// as response.
				result.setHttpCode(conn.getResponseCode());
				switch (action) {
				
					// all data merged (history, forecast and last observed time)
					case Constants.GET_ALL_DATA_MERGED:
						Log.d("StormTest.Tag.Debug", "[getJsonFromWebService] data (fixedContent): " + contentAsString);
						jsonReceivedAllData = new JSONObject(contentAsString);
						
						result.setAction(action);
						result.setAllDataMerged(true);
						result.setJsonAllDataMerged(jsonReceivedAllData);
						
						// getJSONObject throws JSONException when "history" or "forecast" is
						// missing. That ends the run, and doInBackground returns null.
						history = jsonReceivedAllData.getJSONObject("history"); 
						forecast = jsonReceivedAllData.getJSONObject("forecast");
						if (history.length() > 0) {
							result.setHistory(true);
							result.setJsonHistory(history);
						}
						else 
							result.setHistory(false);

						if (forecast.length() > 0) {
							result.setForecast(true);
							result.setJsonForecast(forecast);
						} else
							result.setForecast(false);

						result.setLastTimeObserved(jsonReceivedAllData.getString("lastime"));
						break;
				
					// area polygon
					case Constants.GET_POLYGON: case Constants.GET_POLYGON_AND_DRAW_IT:
						jsonReceivedPolygons = new JSONArray(contentAsString);
						
						result.setAction(action);
						
						// Expects a structure like [["{\"coordinates\":[[[x,y],...]]}"]]: the
						// first item of the first inner array is a string holding a JSON object.
						// The first element of that object's "coordinates" array, [[x,y],...], is
						// kept.
						String polygonStr = jsonReceivedPolygons.getJSONArray(0).getString(0);					
						JSONArray polygon = new JSONObject(polygonStr).getJSONArray("coordinates").getJSONArray(0);
						
						if (polygon.length() > 0) {
							result.setPolygon(true);
							result.setJsonPolygon(polygon);
						} else
							result.setPolygon(false);
						
						break;

					// cells list (history and forecast)
					case Constants.GET_CELLS_LIST:
						jsonReceivedCellsList = new JSONObject(contentAsString);
						
						result.setAction(action);
						
						history = jsonReceivedCellsList.getJSONObject("history"); 
						forecast = jsonReceivedCellsList.getJSONObject("forecast");
						if (history.length() > 0) {
							result.setHistory(true);
							result.setJsonHistory(history);
						}
						else 
							result.setHistory(false);

						if (forecast.length() > 0) {
							result.setForecast(true);
							result.setJsonForecast(forecast);
						} else
							result.setForecast(false);

						result.setLastTimeObserved(jsonReceivedCellsList.getString("lastime"));
						break;

					// cells count
					case Constants.GET_CELLS_COUNT:
						jsonReceivedCellsList = new JSONObject(contentAsString);
						
						result.setAction(action);
						result.setLastTimeObserved(jsonReceivedCellsList.getString("lastime"));
						// getInt throws JSONException when "n_eventi" is missing or not numeric.
						result.setCellsCount(jsonReceivedCellsList.getInt("n_eventi"));
						
						break;

					// Any other action leaves a Result that carries only the HTTP code, because
					// setAction is never called on it.
					default:
						break;
				}
			}
			Log.d("StormTest.Tag.Debug", "[getJsonFromWebService] Data retrieve completed");
		} finally {
			// On success readIt has already closed the stream. A second close has no effect, as
			// Closeable allows.
			if (is != null) {
				is.close();
			}
		}
	}

	/* Rendi leggibile il JSON  */
	public static String readIt(InputStream is) throws Exception {
		// Lines are joined without separators, which drops line breaks. For JSON this changes
		// nothing, because raw newlines can only appear as whitespace between tokens.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line);
		}
		is.close();
		return sb.toString();
	}

	public void setAction(int action) {
		this.action = action;
	}

	public void setAction(int action, int time) {
		// Also stores a time value alongside the action.
		this.action = action;
		this.timeRequest = time;
	}

	public Result getResult() {
		return result;		
	}
	
	public void resetResult() {
		// After this, getResult returns null until onPostExecute runs again and stores a non-null
		// Result.
		this.result = null;
	}
}
