/*
 * Holds one email entry (its identifier, address, alias and order number) as a Gson-mapped bean
 * that is read and written through plain getters and setters.
 */
package net.valretra.phone.fwapp.model;

import com.google.gson.annotations.Expose;

public class Email {

	/**
	 * Gson maps each exposed field to a JSON key of the same name, including the capital first
	 * letter, unless the Gson instance sets a naming policy.
	 */
	@Expose
	private String EmailGUID;
	@Expose
	private String EmailAddress;
	@Expose
	private String EmailAlias;
	@Expose
	private int EmailOrder;
	
	public String getEmailGUID() {
	return EmailGUID;
	}
	
	public void setEmailGUID(String EmailGUID) {
	this.EmailGUID = EmailGUID;
	}
	
	public String getEmailAddress() {
	return EmailAddress;
	}
	
	public void setEmailAddress(String EmailAddress) {
	this.EmailAddress = EmailAddress;
	}
	
	public String getEmailAlias() {
	return EmailAlias;
	}
	
	public void setEmailAlias(String EmailAlias) {
	this.EmailAlias = EmailAlias;
	}
	
	public int getEmailOrder() {
	return EmailOrder;
	}
	
	public void setEmailOrder(int EmailOrder) {
	this.EmailOrder = EmailOrder;
	}
	
	/**
	 * Returns only the address, which is null until setEmailAddress is called or the JSON supplies
	 * it.
	 */
	@Override
	public String toString() {
	return EmailAddress;
	}
	
}
