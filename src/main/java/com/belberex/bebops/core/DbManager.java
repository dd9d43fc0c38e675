/*
 * Keeps the catalogue in a SQLite database named bebops.db: promos, promo-to-pack links by
 * inAppId, packs, their samples, and bought pack ids. The constructor opens one writable
 * connection that every method shares. The add methods insert a parent row and then its child
 * rows, and the get methods rebuild objects by column position, so the getters depend on the
 * column order in onCreate. Version getters return -1 when no row exists, and ConfigUtils relies
 * on that value to tell stored entries from unknown ones.
 */
package com.belberex.bebops.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.belberex.bebops.model.Pack;
import com.belberex.bebops.model.Promo;
import com.belberex.bebops.model.Sample;
import com.zenrodor.MyLog;

import java.util.ArrayList;

public class DbManager extends SQLiteOpenHelper implements BaseColumns {
	public static final String DATABASE_NAME = "bebops.db";
	public static final int DATABASE_VERSION = 1;

	public static final String TABLE_PACKS_BUY = "packs_buy";

	private SQLiteDatabase database;

	public DbManager(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);

		// Opening the writable database here runs onCreate on first use, so the tables exist
		// before any other method is called.
		this.database = super.getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// promoIdentifier is the primary key, so inserting a promo whose id is already stored
		// makes insert return -1 and addPromo return false.
		db.execSQL("CREATE TABLE promos ("
				+ "promoIdentifier INTEGER PRIMARY KEY, "
				+ "promoVersion INTEGER, " + "inAppId TEXT); ");

		// The column order id, idPromo, inAppId is relied on by getPromoByInApp, which reads the
		// pack inAppId at index 2.
		db.execSQL("CREATE TABLE promos_packs (id INTEGER PRIMARY KEY, "
				+ "idPromo INTEGER, " + "inAppId TEXT); ");

		// getPack reads packVersion through defaultPromo at indexes 1 to 5, so reordering these
		// columns breaks it.
		db.execSQL("CREATE TABLE packs (" + "packIdentifier INTEGER PRIMARY KEY, "
				+ "packVersion INTEGER, " + "packTitle TEXT, "
				+ "packOrder INTEGER, " + "inAppId TEXT, "
				+ "defaultPromo TEXT); ");

		// Samples get their own row id; a sample is found by the pair samplePack and
		// sampleIdentifier, so the same sampleIdentifier may appear under several packs.
		db.execSQL("CREATE TABLE samples (" + "id INTEGER PRIMARY KEY, "
				+ "samplePack INTEGER, " + "sampleIdentifier INTEGER, "
				+ "sampleFromBundle INTEGER, " + "sampleTitle TEXT, "
				+ "sampleVariations INTEGER, " + "sampleIsFree INTEGER, "
				+ "sampleOrder INTEGER); ");

		// One row per recorded purchase; getBuy only checks that at least one row exists for a
		// pack.
		db.execSQL("CREATE TABLE packs_buy (" + "id INTEGER PRIMARY KEY, "
				+ "idPack INTEGER); ");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public boolean addSample(Sample s) {
		ContentValues valores = new ContentValues();
		valores.put("samplePack", s.samplePack);
		valores.put("sampleIdentifier", s.sampleIdentifier);
		valores.put("sampleFromBundle", s.sampleFromBundle);
		valores.put("sampleTitle", s.sampleTitle);
		valores.put("sampleVariations", s.sampleVariations);
		valores.put("sampleIsFree", s.sampleIsFree);
		valores.put("sampleOrder", s.sampleOrder);

		long id = this.database.insert("samples", "id", valores);

		MyLog.d("Insert samples , Result:" + id);

		return id != -1;
	}

	public boolean addPack(Pack pack) {
		ContentValues valores = new ContentValues();
		valores.put("packIdentifier", pack.packIdentifier);
		valores.put("packVersion", pack.packVersion);
		valores.put("packTitle", pack.packTitle);
		valores.put("packOrder", pack.packOrder);
		valores.put("inAppId", pack.inAppId);
		valores.put("defaultPromo", pack.defaultPromo);

		long id = this.database.insert("packs",
				"packIdentifier", valores);

		// Samples are inserted whether or not the pack row succeeded, and their results are not
		// combined, so the return value reflects only the pack row.
		for (Sample s : pack.packSamples)
			addSample(s);

		MyLog.d("Insert packs id " + pack.packIdentifier + ", Result:" + id);

		return id != -1;
	}

