/*
 * Lets the player choose how many pieces a level is cut into, then starts PuzzleActivity for it.
 * The level number and image name arrive in the intent from the level selection screen. Each of
 * the four size buttons wipes that level's saved pieces and passes a matching rows and cols pair
 * on. Background music follows the same continueMusic handshake as the level screen: it is paused
 * on leaving only when no other game screen is being opened.
 */
package com.dalrelio.puzzledinosaur;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dalrelio.puzzledinosaur.db.PuzzlePieceDBHandler;
import com.dalrelio.puzzledinosaur.utils.HideSystemUI;
import com.dalrelio.puzzledinosaur.utils.MusicManager;
import com.dalrelio.puzzledinosaur.utils.ScreenLockCheck;
import com.dalrelio.puzzledinosaur.utils.Sound;

public class NumberOfPuzzlesActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Stays 1 when the intent carries no "level" extra.
     */
    private int level = 1;
    private String assetName;
    private PuzzlePieceDBHandler db;
    private ImageView buttonSoundOff;
    private ImageView buttonSoundOn;
    /**
     * True keeps the music running through onPause; it is cleared when initSoundOnOff starts the
     * music here and set again when moving to another screen.
     */
    private boolean continueMusic = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_number_of_puzzles);
        initAds();
        // initIntentValue prepares db, assetName and level for onClick, and initView finds the
        // sound buttons that initSoundOnOff in onResume needs.
        initIntentValue();
        initView();
        // setting sound mode for hardware buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        HideSystemUI.hideUI(this);
        // Rechecks the lock state and sound setting on every resume.
        initSoundOnOff();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!continueMusic) MusicManager.pause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void onSoundOffClick(View v) {
        MusicManager.setSoundEnable(false);
        Sound.playSound(Sound.getMap().get("click"));
        initSoundOnOff();
    }

    public void onSoundOnClick(View v) {
        MusicManager.setSoundEnable(true);
        Sound.playSound(Sound.getMap().get("click"));
        initSoundOnOff();
    }

    private void initSoundOnOff() {
        // Same rule as the level screen: a locked device or sound off shows the "on" button and
        // pauses the music unless another screen is taking over.
        if (ScreenLockCheck.isDeviceLocked(this) || !MusicManager.isSoundEnable()) {
            buttonSoundOn.setVisibility(View.VISIBLE);
            buttonSoundOff.setVisibility(View.INVISIBLE);
            if (!continueMusic) MusicManager.pause();
        } else {
            buttonSoundOff.setVisibility(View.VISIBLE);
            buttonSoundOn.setVisibility(View.INVISIBLE);
            continueMusic = false;
            MusicManager.start(this, 0);

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Setting the flag lets onPause skip pausing, so the music carries on when the previous
        // screen returns.
        continueMusic = true;
    }

    private void initAds() {
        // upload banner ad
        if (((MyApplication) getApplication()).getShowAds()) {
            AdView adBannerView = this.findViewById(R.id.adView);
            AdRequest adRequestBanner = ((MyApplication) getApplication()).getAdRequest();
            adBannerView.loadAd(adRequestBanner);
        }
    }

    private void initView() {
        // sound on off button
        buttonSoundOff = findViewById(R.id.buttonSoundOff);
        buttonSoundOn = findViewById(R.id.buttonSoundOn);
        ImageView buttonSix = findViewById(R.id.six);
        buttonSix.setOnClickListener(this);
        ImageView buttonTwelve = findViewById(R.id.twelve);
        buttonTwelve.setOnClickListener(this);
        ImageView buttonTwentyFour = findViewById(R.id.twenty_four);
        buttonTwentyFour.setOnClickListener(this);
        ImageView buttonFortyEigth = findViewById(R.id.forty_eigth);
        buttonFortyEigth.setOnClickListener(this);
    }

    private void initIntentValue() {
        Intent intent = getIntent();
        assetName = intent.getStringExtra("assetName");
        level = intent.getIntExtra("level", 1);
        // Bound to this level so onClick clears only its table.
        db = new PuzzlePieceDBHandler(this, level);
    }

    @Override
    public void onClick(View v) {
        Sound.playSound(Sound.getMap().get("click"));
        // Old saved pieces are wiped first, so the puzzle starts fresh at the newly chosen size.
        db.clearTable();
        Intent intent = new Intent(getApplicationContext(), PuzzleActivity.class);
        intent.putExtra("assetName", assetName);
        intent.putExtra("level", level);
        // Set before startActivity so this screen's onPause leaves the music on.
        continueMusic = true;
        // Each button passes rows × cols equal to its piece count: six is 2×3, twelve 3×4,
        // twenty_four 4×6 and forty_eigth 6×8. finish removes this screen, so back from the puzzle
        // returns to level selection.
        switch (v.getId()) {
            case R.id.six:
                intent.putExtra("rows", 2);
                intent.putExtra("cols", 3);
                startActivity(intent);
                finish();
                break;
            case R.id.twelve:
                intent.putExtra("rows", 3);
                intent.putExtra("cols", 4);
                startActivity(intent);
                finish();
                break;
            case R.id.twenty_four:
                intent.putExtra("rows", 4);
                intent.putExtra("cols", 6);
                startActivity(intent);
                finish();
                break;
            case R.id.forty_eigth:
                intent.putExtra("rows", 6);
                intent.putExtra("cols", 8);
                startActivity(intent);
                finish();
                break;
        }
    }

    /**
     * Layout click handler for the back button; going through onBackPressed also sets
     * continueMusic.
     */
    public void backToStack(View v) {
        onBackPressed();
    }

}
