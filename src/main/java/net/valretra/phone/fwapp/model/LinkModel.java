package net.valretra.phone.fwapp.model;

/**
 * Object to keep track of the Links around the App
 * 
 *
 */
public class LinkModel {
	
	// Constants
	public static final int Trigger = 0;
	public static final int URL = 1;
	public static final int WorkSpace = 2;
	
	public static final int DATAROW = 11;
	public static final int NEWBUTTON = 12;
	
	public static final int NONE = 10;
	public static final int NewLink = -2;
	// Link Details
	public int Id;
	public String Label;
	public String Contents;
	public String Icon;
	public int OrderID;
	public String TriggerID;
	public String LinkURL;
	public String UniqueID;
	
	// Type
	public int Type;

	

}
