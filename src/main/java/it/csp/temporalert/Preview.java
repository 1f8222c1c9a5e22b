/*
 * Plain holder pairing a time value with a count; the no-argument constructor leaves both at 0.
 */
package it.csp.temporalert;

class Preview {
	private int _time;
	private int _count;


	public Preview (){
	}

	public Preview (int time, int count){
		_time = time;
		_count = count;
	}


	public int getTime () {
		return _time;
	}

	public void setTime (int time){
		_time = time;
	}

	public int getCount (){
		return _count;
	}

	public void setCount (int count){
		_count = count;
	}
}
