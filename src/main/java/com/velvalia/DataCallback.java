/*
 * Callback receiving data tagged with an integer type and object.
 */
package com.velvalia;

public interface DataCallback
{
	public void onDataReceived(int type, Object object, byte[] data);
}
