package com.zenrodor.TouchImage;

public interface TouchImageListener {

	void didStopTouching();
}
