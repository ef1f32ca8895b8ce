/*
 * Holds only an error number and message, each read by Gson from a JSON key with the same name.
 */
package net.valretra.phone.fwapp.model;

import com.google.gson.annotations.Expose;

public class SimpleReturn {
	/**
	 * Unlike in Emails, Error_Number is a String here, so Gson keeps it as text.
	 */
	@Expose
	private String Error_Number;
	@Expose
	private String Error_Message;
	
	public String getError_Number() {
	return Error_Number;
	}
	
	public void setError_Number(String Error_Number) {
	this.Error_Number = Error_Number;
	}
	
	public String getError_Message() {
	return Error_Message;
	}
	
	public void setError_Message(String Error_Message) {
	this.Error_Message = Error_Message;
	}
}
