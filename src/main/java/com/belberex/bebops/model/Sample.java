/*
 * Public-field sample record; every int field, including sampleIsFree, starts at zero.
 */
package com.belberex.bebops.model;

public class Sample
{
	public int samplePack;
	public int sampleIdentifier;
	public int sampleFromBundle;
	public int sampleVariations;
	public int sampleIsFree;
	public int sampleOrder;
	public String sampleTitle;
}
