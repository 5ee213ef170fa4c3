/*
 * Serializable record of a source's name and avatar, an item count and an item type code, all set
 * by the constructor.
 */
package model;

import java.io.Serializable;

public class DataRecord implements Serializable {
	public String srcName;
	public String srcAvatar;
	public long count;
	public int itemsType;
	/**
	 * The srcId argument is not stored.
	 */
	public DataRecord(long srcId, String srcName, String srcAvatar, long count, int itemsType){
		this.srcName = srcName;
		this.srcAvatar = srcAvatar;
		this.count = count;
		this.itemsType = itemsType;
	}
}
