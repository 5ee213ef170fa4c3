package model;

import java.io.Serializable;

public class DataRecord implements Serializable {
	public String label;
	public String source;
	public long timestamp;
	public int count;
	/**
	 * The id argument is not stored; innerText becomes label.
	 */
	public DataRecord(long id, String innerText, String source, long timestamp, int count){
		this.label = innerText;
		this.source = source;
		this.timestamp = timestamp;
		this.count = count;
	}
}
