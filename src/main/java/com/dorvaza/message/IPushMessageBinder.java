/*
 * Interface a bound client uses to configure and poll push messages.
 */
package com.dorvaza.message;

import com.dorvaza.network.HttpExe;

public interface IPushMessageBinder {
	public void setHttpExe(HttpExe exe);
	public void setFrequency(int second);
	public void getNewMessage();
}
