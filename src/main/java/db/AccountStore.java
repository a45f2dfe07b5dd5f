/*
 * Saved logins live in table account of accounts.db, with name as primary key. Reads come back in
 * rowid order and writes replace by name, so the list order follows each name's most recent save.
 */
package db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import model.SavedAccount;

/**
 * The login screen's saved accounts in a small SQLite table, one row per name, oldest first.
 */
public class AccountStore extends SQLiteOpenHelper {

	public AccountStore(Context context) {
		super(context, "accounts.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The database file and table are created on first use, through the first
		// getReadableDatabase or getWritableDatabase call.
		db.execSQL("CREATE TABLE account (name TEXT PRIMARY KEY, password TEXT, type TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public List<SavedAccount> getAccounts() {
		List<SavedAccount> accounts = new ArrayList<SavedAccount>();
		// INSERT OR REPLACE deletes the old row and inserts a new one with a new rowid, so a
		// re-saved name moves to the end of this list.
		Cursor cursor = getReadableDatabase().rawQuery("SELECT name, password, type FROM account ORDER BY rowid", null);
		while (cursor.moveToNext()) {
			SavedAccount account = new SavedAccount();
			account.name = cursor.getString(0);
			account.password = cursor.getString(1);
			account.type = cursor.getString(2);
			accounts.add(account);
		}
		cursor.close();
		return accounts;
	}

	/** Stores the account as the newest; a name stored before is replaced. */
	public void addAccount(SavedAccount account) {
		getWritableDatabase().execSQL("INSERT OR REPLACE INTO account (name, password, type) VALUES (?, ?, ?)",
				new Object[] { account.name, account.password, account.type });
	}

	public void deleteAccount(String name) {
		getWritableDatabase().execSQL("DELETE FROM account WHERE name = ?", new Object[] { name });
	}
}
