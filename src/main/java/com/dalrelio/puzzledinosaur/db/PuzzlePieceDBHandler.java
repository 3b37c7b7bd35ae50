/*
 * SQLite storage for puzzle pieces, with one table per level named "puzzlePieces" followed by the
 * level number. Every method builds that table name from the level field when it is called, so the
 * level has to be chosen, through setLevel or the two-argument constructor, before the call. A new
 * level's table must be made with createTable, and isTableExist checks for it. The read methods
 * take columns by position, so they depend on the column order that createTable and onUpgrade set
 * up.
 */
package com.dalrelio.puzzledinosaur.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalrelio.puzzledinosaur.MainActivity;
import com.dalrelio.puzzledinosaur.PuzzlePiece;

import java.util.ArrayList;
import java.util.List;

public class PuzzlePieceDBHandler extends SQLiteOpenHelper implements IPuzzlePieceDBHandler {


    /**
     * onUpgrade handles only the step from 1 to 2.
     */
    private static final int DATABASE_VERSION = 2;
    /**
     * Upper bound of the level loop in onUpgrade.
     */
    private static final int LEVELS_COUNT = MainActivity.LEVELS_COUNT;

    private static final String DATABASE_NAME = "puzzlePiecesManager";

    private static final String TABLE_PUZZLE_PIECES = "puzzlePieces";
    private static final String KEY_ID = "id";
    private static final String KEY_LEVEL = "level";
    private static final String KEY_WIDTH = "width";
    private static final String KEY_HEIGHT = "height";
    private static final String KEY_X_COORD = "x_coord";
    private static final String KEY_Y_COORD = "y_coord";
    private static final String KEY_LAST_LEFT_MARGIN = "last_left_margin";
    private static final String KEY_LAST_TOP_MARGIN = "last_top_margin";
    private static final String CAN_MOVE = "can_move";
    /**
     * The column is named "group_num", not after the constant.
     */
    private static final String KEY_GROUP_ID = "group_num";

    private Context context;
    /**
     * Suffix of the table name; it stays 0 unless a constructor or setLevel sets it, which selects
     * "puzzlePieces0".
     */
    private int level;