	public boolean addPromoPack(int promoId, String module) {
		ContentValues valores = new ContentValues();
		valores.put("idPromo", promoId);
		valores.put("inAppId", module);
		
		long id = this.database.insert("promos_packs", "id", valores);
		MyLog.d("Insert promos_packs Result:" + id);

		return id != -1;
	}
	
	public boolean addPromo(Promo promo) {

		ContentValues valores = new ContentValues();
		valores.put("promoIdentifier", promo.promoIdentifier);
		valores.put("promoVersion", promo.promoVersion);
		valores.put("inAppId", promo.inAppId);

		long id = this.database.insert("promos",
				"promoIdentifier", valores);

		// Each pack inAppId becomes one promos_packs row tied to promoIdentifier; as in addPack,
		// only the promo row decides the return value.
		for (String s : promo.packs) {
			addPromoPack(promo.promoIdentifier, s);
		}

		MyLog.d("Insert promo id " + promo.promoIdentifier + ", Result:" + id);

		return id != -1;
	}

	public ArrayList<Pack> getOrdedPacks() {
		ArrayList<Pack> result = new ArrayList<Pack>();

		StringBuilder query = new StringBuilder();
		query.append("SELECT packIdentifier FROM packs ");
		query.append("ORDER BY packOrder ASC");

		// Only ids are selected; each pack is then loaded by getPack, costing one query per pack
		// plus one per sample.
		Cursor c = this.database.rawQuery(query.toString(), null);
		while (c.moveToNext()) {
			result.add(getPack(c.getInt(0)));
		}
		c.close();

		return result;
	}

	public boolean setBuy(int idPack) {
		ContentValues valores = new ContentValues();
		valores.put("idPack", idPack);

		long id = this.database.insert(DbManager.TABLE_PACKS_BUY, "id", valores);
		MyLog.d("Insert packs_buy Result:" + id);

		return id != -1;
	}

	public boolean getBuy(int idPack) {
		String query = "SELECT * FROM " + DbManager.TABLE_PACKS_BUY
				+ " WHERE idPack=" + idPack;

		Cursor c = this.database.rawQuery(query, null);

		boolean result = c.getCount() > 0;
		c.close();

		return result;
	}

	/**
	 * Returns null when no pack has this id; otherwise the row is read by position, and samples
	 * are loaded in sampleOrder through getSample.
	 */
	public Pack getPack(int id) {
		Pack p = new Pack();

		StringBuilder query = new StringBuilder(100);
		query.append("SELECT * FROM packs");
		query.append(" WHERE packIdentifier=" + id);

		Cursor c = this.database.rawQuery(query.toString(), null);

		if (c.getCount() > 0) {
			c.moveToFirst();

			p.packIdentifier = id;
			p.packVersion = c.getInt(1);
			p.packTitle = c.getString(2);
			p.packOrder = c.getInt(3);
			p.inAppId = c.getString(4);
			p.defaultPromo = c.getString(5);
			
			p.packSamples = new ArrayList<Sample>();
			StringBuilder query1 = new StringBuilder(100);
			query1.append("SELECT sampleIdentifier FROM samples");
			query1.append(" WHERE samplePack=" + id
					+ " ");
			query1.append("ORDER BY sampleOrder ASC");

			Cursor c1 = this.database.rawQuery(query1.toString(), null);
			while (c1.moveToNext()) {
				// The identifier comes from a samples row with samplePack equal to id, so
				// getSample with the same pair finds that row.
				p.packSamples.add(getSample(id, c1.getInt(0)));
			}
			c1.close();
		} else {
			p = null;
		}

		c.close();

		return p;
	}

