/*
 * Holds one weather cell: an id, a Google Maps polygon outline, an intensity string, and integer
 * type and time. Implements Parcelable so cells can be placed in Intents and Bundles.
 * writeToParcel and the Parcel constructor use the same field order (polygon, intensity, id, type,
 * time). A change to one without the other would put values into the wrong fields.
 */
package it.csp.temporalert;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.PolygonOptions;

public class Cell implements Parcelable{
	private String _id;
	private PolygonOptions _polygon; //the coordinates defining the cell.
	private String _intensity;
	private int _type;
	private int _time;
	
	public Cell(String id, PolygonOptions polygon,String intensity, int type, int time){
		_id = id;
		_polygon = polygon;
		_intensity = intensity;
		_type = type;
		_time = time;
	}
	/**
	 * Type and time stay at their default of 0.
	 */
	public Cell(String id, PolygonOptions polygon,String intensity){
		_id = id;
		_polygon = polygon;
		_intensity = intensity;
	}
	/**
	 * Starts with an empty PolygonOptions so getPolygon is non-null and points can be added later.
	 */
	public Cell(String id,String intensity, int type, int time){
		_id = id;
		_polygon = new PolygonOptions();
		_intensity = intensity;
		_type = type;
		_time = time;
	}
	
	/**
	 * Reads in exactly the order writeToParcel writes.
	 */
	public Cell(Parcel parcel) {
		_polygon = parcel.readParcelable(PolygonOptions.class.getClassLoader());
		_intensity = parcel.readString();
		_id = parcel.readString();
		_type = parcel.readInt();
		_time = parcel.readInt();
	}
	public void setId(String id) {
		this._id= id;
	}
	public String getId() {
		return _id;
	}
	public void setPolygon(PolygonOptions polygon) {
		this._polygon = polygon;
	}
	public PolygonOptions getPolygon() {
		return _polygon;
	}
	public void setIntensity(String intensity) {
		this._intensity = intensity;
	}
	
	public String getIntensity() {
		return _intensity;
	}
	public void setType(int type) {
		_type = type;
	}
	public int getType() {
		return _type;
	}
	public void setTime(int time) {
		_time = time;
	}
	public int getTime() {
		return _time;
	}
	@Override
	public int describeContents() {
		// Zero, as no file descriptors are written.
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(_polygon, flags);
        dest.writeString(_intensity);
        dest.writeString(_id);
        dest.writeInt(_type);
        dest.writeInt(_time);
		}
	
	
	/**
	 * The Parcelable mechanism finds this static field by the name CREATOR to rebuild cells;
	 * newArray supplies typed arrays for parcelled lists.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public Cell createFromParcel(Parcel in) {
			return new Cell(in);
		}
		
		public Cell[] newArray(int size) {
			return new Cell[size];
		}
	};
}
