/*
 * An image view that also carries one puzzle piece's saved state: its size, coordinates, last
 * layout margins, group, whether it may still move, and a source bitmap. The database handler
 * builds pieces either with the full constructor or with the context-only constructor followed by
 * setters, and reads them back through the getters when it saves a row. Most fields are public and
 * also have getters and setters, so either path changes the same value.
 */
package com.dalrelio.puzzledinosaur;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

public class PuzzlePiece extends AppCompatImageView {


    /**
     * Row id of this piece in its level's table; the handler matches updates and deletes on it.
     */
    private int keyId;
    private int level;
    private Bitmap bitmap;

    public int getxCoord() {
        return xCoord;
    }

    public void setxCoord(int xCoord) {
        this.xCoord = xCoord;
    }

    public int getyCoord() {
        return yCoord;
    }

    public void setyCoord(int yCoord) {
        this.yCoord = yCoord;
    }

    public int getPieceWidth() {
        return pieceWidth;
    }

    public void setPieceWidth(int pieceWidth) {
        this.pieceWidth = pieceWidth;
    }

    public int getPieceHeight() {
        return pieceHeight;
    }

    public void setPieceHeight(int pieceHeight) {
        this.pieceHeight = pieceHeight;
    }

    /**
     * Public fields with getters above and below; writing a field directly or through its setter
     * is the same thing.
     */
    public int xCoord;
    public int yCoord;
    public int offsetX = 0;
    public int offsetY = 0;
    public int originSizeX = 0;
    public int originSizeY = 0;

    public int pieceWidth;
    public int pieceHeight;
    public int column;
    public int row;


    /**
     * Saved left and top margins, stored and restored by the database handler.
     */
    public int lastLeftMargin;
    public int lastTopMargin;

    /**
     * Starts true; the handler stores it as 1 or 0 and reads only 1 back as true.
     */
    public boolean canMove = true;

    private int groupId;


    /**
     * Tenth of the piece's diagonal, found with Pythagoras; a 30 by 40 piece has a diagonal of 50,
     * giving 5.0.
     */
    public double getTolerance(){
        return Math.sqrt(Math.pow(pieceWidth,2)+Math.pow(pieceHeight,2))/10;
    }


    /**
     * Casts this view's layout params, so it throws ClassCastException when the view holds params
     * of another layout type.
     */
    public RelativeLayout.LayoutParams getlParam(){
        return (RelativeLayout.LayoutParams)this.getLayoutParams();
    }

    public int getLastLeftMargin() {
        return lastLeftMargin;
    }

    public void setLastLeftMargin(int lastLeftMargin) {
        this.lastLeftMargin = lastLeftMargin;
    }

    public int getLastTopMargin() {
        return lastTopMargin;
    }

    public void setLastTopMargin(int lastTopMargin) {
        this.lastTopMargin = lastTopMargin;
    }

    /**
     * Leaves every field at its default (canMove true, numbers 0); the handler fills the fields
     * through setters afterwards.
     */
    public PuzzlePiece(Context context) {
        super(context);
    }

    /**
     * Parameter order matches the column order that the handler reads, id first and group last;
     * canMove is not a parameter and keeps its default until set.
     */
    public PuzzlePiece(Context context, int keyId, int level, int pieceWidth, int pieceHeight, int xCoord, int yCoord, int leftMargin, int topMargin, int groupId) {
        super(context);
        this.keyId = keyId;
        this.level = level;
        this.pieceWidth = pieceWidth;
        this.pieceHeight = pieceHeight;
        this.xCoord = xCoord;
        this.yCoord = yCoord;
        this.lastLeftMargin = leftMargin;
        this.lastTopMargin = topMargin;
        this.groupId = groupId;
    }

    public boolean isCanMove() {
        return canMove;
    }

    public void setCanMove(boolean canMove) {
        this.canMove = canMove;
    }

    public int getKeyId() {
        return keyId;
    }

    public void setKeyId(int keyId) {
        this.keyId = keyId;
    }

    public int getPieceLevel() {
        return level;
    }

    public void setPieceLevel(int level) {
        this.level = level;
    }

    public Bitmap getOriginalResource() {
        return bitmap;
    }

    public void setOriginalResource(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setGroupId(int groupId){
        this.groupId = groupId;
    }

    public int getGroupId(){
        return groupId;
    }
}
