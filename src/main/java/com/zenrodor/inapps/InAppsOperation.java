package com.zenrodor.inapps;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A request to the store and its answer: the caller's operation code and SKUs go in; isOk,
 * errorCode, errMsg, alreadyOwn, the prices and (on restore) the owned SKUs come back.
 */
public class InAppsOperation {

	public int operation;
	public boolean isOk;
	public boolean alreadyOwn;
	public int errorCode;
	public String errMsg;
	public ArrayList<String> skus = new ArrayList<String>();
	public HashMap<String, String> skusPrice = new HashMap<String, String>();
}
