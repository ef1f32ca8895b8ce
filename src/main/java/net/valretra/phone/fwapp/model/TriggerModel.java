/*
 * Holds a trigger's Id and Name as public strings, plus an ErrorId constant.
 */
package net.valretra.phone.fwapp.model;

/**
 * Basic Trigger Model
 * 
 *
 */
public class TriggerModel {

	public static final String ErrorId = "-1";
	public String Id;
	public String Name;

}
