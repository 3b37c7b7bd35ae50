/*
 * Robolectric tests, run with native graphics, that drive the piece-count screen and the puzzle
 * screen for level 1. Each test starts the main activity, picks the level through pickLevel,
 * clicks a piece-count button and opens the puzzle from the intent that click started. Pieces are
 * read from the puzzle area, sorted by keyId so the same index means the same piece on every open.
 * Pieces are moved only by synthetic down, move and up touch events. Results are checked through
 * layout margins, group ids, sounds and the piece table for the level, which carries the layout
 * from one open of the puzzle to the next.
 */
package com.dalrelio.puzzledinosaur;

import static com.dalrelio.puzzledinosaur.AppTestSupport.soundPlayed;
import static com.dalrelio.puzzledinosaur.AppTestSupport.startMain;
import static com.dalrelio.puzzledinosaur.LevelScreenTest.pickLevel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.dalrelio.puzzledinosaur.db.PuzzlePieceDBHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PuzzleScreensTest {
    /**
     * The level passed to pickLevel and to every PuzzlePieceDBHandler here; the piece-count screen
     * for it is expected to send the picture "1.jpg".
     */
    private static final int LEVEL = 1;
    /**
     * Pixels of rightward shift per keyId; for example, keyId 3 starts 120 px right of its place.
     */
    private static final int SPREAD = 40;
    private MainActivity main;

    @Before
    public void startLevelScreen() {
        main = startMain().get();
    }

    /** Picks the level and the piece count on the piece-count screen; returns that screen. */
    private NumberOfPuzzlesActivity choosePieceCount(int buttonId) {
        // pickLevel returns the intent that the level screen starts, and the piece-count screen is
        // built from it.
        NumberOfPuzzlesActivity count = Robolectric.buildActivity(NumberOfPuzzlesActivity.class, pickLevel(main, LEVEL))
                .setup().get();
        count.findViewById(buttonId).performClick();
        return count;
    }

    private static PuzzleActivity openPuzzle(Intent intent) {
        PuzzleActivity puzzle = Robolectric.buildActivity(PuzzleActivity.class, intent).setup().get();
        // Idling the main looper runs the work queued during setup, so the pieces exist before the
        // caller reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return puzzle;
    }

    /**
     * Opens the puzzle, then sets each piece further right of its place the higher its keyId, so
     * that no piece starts within tolerance of its place or of a neighbour, and resumes it.
     */
    private List<PuzzlePiece> openSpreadOut(int buttonId) {
        // The intent that the piece-count click started, used for both opens below.
        Intent intent = shadowOf(choosePieceCount(buttonId)).getNextStartedActivity();
        PuzzlePieceDBHandler db = new PuzzlePieceDBHandler(main, LEVEL);
        for (PuzzlePiece piece : pieces(openPuzzle(intent))) {
            piece.setLastLeftMargin(piece.getxCoord() + SPREAD * piece.getKeyId());
            // Writes the shifted margin into the piece's saved row, so the second open of the same
            // intent is expected to lay the piece out from it.
            db.updatePuzzlePiece(piece);
        }
        return pieces(openPuzzle(intent));
    }

    private static List<PuzzlePiece> pieces(PuzzleActivity puzzle) {
        RelativeLayout area = puzzle.findViewById(R.id.puzzleArea);
        List<PuzzlePiece> pieces = new ArrayList<>();
        for (int i = 0; i < area.getChildCount(); i++) pieces.add((PuzzlePiece) area.getChildAt(i));
        // Sorting by keyId makes index i refer to the same piece on every open; keys start at 1,
        // so index 5 holds keyId 6.
        pieces.sort((a, b) -> a.getKeyId() - b.getKeyId());
        return pieces;
    }

    /** Drags a piece with a finger by (dx, dy) and lets go; returns whether the piece took the touch. */
    private static boolean drag(PuzzlePiece piece, int dx, int dy) {
        long now = SystemClock.uptimeMillis();
        // All three events share one timestamp and start at (100, 100); only the offset between
        // down and move/up matters. The down event's return value tells whether the piece consumed
        // the touch.
        boolean taken = piece.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        piece.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
        piece.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
        return taken;
    }

    private static void dragTo(PuzzlePiece piece, int left, int top) {
        // Turns target margins into a delta from the current margins; for example, a leftMargin of
        // 200 and a target of 150 give dx = -50.
        drag(piece, left - piece.getlParam().leftMargin, top - piece.getlParam().topMargin);
    }

    private static PuzzlePiece at(List<PuzzlePiece> pieces, int row, int column) {
        // Throws when no piece sits at that cell, so a wrong grid fails the test instead of
        // returning null.
        for (PuzzlePiece piece : pieces) if (piece.row == row && piece.column == column) return piece;
        throw new AssertionError();
    }

    @Test
    public void pieceCountButtonsClearTheLevelAndOpenTheirGrid() {
        // Each entry holds a button id, then the expected rows and columns: 2x3 = 6, 3x4 = 12, 4x6
        // = 24 and 6x8 = 48 pieces.
        int[][] grids = {{R.id.six, 2, 3}, {R.id.twelve, 3, 4}, {R.id.twenty_four, 4, 6}, {R.id.forty_eigth, 6, 8}};
        for (int[] grid : grids) {
            NumberOfPuzzlesActivity count = Robolectric.buildActivity(NumberOfPuzzlesActivity.class, pickLevel(main, LEVEL))
                    .setup().get();
            PuzzlePieceDBHandler db = new PuzzlePieceDBHandler(main, LEVEL);
            // Puts one row in the table, so the assertion after the click proves that choosing a
            // piece count empties it.
            db.addPuzzlePiece(new PuzzlePiece(main));
            count.findViewById(grid[0]).performClick();
            assertFalse(db.isTableNotEmpty());
            Intent next = shadowOf(count).getNextStartedActivity();
            assertEquals(PuzzleActivity.class.getName(), next.getComponent().getClassName());
            assertEquals("1.jpg", next.getStringExtra("assetName"));
            assertEquals(grid[1], next.getIntExtra("rows", 0));
            assertEquals(grid[2], next.getIntExtra("cols", 0));
            assertTrue(count.isFinishing());
        }
        NumberOfPuzzlesActivity count = Robolectric.buildActivity(NumberOfPuzzlesActivity.class, pickLevel(main, LEVEL))
                .setup().get();
        count.findViewById(R.id.back).performClick();
        assertTrue(count.isFinishing());
    }

    @Test
    public void twelvePiecesAreCutScatteredAndSavedAndOneDraggedOntoItsPlaceLocks() {
        PuzzleActivity puzzle = openPuzzle(shadowOf(choosePieceCount(R.id.twelve)).getNextStartedActivity());
        List<PuzzlePiece> pieces = pieces(puzzle);
        assertEquals(12, pieces.size());
        PuzzlePieceDBHandler db = new PuzzlePieceDBHandler(main, LEVEL);
        assertEquals(12, db.getPuzzlePiecesCount());
        // Index 5 is keyId 6, and its saved margin matches where it was laid out.
        assertEquals(pieces.get(5).getlParam().leftMargin, db.getPuzzlePiece(6).getLastLeftMargin());

        PuzzlePiece piece = pieces.get(5);
        // Dropped 3 px right of and 2 px above its place, the piece is expected to snap exactly
        // onto the place and lock.
        dragTo(piece, piece.getxCoord() + 3, piece.getyCoord() - 2);
        assertEquals(piece.getxCoord(), piece.getlParam().leftMargin);
        assertEquals(piece.getyCoord(), piece.getlParam().topMargin);
        assertFalse(piece.isCanMove());
        assertTrue(soundPlayed(R.raw.chpok));
        assertEquals(1, db.getPuzzlePiecesCantMove());
        // A locked piece refuses the down event, and its margin stays on its place.
        assertFalse("a piece in place lets the touch through", drag(piece, 50, 50));
        assertEquals(piece.getxCoord(), piece.getlParam().leftMargin);
    }

    @Test
    public void theCutCoversThePictureInRowsAndColumnsWithRoomForTabs() {
        List<PuzzlePiece> pieces = pieces(openPuzzle(shadowOf(choosePieceCount(R.id.six)).getNextStartedActivity()));
        assertEquals(6, pieces.size());
        PuzzlePiece first = at(pieces, 0, 0);
        int cellWidth = first.originSizeX;
        int cellHeight = first.originSizeY;
        RelativeLayout area = (RelativeLayout) first.getParent();
        PuzzlePiece last = at(pieces, 1, 2);
        // The 400x300 picture keeps its shape and fits the area.
        assertEquals(4.0 / 3, 3.0 * cellWidth / (2.0 * cellHeight), 0.05);
        // The whole grid, including each piece's tab margins, must lie inside the puzzle area.
        assertTrue(first.getxCoord() + first.offsetX >= 0 && first.getyCoord() + first.offsetY >= 0);
        assertTrue(last.getxCoord() + last.offsetX + cellWidth <= area.getWidth());
        assertTrue(last.getyCoord() + last.offsetY + cellHeight <= area.getHeight());
        for (PuzzlePiece piece : pieces) {
            // A piece's bitmap is its cell plus an offset margin on every side, leaving room for
            // tabs.
            assertEquals(cellWidth + 2 * piece.offsetX, piece.getPieceWidth());
            assertEquals(cellHeight + 2 * piece.offsetY, piece.getPieceHeight());
            assertEquals(first.getxCoord() + piece.column * cellWidth, piece.getxCoord());
            assertEquals(first.getyCoord() + piece.row * cellHeight, piece.getyCoord());
            assertEquals(piece.getPieceWidth(), piece.getDrawable().getIntrinsicWidth());
        }
        // Each inner edge has a round tab on one side and a hole on the other.
        Bitmap image = ((BitmapDrawable) first.getDrawable()).getBitmap();
        // These coordinates are within the piece's own bitmap, where the cell spans offsetX to
        // offsetX + cellWidth.
        int right = first.offsetX + cellWidth;
        int bottom = first.offsetY + cellHeight;
        int middleX = first.offsetX + cellWidth / 2;
        int middleY = first.offsetY + cellHeight / 2;
        assertEquals(0xFF, Color.alpha(image.getPixel(middleX, middleY)));
        // Halfway into the right margin of piece (0,0) is opaque, so its right edge carries a tab;
        // halfway inside its bottom edge is transparent, so that edge has a hole.
        assertEquals(0xFF, Color.alpha(image.getPixel(right + first.offsetX / 2, middleY)));
        assertEquals(0, Color.alpha(image.getPixel(middleX, bottom - first.offsetY / 2)));
        // The outer left margin and the top-left corner stay transparent.
        assertEquals(0, Color.alpha(image.getPixel(first.offsetX / 2, middleY)));
        assertEquals(0, Color.alpha(image.getPixel(first.offsetX / 2, first.offsetY / 2)));
        Bitmap beside = ((BitmapDrawable) at(pieces, 0, 1).getDrawable()).getBitmap();
        // Piece (0,1) is transparent just inside its left edge, which is the hole that takes its
        // neighbour's tab; it is opaque below its bottom edge, which is a tab.
        assertEquals(0, Color.alpha(beside.getPixel(first.offsetX + first.offsetX / 2, middleY)));
        assertEquals(0xFF, Color.alpha(beside.getPixel(middleX, bottom + first.offsetY / 2)));
    }

    @Test
    public void aPieceDroppedOutsideTheToleranceStaysMovable() {
        PuzzlePiece piece = at(openSpreadOut(R.id.twelve), 1, 1);
        // The tolerance is truncated before 2 is added; for example, a tolerance of 20.7 gives far
        // = 22, just past it.
        int far = (int) piece.getTolerance() + 2;
        dragTo(piece, piece.getxCoord() + far, piece.getyCoord());
        assertTrue(piece.isCanMove());
        assertEquals(piece.getxCoord() + far, piece.getlParam().leftMargin);
        // The drop position is written to the piece's saved row straight away.
        assertEquals(piece.getxCoord() + far, new PuzzlePieceDBHandler(main, LEVEL).getPuzzlePiece(piece.getKeyId()).getLastLeftMargin());
    }

    @Test
    public void neighboursJoinIntoAGroupThatMovesAsOneAndResumesAsLeft() {
        List<PuzzlePiece> pieces = openSpreadOut(R.id.twelve);
        PuzzlePiece left = at(pieces, 2, 1);
        PuzzlePiece right = at(pieces, 2, 2);
        PuzzlePiece diagonal = at(pieces, 1, 3);
        // The distance between the places of two adjacent columns is one cell width.
        int cellWidth = right.getxCoord() - left.getxCoord();
        // Away from its place, then next to its neighbour, a little off.
        dragTo(left, 5, 5);
        // Dropped one row up and two cells right of the piece at (2,1), the piece at (1,3) is only
        // a diagonal neighbour, so it stays ungrouped with groupId 0.
        dragTo(diagonal, 5 + cellWidth * 2 + 3, 5 - left.originSizeY);
        assertEquals(0, diagonal.getGroupId());
        // Dropped 3 px right of and 2 px above its exact spot beside the left piece, the right
        // piece snaps to (5 + cellWidth, 5) and joins a shared group.
        dragTo(right, 5 + cellWidth + 3, 5 - 2);
        assertEquals(5 + cellWidth, right.getlParam().leftMargin);
        assertEquals(5, right.getlParam().topMargin);
        assertTrue(left.getGroupId() > 0);
        assertEquals(left.getGroupId(), right.getGroupId());
        assertTrue(soundPlayed(R.raw.chpok));

        // Moving the left piece by (30, 40) carries its partner along, from (5 + cellWidth, 5) to
        // (35 + cellWidth, 45).
        drag(left, 30, 40);
        assertEquals(35 + cellWidth, right.getlParam().leftMargin);
        assertEquals(45, right.getlParam().topMargin);

        // Back to the level screen, and the level again: the puzzle as it was left.
        Intent resume = pickLevel(main, LEVEL);
        assertEquals(PuzzleActivity.class.getName(), resume.getComponent().getClassName());
        List<PuzzlePiece> resumed = pieces(openPuzzle(resume));
        for (int i = 0; i < 12; i++) {
            assertEquals(pieces.get(i).getlParam().leftMargin, resumed.get(i).getlParam().leftMargin);
            assertEquals(pieces.get(i).getlParam().topMargin, resumed.get(i).getlParam().topMargin);
            assertEquals(pieces.get(i).getGroupId(), resumed.get(i).getGroupId());
        }
        // The group survives the reload: moving the right piece by -10 takes the left one from 35
        // to 25.
        drag(at(resumed, 2, 2), -10, 0);
        assertEquals(25, at(resumed, 2, 1).getlParam().leftMargin);
    }

    @Test
    public void aGroupDroppedInPlaceLocksWholeAndTheLastPiecePlacedWins() {
        List<PuzzlePiece> pieces = openSpreadOut(R.id.six);
        PuzzlePiece first = at(pieces, 0, 0);
        PuzzlePiece second = at(pieces, 0, 1);
        // Joins (0,0) and (0,1) away from their places, then drops (0,0) on its place, so the
        // whole group locks with (0,1) on its own place.
        dragTo(first, 0, 0);
        dragTo(second, second.getxCoord() - first.getxCoord(), 0);
        dragTo(first, first.getxCoord(), first.getyCoord());
        assertFalse(second.isCanMove());
        assertEquals(second.getxCoord(), second.getlParam().leftMargin);
        for (PuzzlePiece piece : pieces) {
            // Only movable pieces are dragged, because locked ones refuse the touch.
            if (piece.isCanMove()) dragTo(piece, piece.getxCoord(), piece.getyCoord());
        }
        assertTrue(soundPlayed(R.raw.win));
        // The win clears the level's table, so picking the level no longer resumes the puzzle.
        assertFalse(new PuzzlePieceDBHandler(main, LEVEL).isTableNotEmpty());
        assertNotEquals(PuzzleActivity.class.getName(), pickLevel(main, LEVEL).getComponent().getClassName());
    }
}
