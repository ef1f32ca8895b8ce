/*
 * Wraps a Gson-mapped reply that carries an error number, an error message and a list of Email
 * entries, each passed straight through by its getter and setter.
 */
package net.valretra.phone.fwapp.model;

import com.google.gson.annotations.Expose;

import java.util.List;

public class Emails {

	@Expose
	private int Error_Number;
	@Expose
	private String Error_Message;
	/**
	 * getList hands back this same list object, so callers share it. The field stays null when the
	 * JSON has no List key.
	 */
	@Expose
	private List<Email> List;
	
	public int getError_Number() {
	return Error_Number;
	}
	
	public void setError_Number(int Error_Number) {
	this.Error_Number = Error_Number;
	}
	
	public String getError_Message() {
	return Error_Message;
	}
	
	public void setError_Message(String Error_Message) {
	this.Error_Message = Error_Message;
	}
	
	public List<Email> getList() {
	return List;
	}
	
	public void setList(List<Email> List) {
	this.List = List;
	}
}