    /**
     * Opening the database here runs any pending onUpgrade at construction instead of at the first
     * query; the level stays 0.
     */
    public PuzzlePieceDBHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        this.getReadableDatabase();
    }

    /**
     * Does not open the database; the first getReadableDatabase or getWritableDatabase call does
     * that.
     */
    public PuzzlePieceDBHandler(Context context, int level) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        this.level = level;
    }

    public PuzzlePieceDBHandler(Context context, String name,
                                SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.context = context;
    }

    public void setLevel(int level){
        this.level = level;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Tables are created per level on demand in createTable()
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any other pair of versions leaves the tables unchanged.
        if (oldVersion == 1 && newVersion == 2) {
            // Each level from 1 to LEVELS_COUNT is rebuilt in its own transaction. A level never
            // played has no table yet and is skipped; createTable makes it in the new order.
            for (int j = 1; j <= LEVELS_COUNT; j++) {
                String currTable = TABLE_PUZZLE_PIECES + j;
                // Looks up the name in sqlite_master with a bound argument.
                Cursor tables = db.rawQuery("select tbl_name from sqlite_master where tbl_name = ?", new String[]{currTable});
                boolean exists = tables.getCount() > 0;
                tables.close();
                if (!exists) continue;
                // If any statement throws, endTransaction is reached without
                // setTransactionSuccessful, so this level's changes roll back.
                db.beginTransaction();
                try {
                    // The temporary table defines the target order, with the group column placed
                    // before can_move.
                    String alterTempTable = "CREATE TEMPORARY TABLE " + currTable + "_tmp (" + KEY_ID + " INTEGER PRIMARY KEY,"
                            + KEY_LEVEL + " INTEGER,"
                            + KEY_WIDTH + " INTEGER," + KEY_HEIGHT + " INTEGER,"
                            + KEY_X_COORD + " INTEGER," + KEY_Y_COORD + " INTEGER,"
                            + KEY_LAST_LEFT_MARGIN + " INTEGER," + KEY_LAST_TOP_MARGIN + " INTEGER," + KEY_GROUP_ID + " INTEGER," + CAN_MOVE + " INTEGER)";

                    // ALTER TABLE appends the new column after can_move, which would put group at
                    // position 9 and can_move at 10; the rebuild below swaps them.
                    db.execSQL("alter table " + currTable + " add column " + KEY_GROUP_ID + " INTEGER;");

                    final ContentValues values = new ContentValues();
                    values.put(KEY_GROUP_ID, "");
                    db.update(currTable, values, KEY_GROUP_ID + "=?", new String[]{"0"});

                    db.execSQL(alterTempTable);

                    // The select list names each column, so rows are copied into the temporary
                    // table in the new order and not by their old positions.
                    db.execSQL("insert into " + currTable + "_tmp select " + KEY_ID + ", "
                            + KEY_LEVEL + ", "
                            + KEY_WIDTH + ", " + KEY_HEIGHT + ", "
                            + KEY_X_COORD + ", " + KEY_Y_COORD + ", "
                            + KEY_LAST_LEFT_MARGIN + ", " + KEY_LAST_TOP_MARGIN + ", " + KEY_GROUP_ID + ", " + CAN_MOVE + " from " + currTable + ";");

                    // SQLite cannot reorder columns in place, so the table is dropped and made
                    // again.
                    db.execSQL("drop table " + currTable + ";");

                    // Same definition as createTable, so upgraded and new tables read alike.
                    db.execSQL("create table " + currTable + " (" + KEY_ID + " INTEGER PRIMARY KEY,"
                            + KEY_LEVEL + " INTEGER,"
                            + KEY_WIDTH + " INTEGER," + KEY_HEIGHT + " INTEGER,"
                            + KEY_X_COORD + " INTEGER," + KEY_Y_COORD + " INTEGER,"
                            + KEY_LAST_LEFT_MARGIN + " INTEGER," + KEY_LAST_TOP_MARGIN + " INTEGER," + KEY_GROUP_ID + " INTEGER," + CAN_MOVE + " INTEGER)");

                    db.execSQL("insert into " + currTable + " select " + KEY_ID + ", "
                            + KEY_LEVEL + ", "
                            + KEY_WIDTH + ", " + KEY_HEIGHT + ", "
                            + KEY_X_COORD + ", " + KEY_Y_COORD + ", "
                            + KEY_LAST_LEFT_MARGIN + ", " + KEY_LAST_TOP_MARGIN + ", " + KEY_GROUP_ID + ", " + CAN_MOVE + " from " + currTable + "_tmp;");

                    db.execSQL("drop table " + currTable + "_tmp;");

                    // Without this mark, endTransaction would roll back the whole rebuild.
                    db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                }
            }






    }

    @Override
    public void createTable() {
         SQLiteDatabase db = this.getWritableDatabase();
            String table = TABLE_PUZZLE_PIECES + level;
        // The statement has no IF NOT EXISTS, so running it for a level whose table already exists
        // throws; id is an INTEGER PRIMARY KEY, so SQLite assigns it on insert.
        String CREATE_TABLE = "CREATE TABLE " + table +
                "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_LEVEL + " INTEGER,"
                    + KEY_WIDTH + " INTEGER," + KEY_HEIGHT + " INTEGER,"
                    + KEY_X_COORD + " INTEGER," + KEY_Y_COORD + " INTEGER,"
                    + KEY_LAST_LEFT_MARGIN + " INTEGER," + KEY_LAST_TOP_MARGIN + " INTEGER," + KEY_GROUP_ID + " INTEGER," + CAN_MOVE + " INTEGER)";
            db.execSQL(CREATE_TABLE);
    }



    /**
     * The id is not put into the values, so SQLite picks a new one; the insert's return value is
     * dropped, and the piece's keyId is unchanged.
     */
    @Override
    public void addPuzzlePiece(PuzzlePiece mPiece) {
        String table = TABLE_PUZZLE_PIECES + level;
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_LEVEL, mPiece.getPieceLevel());
        values.put(KEY_WIDTH, mPiece.getPieceWidth());
        values.put(KEY_HEIGHT, mPiece.getPieceHeight());
        values.put(KEY_X_COORD, mPiece.getxCoord());
        values.put(KEY_Y_COORD, mPiece.getyCoord());
        values.put(KEY_LAST_LEFT_MARGIN, mPiece.getLastLeftMargin());
        values.put(KEY_LAST_TOP_MARGIN, mPiece.getLastTopMargin());
        values.put(KEY_GROUP_ID, mPiece.getGroupId());
        values.put(CAN_MOVE, mPiece.isCanMove() ? 1 : 0);
        db.insert(table, null, values);
        // After close, the next getWritableDatabase or getReadableDatabase call opens the database
        // again.
        db.close();

    }
    /**
     * Writes every stored field over the row whose id is the piece's keyId and returns the rows
     * changed: 1 on a match, 0 when no row has that id.
     */
    @Override
    public int updatePuzzlePiece(PuzzlePiece mPiece) {
        String table = TABLE_PUZZLE_PIECES + level;
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_LEVEL, mPiece.getPieceLevel());
        values.put(KEY_WIDTH, mPiece.getPieceWidth());
        values.put(KEY_HEIGHT, mPiece.getPieceHeight());
        values.put(KEY_X_COORD, mPiece.getxCoord());
        values.put(KEY_Y_COORD, mPiece.getyCoord());
        values.put(KEY_LAST_LEFT_MARGIN, mPiece.getLastLeftMargin());
        values.put(KEY_LAST_TOP_MARGIN, mPiece.getLastTopMargin());
        values.put(KEY_GROUP_ID, mPiece.getGroupId());
        values.put(CAN_MOVE, mPiece.isCanMove() ? 1 : 0);

        return db.update(table, values, KEY_ID + "=?", new String[]{String.valueOf(mPiece.getKeyId())});
    }

    /**
     * The query names its columns, so the indexes below follow that list and not the table order.
     */
    @Override
    public PuzzlePiece getPuzzlePiece(int keyId) {
        String table = TABLE_PUZZLE_PIECES + level;
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(table, new String[]{KEY_ID, KEY_LEVEL, KEY_WIDTH, KEY_HEIGHT, KEY_X_COORD, KEY_Y_COORD, KEY_LAST_LEFT_MARGIN, KEY_LAST_TOP_MARGIN, KEY_GROUP_ID, CAN_MOVE}, KEY_ID + "=?",
        new String[]{String.valueOf(keyId)}, null, null, null, null);

        // keyId must name an existing row; with no match moveToFirst finds nothing and the getInt
        // calls throw.
        if(cursor!=null){
            cursor.moveToFirst();
        }
        PuzzlePiece puzzlePiece = new PuzzlePiece(context, cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4), cursor.getInt(5), cursor.getInt(6), cursor.getInt(7), cursor.getInt(8));
        puzzlePiece.setCanMove(cursor.getInt(9) == 1);
        cursor.close();
        return puzzlePiece;
    }

    /**
     * Reads by position after SELECT *, so group must sit at 8 and can_move at 9, as createTable
     * and onUpgrade arrange; an empty table gives an empty list.
     */
    @Override
    public List<PuzzlePiece> getAllPuzzlePieces() {
        String table = TABLE_PUZZLE_PIECES + level;
        List<PuzzlePiece> puzzlePieceList = new ArrayList<PuzzlePiece>();
        String selectQuery = "SELECT  * FROM " + table;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if(cursor.moveToFirst()){
            do{
                // Context-only constructor followed by setters, which gives the same state as the
                // full constructor used in getPuzzlePiece.
                PuzzlePiece puzzle = new PuzzlePiece(context);
                puzzle.setKeyId(cursor.getInt(0));
                puzzle.setPieceLevel(cursor.getInt(1));
                puzzle.setPieceWidth(cursor.getInt(2));
                puzzle.setPieceHeight(cursor.getInt(3));
                puzzle.setxCoord(cursor.getInt(4));
                puzzle.setyCoord(cursor.getInt(5));
                puzzle.setLastLeftMargin(cursor.getInt(6));
                puzzle.setLastTopMargin(cursor.getInt(7));
                puzzle.setGroupId(cursor.getInt(8));
                puzzle.setCanMove(cursor.getInt(9) == 1);
                puzzlePieceList.add(puzzle);
            }while (cursor.moveToNext());
        }
        cursor.close();
        return puzzlePieceList;
    }

    /**
     * Fetches every row and checks the count; querying a level with no table throws, so
     * isTableExist comes first.
     */
    @Override
    public boolean isTableNotEmpty(){
        boolean result = false;
        SQLiteDatabase db = this.getWritableDatabase();
        String table = TABLE_PUZZLE_PIECES + level;
        Cursor cursor = db.query(table, null, null, null, null, null, null);
        if(cursor.getCount()>0) result = true;
        cursor.close();
        return result;
    }

    /**
     * True once sqlite_master lists the current level's table, whether or not it has rows.
     */
    @Override
    public boolean isTableExist(){
        boolean result = false;
        SQLiteDatabase db = this.getWritableDatabase();
        String table = TABLE_PUZZLE_PIECES + level;
        Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = \'" + table + "\'",null);
        if(cursor.getCount()>0) result = true;
        cursor.close();
        return result;
    }

    /**
     * Deletes by keyId; if no row has that id, nothing is removed.
     */
    @Override
    public void deletePuzzlePiece(PuzzlePiece mPiece) {
        String table = TABLE_PUZZLE_PIECES + level;
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(table, KEY_ID + " = ?",
                new String[]{String.valueOf(mPiece.getKeyId())});
        db.close();
    }
    /**
     * Deletes every row but keeps the table, so createTable is not needed again for this level;
     * deleteAll below does the same.
     */
    @Override
    public void clearTable(){
        String table = TABLE_PUZZLE_PIECES + level;
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(table, null, null);
        db.close();
    }
    @Override
    public void deleteAll(){
        String table = TABLE_PUZZLE_PIECES + level;
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(table, null, null);
        db.close();
    }

    /**
     * Counts by fetching every row and taking the cursor size.
     */
    @Override
    public int getPuzzlePiecesCount() {
        String table = TABLE_PUZZLE_PIECES + level;
        String countQuery = "SELECT  * FROM " + table;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Counts the rows saved with can_move 0, which are the pieces whose canMove was false; with 12
     * pieces of which 3 are fixed it returns 3.
     */
    @Override
    public int getPuzzlePiecesCantMove() {
        String table = TABLE_PUZZLE_PIECES + level;
        String selectQuery = "SELECT  * FROM " + table + " WHERE " + CAN_MOVE + "=?";
        SQLiteDatabase db = this.getReadableDatabase();
        // The bound "0" is text, but the column's INTEGER affinity turns it into a number before
        // the comparison.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{"0"});
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
}
