/*
 * Robolectric tests of the piece database. Each handler works on the table of one level, and the
 * tests cover adding, updating, reading, counting and clearing rows. Two tests write a version-1
 * database file by hand before the level screen opens the app's database, then check that the
 * existing rows survive the upgrade and that the new group column sits before can_move.
 */
package com.dalrelio.puzzledinosaur.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalrelio.puzzledinosaur.MainActivity;
import com.dalrelio.puzzledinosaur.PuzzlePiece;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PuzzlePieceDBHandlerTest {

    /** The level screen makes the tables and sets the level count, as the app does first. */
    private static MainActivity startLevelScreen() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void eachLevelKeepsItsOwnPiecesThroughAddUpdateReadCountAndClear() {
        MainActivity main = startLevelScreen();
        PuzzlePieceDBHandler one = new PuzzlePieceDBHandler(main, 1);
        PuzzlePieceDBHandler two = new PuzzlePieceDBHandler(main, 2);
        PuzzlePiece piece = new PuzzlePiece(main, 0, 1, 60, 50, 10, 20, 30, 40, 0);
        one.addPuzzlePiece(piece);
        // Adding the same object twice makes two rows in level 1, with keys 1 and 2, and leaves
        // level 2's table untouched.
        one.addPuzzlePiece(piece);
        two.addPuzzlePiece(piece);
        assertEquals(2, one.getPuzzlePiecesCount());
        assertEquals(1, two.getPuzzlePiecesCount());

        piece.setKeyId(2);
        piece.setLastLeftMargin(99);
        piece.setGroupId(3);
        piece.setCanMove(false);
        // The update matches rows by keyId and returns how many rows changed: 1 for key 2 and 0
        // for the absent key 7.
        assertEquals(1, one.updatePuzzlePiece(piece));
        PuzzlePiece read = one.getPuzzlePiece(2);
        assertFalse(read.isCanMove());
        assertEquals(99, read.getLastLeftMargin());
        assertEquals(40, read.getLastTopMargin());
        assertEquals(3, read.getGroupId());
        assertEquals(10, read.getxCoord());
        List<PuzzlePiece> all = one.getAllPuzzlePieces();
        // Rows come back in key order, so only the second, updated row is locked.
        assertTrue(all.get(0).isCanMove());
        assertFalse(all.get(1).isCanMove());
        assertEquals(1, one.getPuzzlePiecesCantMove());
        piece.setKeyId(7);
        assertEquals(0, one.updatePuzzlePiece(piece));

        // Clearing removes the rows but keeps the table, and level 2 keeps its piece.
        one.clearTable();
        assertFalse(one.isTableNotEmpty());
        assertTrue(one.isTableExist());
        assertTrue(two.isTableNotEmpty());
    }

    /** Writes a version 1 database with a table for each of the levels 1..playedLevels. */
    private static SQLiteDatabase versionOne(int playedLevels) {
        Context context = RuntimeEnvironment.getApplication();
        // The file name must match the app's database, so the helper opens and upgrades this file.
        File path = context.getDatabasePath("puzzlePiecesManager");
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        // A version below the helper's own makes SQLiteOpenHelper run its upgrade when the app
        // opens the file.
        old.setVersion(1);
        for (int level = 1; level <= playedLevels; level++) {
            // The version-1 layout has nine columns and no group column.
            old.execSQL("CREATE TABLE puzzlePieces" + level + "(id INTEGER PRIMARY KEY, level INTEGER, width INTEGER,"
                    + " height INTEGER, x_coord INTEGER, y_coord INTEGER, last_left_margin INTEGER,"
                    + " last_top_margin INTEGER, can_move INTEGER)");
        }
        return old;
    }

    @Test
    public void upgradeFromVersionOneKeepsTheRowsAndPutsTheGroupBeforeCanMove() {
        SQLiteDatabase old = versionOne(6);
        // Values follow column order, so last margins are 30 and 40 and can_move is 0.
        old.execSQL("INSERT INTO puzzlePieces2 VALUES (1, 2, 60, 50, 10, 20, 30, 40, 0)");
        old.close();

        MainActivity main = startLevelScreen();
        PuzzlePieceDBHandler db = new PuzzlePieceDBHandler(main, 2);
        PuzzlePiece piece = db.getAllPuzzlePieces().get(0);
        assertEquals(30, piece.getLastLeftMargin());
        assertEquals(40, piece.getLastTopMargin());
        assertEquals(0, piece.getGroupId());
        assertFalse(piece.isCanMove());
        try (Cursor cursor = db.getReadableDatabase().rawQuery("SELECT * FROM puzzlePieces2", null)) {
            String[] columns = cursor.getColumnNames();
            // After the upgrade group_num is column 8 and can_move is column 9, meaning the group
            // column was inserted before can_move, not appended.
            assertArrayEquals(new String[]{"group_num", "can_move"}, new String[]{columns[8], columns[9]});
        }
    }

    @Test
    public void upgradeFromVersionOneSkipsTheLevelsNeverPlayed() {
        // Only tables 1 and 2 exist, so the upgrade must cope with levels that have no table;
        // table 2 then stores and returns a group id.
        versionOne(2).close();
        MainActivity main = startLevelScreen();
        PuzzlePieceDBHandler db = new PuzzlePieceDBHandler(main, 2);
        db.addPuzzlePiece(new PuzzlePiece(main, 0, 2, 60, 50, 10, 20, 30, 40, 5));
        assertEquals(5, db.getAllPuzzlePieces().get(0).getGroupId());
    }
}
