/*
 * Reads and writes rows of the blocks table through a SQLiteDatabase passed in by the caller;
 * nothing here opens or closes that database. Each lookup runs a query, maps matched rows to Block
 * objects through parseRow or reads the id column directly, and closes the cursor before
 * returning. A single save goes through insert. A batch save reuses one compiled statement inside
 * a transaction. Removal builds its filter with StorageOperations.createWhere and passes the ids
 * as the arguments.
 */
package coin.crypto.eon.chatClient.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import coin.crypto.eon.chatClient.objects.Block;

import java.util.ArrayList;

public class BlocksStorageOperations {

    private final SQLiteDatabase _db;

    public BlocksStorageOperations(SQLiteDatabase db){
        _db = db;
    }


    public void clear()
    {
        _db.delete(BlocksConstant.TABLE_NAME, null, null);
    }


    public Block getBlock(String id)
    {
        Cursor cur = _db.query(BlocksConstant.TABLE_NAME,
                null,
                BlocksConstant.FIELD_ID+" = ?",
                new String[]{id},
                null, null,null);

        // Returns null when no row has this id.
        Block block = cur.moveToFirst()? parseRow(cur): null;
        cur.close();

        return block;
    }


    public Block getLastBlock()
    {
        // Sorting by height descending with limit 1 picks the highest block; an empty table gives
        // null.
        Cursor cur =  _db.query(BlocksConstant.TABLE_NAME,
                null,
                null,
                null, null, null, BlocksConstant.FIELD_HEIGHT+" DESC", "1");

        Block block = cur.moveToFirst()? parseRow(cur): null;
        cur.close();

        return block;
    }


    /**
     * Collects the ids of every block at height or above. The query has no ORDER BY, so the order
     * is not defined, and no match gives an empty array.
     */
    public String[] getBlockIdsHeightFrom(long height)
    {
        Cursor cur =  _db.query(BlocksConstant.TABLE_NAME,
                new String[]{BlocksConstant.FIELD_ID},
                BlocksConstant.FIELD_HEIGHT+" >= ?",
                new String[]{String.valueOf(height)}, null, null,null);

        ArrayList<String> arr = new ArrayList<>();

        while (cur.moveToNext())
        {
            arr.add(cur.getString(0));
        }

        cur.close();
        return arr.toArray(new String[arr.size()]);
    }


    /**
     * Returns at most limit ids, highest heights first; for example, limit 3 over heights 1..10
     * gives the ids at 10, 9 and 8.
     */
    public String[] getLastBlockIds(long limit)
    {
        Cursor cur =  _db.query(BlocksConstant.TABLE_NAME,
                new String[]{BlocksConstant.FIELD_ID},
                null,
                null, null, null, BlocksConstant.FIELD_HEIGHT+" DESC", String.valueOf(limit));

        ArrayList<String> arr = new ArrayList<>();

        while (cur.moveToNext())
        {
            arr.add(cur.getString(0));
        }

        cur.close();
        return arr.toArray(new String[arr.size()]);
    }


    public void save(Block block)
    {

        ContentValues cv = new ContentValues();
        cv.put(BlocksConstant.FIELD_ID, block.id);
        cv.put(BlocksConstant.FIELD_PREVIOUSBLOCK, block.previousBlock);
        cv.put(BlocksConstant.FIELD_CUMULATIVEDIFFICULTY, block.cumulativeDifficulty);
        cv.put(BlocksConstant.FIELD_TIMESTAMP, block.timestamp);
        cv.put(BlocksConstant.FIELD_HEIGHT, block.height);

        // insert returns -1 on a constraint failure instead of throwing, and that result is not
        // checked, so saving an id that is already stored leaves the existing row unchanged.
        _db.insert(BlocksConstant.TABLE_NAME, null, cv);

    }


    public void save(Block[] blocks)
    {
        // The positional VALUES list depends on the column order in SQL_TABLE_CREATE: id,
        // timestamp, previousBlock, height, cumulativeDifficulty. The bind indexes below must
        // follow that order.
        String sql = "INSERT INTO "+BlocksConstant.TABLE_NAME+" VALUES (?,?,?,?,?);";
        SQLiteStatement stmt = _db.compileStatement(sql);

        // All rows commit together. If any execute throws, setTransactionSuccessful is skipped and
        // endTransaction rolls back the whole batch.
        _db.beginTransactionNonExclusive();
        try
        {
            for (Block block: blocks) {
                // One compiled statement is reused for every row; clearBindings drops the previous
                // row's values before the next row is bound.
                stmt.clearBindings();
                stmt.bindString(1, block.id);
                stmt.bindLong(2, block.timestamp);
                stmt.bindString(3, block.previousBlock);
                stmt.bindLong(4, block.height);
                stmt.bindString(5, block.cumulativeDifficulty);
                stmt.execute();
            }
            _db.setTransactionSuccessful();
        }
        finally
        {
            _db.endTransaction();
            stmt.close();
        }
    }



    public void removeByIds(String[] ids)
    {
        // A null or empty array returns early without touching the table.
        if(ids==null || ids.length<=0)
            return;

        // The ids array also serves as the selection arguments, so the filter from createWhere
        // needs one placeholder per id.
        String where = BlocksConstant.FIELD_ID+StorageOperations.createWhere(ids);
        _db.delete(BlocksConstant.TABLE_NAME, where, ids);
    }


    private Block parseRow(Cursor c)
    {
        Block block = new Block();

        // Columns are found by name, so parseRow works with any projection that includes all five
        // columns; getBlock and getLastBlock select them all.
        block.id = c.getString(c.getColumnIndex(BlocksConstant.FIELD_ID));
        block.timestamp = c.getInt(c.getColumnIndex(BlocksConstant.FIELD_TIMESTAMP));
        block.previousBlock = c.getString(c.getColumnIndex(BlocksConstant.FIELD_PREVIOUSBLOCK));
        block.height = c.getLong(c.getColumnIndex(BlocksConstant.FIELD_HEIGHT));
        block.cumulativeDifficulty = c.getString(c.getColumnIndex(BlocksConstant.FIELD_CUMULATIVEDIFFICULTY));

        return block;
    }

}
