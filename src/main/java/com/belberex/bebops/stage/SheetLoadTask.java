/*
 * Loads, off the UI thread, the frame layout and sprite sheet for a PersonManager's current sample
 * variation. It fills the manager's 289-entry source and destination edge arrays from the JSON and
 * only then loads the sheet bitmap. Back on the UI thread, onPostExecute raises frameReady when a
 * bitmap came back. The background thread writes the manager's fields directly, so the arrays are
 * complete before sourceBitmap is set and frameReady turns true.
 */
package com.belberex.bebops.stage;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.belberex.bebops.AppSettings;
import com.belberex.bebops.core.PackUtils;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

class SheetLoadTask extends AsyncTask<Integer, Integer, Bitmap> {
    final PersonManager manager;
    public SheetLoadTask(PersonManager personManager) {
        super();
        this.manager = personManager;
    }

    @Override
    protected Bitmap doInBackground(Integer... currentFrame) {
        return loadSampleSheet(currentFrame);
    }

    protected Bitmap loadSampleSheet(Integer... currentFrame) {
        try {
            // Variation numbers in the pack are 1-based, hence activeSampleVariationIndex + 1 here
            // and in the frame keys.
            JSONObject json = (JSONObject) JSONValue.parse(PackUtils.getSampleVariationJSON(manager.categoryNumber, manager.currentSample.sampleIdentifier, manager.activeSampleVariationIndex + 1, AppSettings.packs.get(manager.categoryNumber).packVersion));
            JSONObject allFrameInfo = (JSONObject) json.get("frames");
            for (int i = 1; i <= 289; i++) {
                // Frame keys are built per index, for example category 2, sample 7, variation 1,
                // frame 3 gives "p2_s7_v1_00003.png".
                JSONObject frameInfo =
                        (JSONObject) allFrameInfo.get(String.format("p%d_s%d_v%d_%05d.png", manager.categoryNumber, manager.currentSample.sampleIdentifier, manager.activeSampleVariationIndex + 1, i));
                JSONObject frame = (JSONObject) frameInfo.get("frame");
                manager.srcLeft[i - 1] = (Integer) frame.get("x");
                manager.srcTop[i - 1] = (Integer) frame.get("y");
                // Right and bottom edges are stored, not sizes: x 10 with w 50 gives a right edge
                // of 60.
                manager.srcRight[i - 1] = (Integer) frame.get("x") + (Integer) frame.get("w");
                manager.srcBottom[i - 1] = (Integer) frame.get("y") + (Integer) frame.get("h");
                JSONObject spriteSourceSize = (JSONObject) frameInfo.get("spriteSourceSize");
                int dleft = (Integer) spriteSourceSize.get("x");
                int dtop = (Integer) spriteSourceSize.get("y");
                int dright = dleft + (Integer) spriteSourceSize.get("w");
                int dbottom = dtop + (Integer) spriteSourceSize.get("h");
                // Destination edges are scaled to the stage and truncated by the int cast: 101 at
                // stageScale 0.5 gives 50.
                manager.dstLeft[i - 1] = (int) (dleft * AppSettings.stageScale);
                manager.dstTop[i - 1] = (int) (dtop * AppSettings.stageScale);
                manager.dstRight[i - 1] = (int) (dright * AppSettings.stageScale);
                manager.dstBottom[i - 1] = (int) (dbottom * AppSettings.stageScale);
            }
        }  catch (Exception e) {
            return null;
        }

        manager.sourceBitmap = PackUtils.getSampleSheet(manager.categoryNumber, manager.currentSample.sampleIdentifier, manager.activeSampleVariationIndex + 1, AppSettings.packs.get(manager.categoryNumber).packVersion);
        // sampleTapped is cleared only when the layout parsed without error.
        manager.sampleTapped = false;
        return manager.sourceBitmap;
    }

    /**
     * Only ever sets frameReady; clearing it is left to other code.
     */
    protected void onSheetLoaded(Bitmap bitmap) {
        if (bitmap != null) {
            manager.frameReady = true;
        }
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        onSheetLoaded(result);
    }
}
