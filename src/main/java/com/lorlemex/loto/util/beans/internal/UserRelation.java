/*
 * Base profile plus a boolean relation state and an initiator id.
 */
package com.lorlemex.loto.util.beans.internal;

public class UserRelation extends BaseUserProfile {
	public boolean state;
	public long initiator;
}
