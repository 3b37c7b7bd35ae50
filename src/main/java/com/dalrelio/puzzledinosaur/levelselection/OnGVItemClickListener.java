package com.dalrelio.puzzledinosaur.levelselection;

/**
 * Told which level was tapped in a page's grid, as the level number in text ("3").
 */
public interface OnGVItemClickListener {
    void OnGVItemClick(String assetName);
}
