// Stand-in for Amazon's in-app purchasing ProductType.
package com.amazon.device.iap.model;

public enum ProductType { CONSUMABLE, ENTITLED, SUBSCRIPTION }
