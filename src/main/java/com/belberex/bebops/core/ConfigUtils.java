/*
 * Turns a parsed JSON catalogue into Promo, Pack and Sample objects and passes them to
 * AppSettings.dbManager, which stores or compares them. initDB writes the config block to
 * SharedPreferences, sets AppSettings.urlBase and inserts every promo and pack. The getUpdate
 * methods return only entries already stored with a lower version, while the getIfExistsNew
 * methods return entries whose inAppId has no stored row. readRawTextFile loads a raw resource as
 * one string. Every field is read by a plain cast, so a missing key or a value of another JSON
 * type fails with an exception instead of being skipped.
 */
package com.belberex.bebops.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.belberex.bebops.AppSettings;
import com.belberex.bebops.model.Pack;
import com.belberex.bebops.model.Promo;
import com.belberex.bebops.model.Sample;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class ConfigUtils {

	public static void initDB(JSONObject json, SharedPreferences appPreferences) {
		SharedPreferences.Editor edit = appPreferences.edit();

		JSONObject conf = (JSONObject) json.get("config");
		// The cast result is unboxed for putInt, so a missing version throws NullPointerException
		// and a number the parser gives as another type throws ClassCastException.
		edit.putInt("config_version", (Integer) conf.get("version"));
		edit.putString("contentBaseUrl", (String) conf.get("contentBaseUrl"));

		// Kept in memory as well as in preferences, so the base URL is usable at once without
		// reading SharedPreferences back.
		AppSettings.urlBase = (String) conf.get("contentBaseUrl");

		edit.putInt("isFirst", 0);
		// commit writes synchronously, so the config and isFirst flag are on disk before any promo
		// or pack insert starts.
		edit.commit();

		JSONArray promos = (JSONArray) json.get("promos");
		// The double cast lets the raw JSONArray be iterated as JSONObjects; an element that is
		// not an object throws ClassCastException at that step.
		for (JSONObject jTmp : (List<JSONObject>) (List) promos) {
			Promo p = new Promo();
			p.promoIdentifier = (Integer) jTmp.get("promoIdentifier");
			p.promoVersion = (Integer) jTmp.get("promoVersion");
			p.inAppId = (String) jTmp.get("inAppId");

			JSONArray packs = (JSONArray) jTmp.get("packs");
			p.packs = new ArrayList<String>();
			// Each entry of the promo's packs array must be a string; these become rows linking
			// the promo to pack inAppIds.
			for (Object pack : packs)
				p.packs.add((String) pack);

			AppSettings.dbManager.addPromo(p);
		}

		JSONArray packs = (JSONArray) json.get("packs");
		// Same mapping as getUpdatePacks and getIfExistsNewPacks, but with no version or existence
		// check, so each pack in the array is inserted.
		for (JSONObject jTmp : (List<JSONObject>) (List) packs) {
			Pack p = new Pack();

			p.packTitle = (String) jTmp.get("packTitle");
			p.packIdentifier = (Integer) jTmp.get("packIdentifier");
			p.packVersion = (Integer) jTmp.get("packVersion");
			p.packOrder = (Integer) jTmp.get("packOrder");
			p.inAppId = (String) jTmp.get("inAppId");
			p.defaultPromo = (String) jTmp.get("defaultPromo");

			p.packSamples = new ArrayList<Sample>();

			JSONArray samples = (JSONArray) jTmp.get("packSamples");
			for (JSONObject s : (List<JSONObject>) (List) samples) {

				Sample s1 = new Sample();
				// Samples carry no pack id in the JSON; it is taken from the enclosing pack so the
				// stored rows can later be found by samplePack.
				s1.samplePack = p.packIdentifier;
				s1.sampleIdentifier = (Integer) s.get("sampleIdentifier");
				s1.sampleFromBundle = (Integer) s.get("sampleFromBundle");
				s1.sampleTitle = (String) s.get("sampleTitle");
				s1.sampleVariations = (Integer) s.get("sampleVariations");
				s1.sampleIsFree = (Integer) s.get("sampleIsFree");
				s1.sampleOrder = (Integer) s.get("sampleOrder");

				p.packSamples.add(s1);
			}

			AppSettings.dbManager.addPack(p);
		}
	}

	public static ArrayList<Promo> getUpdatePromos(JSONArray promos) {
		ArrayList<Promo> result = new ArrayList<Promo>();

		for (JSONObject jTmp : (List<JSONObject>) (List) promos) {
			// Assigning to int unboxes the value, so a promo without promoIdentifier or
			// promoVersion throws NullPointerException here.
			int idPromo = (Integer) jTmp.get("promoIdentifier");
			int version = (Integer) jTmp.get("promoVersion");
			int localVersion = AppSettings.dbManager.getPromoVersion(idPromo);
			// Only promos already stored locally are candidates for an update
			if(localVersion == -1)
				continue;
			
			// With a stored version of 3, a JSON version of 4 adds the promo while 3 or 2 leaves
			// it out; the returned objects are not written back here.
			if (localVersion < version) {
				Promo p = new Promo();
				p.promoIdentifier = (Integer) jTmp.get("promoIdentifier");
				p.promoVersion = (Integer) jTmp.get("promoVersion");
				p.inAppId = (String) jTmp.get("inAppId");

				JSONArray packs = (JSONArray) jTmp.get("packs");
				p.packs = new ArrayList<String>();
				for (Object pack : packs)
					p.packs.add((String) pack);

				result.add(p);
			}
		}
		
		return result;
	}
	
	public static ArrayList<Pack> getUpdatePacks(JSONArray packs) {
		ArrayList<Pack> result = new ArrayList<Pack>();
		
		for (JSONObject jTmp : (List<JSONObject>) (List) packs) {
			// getPackVersion yields -1 for an unknown id, which the next check uses to skip packs
			// never stored.
			int idPack = (Integer) jTmp.get("packIdentifier");
			int version = (Integer) jTmp.get("packVersion");
			int localVersion = AppSettings.dbManager.getPackVersion(idPack);
			
			// Only packs already stored locally are candidates for an update
			if(localVersion == -1)
				continue;			

			if (localVersion < version) {
				Pack p = new Pack();
	
				p.packTitle = (String) jTmp.get("packTitle");
				p.packIdentifier = (Integer) jTmp.get("packIdentifier");
				p.packVersion = (Integer) jTmp.get("packVersion");
				p.packOrder = (Integer) jTmp.get("packOrder");
				p.inAppId = (String) jTmp.get("inAppId");
				p.defaultPromo = (String) jTmp.get("defaultPromo");
	
				p.packSamples = new ArrayList<Sample>();
	
				JSONArray samples = (JSONArray) jTmp.get("packSamples");
				for (JSONObject s : (List<JSONObject>) (List) samples) {
	
					Sample s1 = new Sample();
					s1.samplePack = p.packIdentifier;
					s1.sampleIdentifier = (Integer) s.get("sampleIdentifier");
					s1.sampleFromBundle = (Integer) s.get("sampleFromBundle");
					s1.sampleTitle = (String) s.get("sampleTitle");
					s1.sampleVariations = (Integer) s.get("sampleVariations");
					s1.sampleIsFree = (Integer) s.get("sampleIsFree");
					s1.sampleOrder = (Integer) s.get("sampleOrder");
	
					p.packSamples.add(s1);
				}
	
				result.add(p);
			}
		}
		
		return result;
	}
	

	public static ArrayList<Promo> getIfExistsNewPromos(JSONArray promos) {
		ArrayList<Promo> result = new ArrayList<Promo>();

		for (JSONObject jTmp : (List<JSONObject>) (List) promos) {
			String inAppId = (String) jTmp.get("inAppId");
			// Novelty is judged by inAppId rather than promoIdentifier, so a promo whose id is new
			// but whose inAppId is already stored is not returned.
			if (!AppSettings.dbManager.existsRow("promos",
					"inAppId", inAppId)) {
				Promo p = new Promo();
				p.promoIdentifier = (Integer) jTmp.get("promoIdentifier");
				p.promoVersion = (Integer) jTmp.get("promoVersion");
				p.inAppId = (String) jTmp.get("inAppId");

				JSONArray packs = (JSONArray) jTmp.get("packs");
				p.packs = new ArrayList<String>();
				for (Object pack : packs)
					p.packs.add((String) pack);

				result.add(p);
			}
		}

		return result;
	}

	public static ArrayList<Pack> getIfExistsNewPacks(JSONArray packs) {
		ArrayList<Pack> result = new ArrayList<Pack>();

		for (JSONObject jTmp : (List<JSONObject>) (List) packs) {
			String inAppId = (String) jTmp.get("inAppId");
			// Looks up the packs table by inAppId; only packs whose inAppId has no row are built
			// and returned, with their samples.
			if (!AppSettings.dbManager.existsRow("packs",
					"inAppId", inAppId)) {
				Pack p = new Pack();

				p.packTitle = (String) jTmp.get("packTitle");
				p.packIdentifier = (Integer) jTmp.get("packIdentifier");
				p.packVersion = (Integer) jTmp.get("packVersion");
				p.packOrder = (Integer) jTmp.get("packOrder");
				p.inAppId = (String) jTmp.get("inAppId");
				p.defaultPromo = (String) jTmp.get("defaultPromo");

				p.packSamples = new ArrayList<Sample>();

				JSONArray samples = (JSONArray) jTmp.get("packSamples");
				for (JSONObject s : (List<JSONObject>) (List) samples) {

					Sample s1 = new Sample();
					s1.samplePack = p.packIdentifier;
					s1.sampleIdentifier = (Integer) s.get("sampleIdentifier");
					s1.sampleFromBundle = (Integer) s.get("sampleFromBundle");
					s1.sampleTitle = (String) s.get("sampleTitle");
					s1.sampleVariations = (Integer) s.get("sampleVariations");
					s1.sampleIsFree = (Integer) s.get("sampleIsFree");
					s1.sampleOrder = (Integer) s.get("sampleOrder");

					p.packSamples.add(s1);
				}

				result.add(p);
			}
		}

		return result;
	}


	public static String readRawTextFile(Context context, int resId) {
		InputStream inputStream = context.getResources().openRawResource(resId);
		// InputStreamReader without a charset decodes with the platform default charset.
		InputStreamReader inputreader = new InputStreamReader(inputStream);
		BufferedReader buffreader = new BufferedReader(inputreader);
		StringBuilder text = new StringBuilder();

		String line;
		try {
			while ((line = buffreader.readLine()) != null) {
				// readLine strips line terminators, so each line gets '\n' back; the result always
				// ends in '\n' when the resource has any line, and is "" when it is empty.
				text.append(line);
				text.append('\n');
			}
		} catch (IOException e) {
			// A read failure returns null rather than partial text, so callers must check for
			// null; the finally block still closes the reader.
			return null;
		} finally {
			try {
				buffreader.close();
			} catch (IOException e) {
			}
		}
		return text.toString();
	}
}
