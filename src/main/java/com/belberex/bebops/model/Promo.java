/*
 * Public-field promo record; its packs list stays null until assigned.
 */
package com.belberex.bebops.model;

import java.util.ArrayList;

public class Promo
{
	public int promoIdentifier;
	public int promoVersion;
	public String inAppId;
	public ArrayList<String> packs;
}
