/*
 * Holds a monitored location: an id, a display name, address text, center coordinates, a radius in
 * km and a notification int, and passes it between components as a Parcelable. Its constructors
 * fill it from a geocoder Address, from separate stored values, from a Parcel, or leave it empty.
 * The Parcel constructor reads fields in the same order writeToParcel writes them. The radius is
 * kept in km and converted to and from an index defined in Constants by getRadiusID and
 * setRadiusFromRadiusID, with unknown values mapped to 10 km.
 */
package it.csp.temporalert;

import android.location.Address;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

public class Area implements Parcelable {

	/**
	 * Stays 0 until set through setId or the id constructor; the Address constructor does not set
	 * it.
	 */
	private long _id;
	private String name;
	private String address;
	private double longitude;
	private double latitude;
	private int notification;
	private int radius;
	
	/**
	 * Builds the address text from the thoroughfare and locality: both present gives "Via Roma,
	 * Torino"; an empty thoroughfare gives just "Torino". Only one non-null gives that one, and
	 * neither gives a fixed placeholder.
	 */
	public Area(Address address, int rad, String name, int notification){
		this.longitude = address.getLongitude();
		this.latitude = address.getLatitude();
		this.radius = rad;
		if(address.getLocality()!=null && address.getThoroughfare() != null){
			this.address = (!address.getThoroughfare().isEmpty() ? address.getThoroughfare() + ", " : "")+address.getLocality();
		}
		else if(address.getThoroughfare() != null){
			this.address = address.getThoroughfare();
		}
		else if(address.getLocality() != null){
			this.address = address.getLocality();
		}
		else{
			this.address = "indirizzo_non_presente";
		}
		this.name = name;
		this.notification = notification;
	}
	
	public Area(long id, String name, String address, double longitude, double latitude, int rad, int notification){
		this._id = id;
		this.name = name;
		this.address = address;
		this.longitude = longitude;
		this.latitude = latitude;
		this.radius = rad;
		this.notification = notification;
	}
	
	/**
	 * Reads in writeToParcel's order: long, string, longitude then latitude, string, two ints. Any
	 * change to one method must be made in the other too.
	 */
	public Area(Parcel parcel){
		this._id = parcel.readLong();
		this.address = parcel.readString();
		this.longitude = parcel.readDouble();
		this.latitude = parcel.readDouble();
		this.name = parcel.readString();
		this.radius = parcel.readInt();
		this.notification = parcel.readInt();
	}
	
	public Area(){}
	
	public long getId() {
		return _id;
	}

	public void setId(long id) {
		this._id = id;
	}

	public String getAddress(){
		return address;
	}
	
	public void setAddress(String address){
		this.address = address;
	}
	
	public String getName(){
		return name;
	}
	
	public void setName(String name){
		this.name = name;
	}
	
	/**
	 * LatLng takes latitude first, while setCenter(double, double) takes longitude first.
	 */
	public LatLng getCenter(){
		return new LatLng(this.latitude, this.longitude);
	}
	
	public double getLatitude(){
		return latitude;
	}
	
	public double getLongitude(){
		return longitude;
	}
	
	public void setCenter(LatLng center){
		this.longitude = center.longitude;
		this.latitude = center.latitude;
	}
	
	/**
	 * Argument order is longitude, then latitude.
	 */
	public void setCenter(double longitude, double latitude){
		this.longitude = longitude;
		this.latitude = latitude;
	}
	
	/*
	 * Numero di km (ad esempio 10).
	 * La versione con valore "_ID" restituisce l'indice del raggio (0 = 5, 1 = 10, 2 = 20, 3 = 50 km)
	 * */	
	public int getRadius(){
		return radius;
	}

	/**
	 * Maps km to the list index; any radius outside the four constants, for example 15, returns
	 * the 10 km index.
	 */
	public int getRadiusID(){
		int radiusID = Constants.RADIUS_10_KM_ID;
		switch (radius){
			case Constants.RADIUS_5_KM:
				radiusID = Constants.RADIUS_5_KM_ID;
				break;
			case Constants.RADIUS_10_KM:	//corrisponde al 1
				radiusID = Constants.RADIUS_10_KM_ID;
				break;
			case Constants.RADIUS_20_KM:
				radiusID = Constants.RADIUS_20_KM_ID;
				break;
			case Constants.RADIUS_50_KM:
				radiusID = Constants.RADIUS_50_KM_ID;
				break;
			default:	//10 km --> e' in posizione 1
				radiusID = Constants.RADIUS_10_KM_ID;
				break;
		}
		return radiusID;
	}
	
	public void setRadius(int radius){
		this.radius = radius;
	}
	
	/**
	 * Inverse of getRadiusID; an unknown index sets 10 km, so a stored 15 km becomes 10 km after a
	 * round trip through the index.
	 */
	public void setRadiusFromRadiusID(int radiusID){
		switch (radiusID){
			case Constants.RADIUS_5_KM_ID:
				setRadius(Constants.RADIUS_5_KM);
				break;
			case Constants.RADIUS_10_KM_ID:
				setRadius(Constants.RADIUS_10_KM);
				break;
			case Constants.RADIUS_20_KM_ID:
				setRadius(Constants.RADIUS_20_KM);
				break;
			case Constants.RADIUS_50_KM_ID:
				setRadius(Constants.RADIUS_50_KM);
				break;
			default:
				setRadius(Constants.RADIUS_10_KM);
				break;
		}
	}
	
	public int getNotification() {
		return notification;
	}

	public void setNotification(int notification) {
		this.notification = notification;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match the Parcel constructor; reading in another order would swap
		// values such as longitude and latitude.
		dest.writeLong(_id);
		dest.writeString(address);
		dest.writeDouble(longitude);
		dest.writeDouble(latitude);
		dest.writeString(name);
		dest.writeInt(radius);
		dest.writeInt(notification);
	}
	
	/**
	 * Used by Android to rebuild Area objects and arrays from a Parcel; createFromParcel hands off
	 * to the Parcel constructor.
	 */
	public static final Creator CREATOR = new Creator() {
		
		@Override
		public Area createFromParcel(Parcel source) {
			return new Area(source);
		}

		@Override
		public Area[] newArray(int size) {
			return new Area[size];
		}
	};
}
