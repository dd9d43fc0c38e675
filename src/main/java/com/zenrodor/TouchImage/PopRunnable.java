package com.zenrodor.TouchImage;

/**
 * The pop: steps the image's scale from popBaseScale up to popTargetScale and back down, one step
 * every 20 ms on TouchImage's handler, while popEnabled.
 */
class PopRunnable implements Runnable {

    static final int STEPS = 5;
    static final long STEP_MS = 20;

    final TouchImage image;

    PopRunnable(TouchImage touchImage) {
        image = touchImage;
    }

    @Override
    public void run() {
        for (int i = 1; i <= STEPS * 2 && image.popEnabled; i++) {
            final float target;
            if (i <= STEPS) {
                target = image.popBaseScale + (image.popTargetScale - image.popBaseScale) * i / STEPS;
            } else {
                target = image.popTargetScale - (image.popTargetScale - image.popBaseScale) * (i - STEPS) / STEPS;
            }

            image.handler.post(new Runnable() {
                @Override
                public void run() {
                    image.zoomcenter(target / image.getZoom());
                }
            });

            try {
                Thread.sleep(STEP_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
        image.popping = false;
    }
}
