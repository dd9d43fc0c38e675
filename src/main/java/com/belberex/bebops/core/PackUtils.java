/*
 * Locates and loads pack resources from a per-pack directory, named like p3v1 from a pack
 * identifier and version, under AppSettings.dataRoot. The bitmap and JSON loaders try the
 * downloaded file under dataRoot first and fall back to the same relative path in the APK assets,
 * returning null when neither yields data. The sound loader reverses that order and returns an
 * object whose type the caller has to check. The two existence checks differ: one only asks
 * whether the directory exists, the other also requires a minimum number of entries in it. All
 * methods are static and share no state beyond AppSettings.
 */
package com.belberex.bebops.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.belberex.bebops.AppSettings;
import com.belberex.bebops.model.Pack;
import com.zenrodor.MyLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class PackUtils {
    /**
     * Reports only whether the pack directory exists, whatever it contains; isPackOnDisk is the
     * stricter check. The trailing slash does not change the path, since File drops trailing
     * separators.
     */
    public static boolean existsPackDir(Pack p) {
        File fdir = new File(AppSettings.dataRoot,"p"+p.packIdentifier+
                "v"+p.packVersion+
                "/");
        MyLog.d(MyLog.logName, "EXISTS: Pack "+p.packIdentifier+"/ ->"+fdir.exists());
        return fdir.exists();
    }

    public static boolean isPackOnDisk(int packIdentifier, int packVersion) {
        File fdir = new File(AppSettings.dataRoot, "p" + packIdentifier +
                "v" + packVersion +
                "/");
        MyLog.d("Check on disk: "+fdir.getAbsolutePath());

        // Stays false when the directory is missing.
        boolean ok =false;
        if (fdir.exists()) {
            String[] filesonpath = fdir.list();
            MyLog.d("Total files on disk: "+filesonpath.length);
            // A pack counts as present only when its directory lists at least 117 entries; list()
            // returns every name, so subdirectories count too.
            ok = filesonpath.length>=117;
        }
        return ok;
    }

    /**
     * Loads one sample sheet image, e.g. (3, 7, 2, 1) reads p3v1/p3_s7_v2.png; the arguments put
     * variation before packVersion, while the path puts the version right after the pack.
     */
    public static Bitmap getSampleSheet(int packIdentifier, int sampleIdentifier, int variation,int packVersion){
        File f = new File(AppSettings.dataRoot,
                String.format("p%dv%d/p%d_s%d_v%d.png",packIdentifier,packVersion,packIdentifier,sampleIdentifier,variation));

        Bitmap b =null;
        if (f.exists()) {
            b = BitmapFactory.decodeFile(f.getAbsolutePath());
        }
        // Reached both when the file is absent and when BitmapFactory could not decode it, so a
        // corrupt download still falls back to the asset copy.
        if (b == null){
            try {
                InputStream  in =
                        AppSettings.context.getAssets().open(
                                String.format("p%dv%d/p%d_s%d_v%d.png",packIdentifier,packVersion,packIdentifier,sampleIdentifier,variation));
                b = BitmapFactory.decodeStream(in);
                in.close();
            } catch (IOException e) {
                // A missing asset is not reported; the caller simply receives null.
                b = null;
            }
        }
        return b;
    }

    /**
     * Unlike the other loaders, the bundled asset wins: it returns an AssetFileDescriptor when the
     * WAV is in the APK assets, otherwise a File under dataRoot whose existence is not checked, so
     * callers have to test the returned type with instanceof.
     */
    public static Object getSampleSound(int packIdentifier, int sampleIdentifier, int variation,int packVersion){
        Object o;

        try {
            o = AppSettings.context.getAssets().openFd(
                    String.format("p%dv%d/p%d_s%d_v%d.wav", packIdentifier, packVersion, packIdentifier, sampleIdentifier, variation));

        }
        catch (IOException e) {

            o = new File(AppSettings.dataRoot,
                    String.format("p%dv%d/p%d_s%d_v%d.wav",packIdentifier,packVersion,packIdentifier,sampleIdentifier,variation));
        }

        return o;
    }

    /**
     * Reads the variation's JSON text as UTF-8, from dataRoot first and then from assets. Read
     * failures on the disk copy are swallowed and leave json null, which triggers the asset
     * fallback; null is returned if neither source could be read.
     */
    public static String getSampleVariationJSON(int packIdentifier, int sampleIdentifier, int variation, int packVersion){
        File f = new File(AppSettings.dataRoot,
                String.format("p%dv%d/p%d_s%d_v%d.json",packIdentifier,packVersion,packIdentifier,sampleIdentifier,variation));

        String json = null;
        if (f.exists()) {
            try {
                InputStream in = new FileInputStream(f);
                json = IOUtils.toString(in, "UTF-8");
                in.close();
            } catch (FileNotFoundException e) {

            } catch (IOException e) {

            }
        }

        if (json == null){
            try{
                InputStream in =
                        AppSettings.context.getAssets().open(
                                String.format("p%dv%d/p%d_s%d_v%d.json",packIdentifier,packVersion,packIdentifier,sampleIdentifier,variation));
                json = IOUtils.toString(in, "UTF-8");
                in.close();
            } catch (IOException e) {
                json = null;
            }
        }

        return json;
    }


    /**
     * Same disk-then-assets lookup as getSampleSheet, for the pack thumbnail p<id>.png inside the
     * pack directory.
     */
    public static Bitmap getPackThumbnail(int packIdentifier, int packVersion){
        File f = new File(AppSettings.dataRoot,
                "p"+packIdentifier+"v"+packVersion+"/p"+packIdentifier+".png");

        Bitmap b =null;
        if (f.exists()) {
            b = BitmapFactory.decodeFile(f.getAbsolutePath());
        }

        if (b == null){
            try {
                InputStream  in =
                        AppSettings.context.getAssets().open(
                                "p"+packIdentifier+"v"+packVersion+"/p"+packIdentifier+".png");
                b = BitmapFactory.decodeStream(in);
                in.close();
            } catch (IOException e) {
                b = null;
            }
        }

        return b;
    }


    /**
     * Bundle promos sit directly in dataRoot, not in a pack directory, e.g. bundle 4 version 2 is
     * b4v2_promo.png; the asset fallback uses the same relative name.
     */
    public static Bitmap getBundlePromo(int bundleIdentifier, int bundleVersion){
        File f = new File(AppSettings.dataRoot,
                "b"+bundleIdentifier+"v"+bundleVersion+"_promo.png");

        Bitmap b =null;
        if (f.exists()) {
            b = BitmapFactory.decodeFile(f.getAbsolutePath());
        }

        if (b == null){
            try {
                InputStream  in =
                        AppSettings.context.getAssets().open(
                                "b"+bundleIdentifier+"v"+bundleVersion+"_promo.png");
                b = BitmapFactory.decodeStream(in);
                in.close();
            } catch (IOException e) {
                b = null;
            }
        }

        return b;
    }

    /**
     * Pack promo p<id>_promo.png inside the pack directory, with the same disk-then-assets
     * fallback.
     */
    public static Bitmap getPackPromo(int packIdentifier, int packVersion){
        File f = new File(AppSettings.dataRoot,
                "p"+packIdentifier+"v"+packVersion+"/p"+packIdentifier+"_promo.png");

        Bitmap b =null;
        if (f.exists()) {
            b = BitmapFactory.decodeFile(f.getAbsolutePath());
        }

        if (b == null){
            try {
                InputStream  in =
                        AppSettings.context.getAssets().open(
                                "p"+packIdentifier+"v"+packVersion+"/p"+packIdentifier+"_promo.png");
                b = BitmapFactory.decodeStream(in);
                in.close();
            } catch (IOException e) {
                b = null;
            }
        }

        return b;
    }

    /**
     * Sample thumbnails use a t prefix and no variation, e.g. pack 3, sample 7, version 1 reads
     * p3v1/t3_s7.png.
     */
    public static Bitmap getSampleThumbnail(int packIdentifier, int sampleIdentifier, int packVersion){
        File f = new File(AppSettings.dataRoot,
                "p"+packIdentifier+"v"+packVersion+"/t"+packIdentifier+"_s"+sampleIdentifier+".png");

        Bitmap b =null;
        if (f.exists()) {
            b = BitmapFactory.decodeFile(f.getAbsolutePath());
        }

        if (b == null){
            try {
                InputStream  in =
                        AppSettings.context.getAssets().open(
                                "p"+packIdentifier+"v"+packVersion+"/t"+packIdentifier+"_s"+sampleIdentifier+".png");
                b = BitmapFactory.decodeStream(in);
                in.close();
            } catch (IOException e) {
                b = null;
            }
        }

        return b;
    }
}
