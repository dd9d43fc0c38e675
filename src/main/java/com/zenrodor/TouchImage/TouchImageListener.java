package com.zenrodor.TouchImage;

/**
 * Told when the user lifts a finger from a TouchImage.
 */
public interface TouchImageListener {

    void didStopTouching();
}
