/*
 * Holds pack data in public mutable fields with no behavior; packSamples stays null until
 * assigned.
 */
package com.belberex.bebops.model;

import java.util.ArrayList;

public class Pack
{
	public int packIdentifier;
	public int packOrder;
	public int packVersion;
	public String packTitle;
	public String inAppId;
	public ArrayList<Sample> packSamples;
	public String defaultPromo;
	public boolean isBuy;
}
