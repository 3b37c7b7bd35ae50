/*
 * Operations on the saved pieces of one level: create and check its table, add, read, update and
 * delete pieces, count all pieces or fixed ones, and empty the table.
 */
package com.dalrelio.puzzledinosaur.db;

import com.dalrelio.puzzledinosaur.PuzzlePiece;

import java.util.List;

public interface IPuzzlePieceDBHandler {

    void createTable();
    void addPuzzlePiece(PuzzlePiece mPiece);
    PuzzlePiece getPuzzlePiece(int keyId);
    int getPuzzlePiecesCount();
    int getPuzzlePiecesCantMove();
    List<PuzzlePiece> getAllPuzzlePieces();
    int updatePuzzlePiece(PuzzlePiece mPiece);
    void deletePuzzlePiece(PuzzlePiece mPiece);
    boolean isTableExist();
    boolean isTableNotEmpty();
    void clearTable();
    void deleteAll();


}