	public Promo getPromoByInApp(String inApp) {
		Promo promo = new Promo();

		StringBuilder query = new StringBuilder(100);
		query.append("SELECT * FROM promos");
		query.append(" WHERE inAppId=?");

		// The inAppId is bound as a parameter; if several promos share it, only the first row
		// returned is used.
		Cursor c = this.database.rawQuery(query.toString(),
				new String[] { String.valueOf(inApp) });

		if (c.getCount() > 0) {
			c.moveToFirst();
			promo.promoIdentifier = c.getInt(0);
			promo.promoVersion = c.getInt(1);
			promo.inAppId = inApp;

			promo.packs = new ArrayList<String>();
			StringBuilder query1 = new StringBuilder(100);
			query1.append("SELECT * FROM promos_packs");
			query1.append(" WHERE idPromo=" + promo.promoIdentifier);

			Cursor c1 = this.database.rawQuery(query1.toString(), null);
			while (c1.moveToNext()) {
				promo.packs.add(c1.getString(2));
			}
			c1.close();
		} else {
			promo = null;
		}

		c.close();

		return promo;
	}

	public Sample getSample(int packid, int id) {
		Sample sample = new Sample();

		StringBuilder query = new StringBuilder(100);
		// Indexes in the read below follow this select list, not the table, so sampleFromBundle is
		// index 1 here.
		query.append("SELECT samplePack,"
				+ "sampleFromBundle,"
				+ "sampleTitle,"
				+ "sampleVariations,"
				+ "sampleIsFree,"
				+ "sampleOrder FROM samples");
		query.append(" WHERE sampleIdentifier=" + id);
		query.append(" AND samplePack=" + packid);

		Cursor c = this.database.rawQuery(query.toString(), null);

		if (c.getCount() > 0) {
			c.moveToFirst();

			sample.sampleIdentifier = id;
			sample.samplePack = c.getInt(0);
			sample.sampleFromBundle = c.getInt(1);
			sample.sampleTitle = c.getString(2);
			sample.sampleVariations = c.getInt(3);
			sample.sampleIsFree = c.getInt(4);
			sample.sampleOrder = c.getInt(5);
		} else {
			sample = null;
		}

		c.close();

		return sample;
	}

	public boolean setPromoVersion(int id, int version) {
		ContentValues valores = new ContentValues();
		valores.put("promoVersion", version);

		// update reports the number of rows it changed, so this is false when no promo has this
		// id.
		long result = this.database.update("promos", valores, " "
				+ "promoIdentifier=" + id, null);
		return result > 0;
	}

	public int getPromoVersion(int id) {
		// -1 means no promo with this id; a promo stored with version -1 cannot be told apart from
		// a missing one.
		int result = -1;
		String query = "SELECT promoVersion FROM promos WHERE promoIdentifier=" + id;

		Cursor c = this.database.rawQuery(query, null);

		if (c.getCount() > 0) {
			c.moveToFirst();
			result = c.getInt(0);
		}

		c.close();

		return result;
	}

	public boolean setPackVersion(int id, int version) {
		ContentValues valores = new ContentValues();
		valores.put("packVersion", version);

		// As in setPromoVersion, update returns the changed-row count, so an unknown pack id gives
		// false.
		long result = this.database.update("packs", valores, " "
				+ "packIdentifier=" + id, null);
		return result > 0;
	}

	/**
	 * getUpdatePacks treats the -1 result as a pack that is not stored.
	 */
	public int getPackVersion(int id) {
		int result = -1;
		String query = "SELECT packVersion FROM packs WHERE packIdentifier=" + id;

		Cursor c = this.database.rawQuery(query, null);

		if (c.getCount() > 0) {
			c.moveToFirst();
			result = c.getInt(0);
		}

		c.close();

		return result;
	}

	/**
	 * Table and column names are joined into the SQL text, while the value is bound as a
	 * parameter; any matching row makes the result true.
	 */
	public boolean existsRow(String table, String id, String value) {
		String query = "SELECT * FROM " + table + " WHERE " + id + "=?";

		Cursor c = this.database.rawQuery(query,
				new String[] { String.valueOf(value) });

		boolean result = c.getCount() > 0;
		c.close();

		return result;
	}

	/**
	 * Unlike the String overload, the value is written into the SQL text and only the named column
	 * is selected.
	 */
	public boolean existsRow(String table, String id, int value) {
		String query = "SELECT " + id + " FROM " + table + " WHERE " + id + "="
				+ value;

		Cursor c = this.database.rawQuery(query, null);

		boolean result = c.getCount() > 0;
		c.close();

		return result;
	}
}
