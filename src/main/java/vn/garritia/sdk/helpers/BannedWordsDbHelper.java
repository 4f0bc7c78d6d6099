/*
 * Keeps a SQLite table of banned words, one unique row per word, and fills it from a UTF-16 text
 * asset holding one word per line. Two loaders exist: bulkInsertFromAsset lowercases each word and
 * commits the whole file in one transaction, while bulkInsertFromAssetBatch keeps case and commits
 * every 1000 lines through insertBatchToDB. Both use INSERT OR IGNORE, so repeated words and words
 * already stored are skipped.
 */
package vn.garritia.sdk.helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class BannedWordsDbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "banned.db";
    /**
     * With version 1 and an empty onUpgrade, raising the version would leave the existing table as
     * it is.
     */
    private static final int DB_VERSION = 1;
    private final String TAG = "VIHUB";

    private final Context context;

    public BannedWordsDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // UNIQUE on word is what lets INSERT OR IGNORE drop duplicates instead of failing.
        db.execSQL(
            "CREATE TABLE banned_words (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "word TEXT UNIQUE NOT NULL" +
                ");"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    public void bulkInsertFromAsset(String assetFileName) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        // Java's UTF-16 decoder reads a byte-order mark if present and otherwise assumes
        // big-endian.
        try (
            BufferedReader reader = new BufferedReader(
                new InputStreamReader(
                    context.getAssets().open(assetFileName),
                    StandardCharsets.UTF_16
                )
            )
        ) {
            String line;

            SQLiteStatement insert = db.compileStatement(
                "INSERT OR IGNORE INTO banned_words (word) VALUES (?);"
            );

            while ((line = reader.readLine()) != null) {
                // Trimmed and lowercased, so Foo and foo map to the same row; a blank line stores
                // one empty word.
                insert.bindString(1, line.trim().toLowerCase());
                insert.executeInsert();
            }
            insert.close();

            // Any exception skips this, so endTransaction rolls back every line inserted from this
            // file.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.i(TAG, "BannedWordsDbHelper ERROR::" + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    public void bulkInsertFromAssetBatch(String assetName) {
        SQLiteDatabase db = this.getWritableDatabase();
        List<String> batch = new ArrayList<>();

        try (
            BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.getAssets().open(assetName), StandardCharsets.UTF_16)
            )
        ) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Only trimmed, not lowercased, unlike bulkInsertFromAsset.
                batch.add(line.trim());

                // Each 1000 lines commit separately: a 2500-line file gives batches of 1000, 1000
                // and 500, and a failure in the third keeps the first two.
                if (batch.size() == 1000) {
                    insertBatchToDB(db, batch);
                    batch.clear();
                }
            }

            if (!batch.isEmpty()) {
                insertBatchToDB(db, batch);
            }
        } catch (Exception e) {
            Log.i(TAG, "BannedWordsDbHelper ERROR::" + e.getMessage());
        }
    }

    private void insertBatchToDB(SQLiteDatabase db, List<String> batch) {
        SQLiteStatement stmt = db.compileStatement(
            "INSERT OR IGNORE INTO banned_words (word) VALUES (?)"
        );

        db.beginTransaction();
        try {
            for (String word : batch) {
                // One transaction per batch, which endTransaction rolls back if any insert throws.
                stmt.clearBindings();
                stmt.bindString(1, word);
                stmt.executeInsert();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            stmt.close();
        }
    }
}
