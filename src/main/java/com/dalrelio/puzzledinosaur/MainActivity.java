/*
 * Level selection screen. It counts the puzzle images in the "img" assets folder, makes sure each
 * level has a table in PuzzlePieceDBHandler, and shows the levels in pages through a ViewPager
 * with dot tabs and arrow buttons. Tapping a level opens NumberOfPuzzlesActivity when the level
 * has no saved pieces; otherwise it resumes PuzzleActivity with a grid derived from the saved
 * piece count. The static db, am, LEVELS_COUNT and pagerWidth are filled here and exposed to other
 * classes, so this activity has to start first. Background music keeps playing across screens
 * through the continueMusic flag, and banner, interstitial and promo content load alongside.
 */
package com.dalrelio.puzzledinosaur;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.tabs.TabLayout;
import com.dalrelio.puzzledinosaur.db.PuzzlePieceDBHandler;
import com.dalrelio.puzzledinosaur.levelselection.GameSelectFragment;
import com.dalrelio.puzzledinosaur.levelselection.GameSelectPagerAdapter;
import com.dalrelio.puzzledinosaur.levelselection.OnGVItemClickListener;
import com.dalrelio.puzzledinosaur.utils.HideSystemUI;
import com.dalrelio.puzzledinosaur.utils.MusicManager;
import com.dalrelio.puzzledinosaur.utils.ScreenLockCheck;
import com.dalrelio.puzzledinosaur.utils.Sound;
import com.example.promo.RetrofitCustom.NetworkService;
import com.example.promo.model.PromoModel;
import com.example.promo.model.PromoModelCallback;

import java.io.IOException;

public class MainActivity extends AppCompatActivity implements OnGVItemClickListener, PromoModelCallback {
    private static final int SHOW_AD_FREQ = 2; // number of activity starts between interstitial ads
    /**
     * Set in initViewPager from the number of files under assets "img"; getPageCount derives the
     * number of pages from it.
     */
    public static int LEVELS_COUNT;
    /**
     * Set once in onCreate by getWindowSize, before onStart builds the pager.
     */
    public static double pagerWidth;
    /**
     * Created only when ads are enabled, so it stays null otherwise; onStart touches it only under
     * the same getShowAds check.
     */
    InterstitialAd mInterstitialAd;
    private static AssetManager am;
    /**
     * Static handler returned by getDb: initViewPager sets it to a handler used to create level
     * tables, and OnGVItemClick replaces it with one bound to the tapped level.
     */
    private static PuzzlePieceDBHandler db;
    /**
     * Static, so the selected page survives this activity being recreated while the process lives;
     * initViewPager restores it and onPageSelected keeps it current.
     */
    private static int positionVP;
    private ImageView buttonSoundOff;
    private ImageView buttonSoundOn;
    private ImageView rightArrow;
    private ImageView leftArrow;
    private ViewPager pager;
    private PagerAdapter pagerAdapter;
    /**
     * Counts starts while ads are on; onStart shows an interstitial on every second count.
     */
    private int showAdCounter = 0;
    /**
     * When true, onPause leaves the music running; it is set true just before another screen
     * starts and false once initSoundOnOff starts the music here.
     */
    private boolean continueMusic = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_select);
        // sound on off button
        buttonSoundOff = findViewById(R.id.buttonSoundOff);
        buttonSoundOn = findViewById(R.id.buttonSoundOn);

        // Measured before any view is built; getWindowSize shows the arithmetic.
        pagerWidth = getWindowSize();

        initLinks();
        initAds();
        initSound();
        // The promo request runs asynchronously and reports back through getPromoModels or
        // dontLoadPromo on this activity.
        new NetworkService().initRetrofit(getString(R.string.promo_url), this);
    }

    @Override
    public void getPromoModels(final PromoModel promoModel) {
        // Retrofit calls back on the main thread on a device, on its own thread elsewhere.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View promo = findViewById(R.id.promo);
                // The promoted package name is kept as the view's tag so onPromoClick can read it
                // back and open the store page.
                promo.setTag(promoModel.getPackageName());
                promo.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void dontLoadPromo() {
        // The promo view stays hidden.
    }

    private void initLinks() {
        TextView textView = this.findViewById(R.id.privacyPolicyLink);
        textView.setLinkTextColor(this.getResources().getColor(R.color.colorStartLink));
        // LinkMovementMethod makes the links in the text clickable.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void initAds() {
        // All ad setup is skipped when getShowAds is false.
        if (((MyApplication) getApplication()).getShowAds()) {
            MobileAds.initialize(getApplicationContext(), getString(R.string.ad_app_id));
            // init banner ad
            AdView adView = this.findViewById(R.id.adView);
            AdRequest adRequest = ((MyApplication) getApplication()).getAdRequest();
            adView.loadAd(adRequest);
            // init interstitial ad
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdOpened() {
                }

                @Override
                public void onAdClosed() {
                    // A fresh interstitial loads after each one closes, so a later onStart can
                    // find one ready.
                    requestNewInterstitial();
                }
            });
            // First load; isLoaded in onStart returns true only after this finishes.
            requestNewInterstitial();
        }
    }

    private void requestNewInterstitial() {
        AdRequest adRequest = ((MyApplication) getApplication()).getAdRequest();
        mInterstitialAd.loadAd(adRequest);
    }

    private void initSound() {
        // The pool must exist before loadSound runs; the keys stored below are the ones the click
        // handlers look up through Sound.getMap().get(...).
        Sound.enableSoundPool(); // creating the soundPool
        // putting sound files to soundPool
        Sound.getMap().put("click", Sound.loadSound(R.raw.click, this));
        Sound.getMap().put("chpok", Sound.loadSound(R.raw.chpok, this));
        Sound.getMap().put("win", Sound.loadSound(R.raw.win, this));
        // setting sound mode for hardware buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Order matters: initViewPager sets LEVELS_COUNT and the pager, initTabDotLayout attaches
        // to that pager, and initButtonArrow uses getPageCount. All three run on every start, so
        // the pages are rebuilt when the player returns from a puzzle.
        initViewPager();
        initTabDotLayout();
        initButtonArrow();

        // show interstitial ad
        if (((MyApplication) getApplication()).getShowAds()) {
            // Starts 1, 2, 3, 4 show an ad on 2 and 4. If the ad has not loaded, the counter steps
            // back (2 becomes 1), so the very next start reaches 2 and tries again.
            showAdCounter++;
            if (showAdCounter % SHOW_AD_FREQ == 0) {
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                } else {
                    showAdCounter--;
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        HideSystemUI.hideUI(this);
        // Runs on every resume so the buttons and music follow the current sound setting and lock
        // state.
        initSoundOnOff();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses only when this screen started the music and no other game screen is being opened.
        if (!continueMusic) MusicManager.pause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Layout click handler: turns sound off, plays the click, then initSoundOnOff swaps the
     * buttons and pauses the music.
     */
    public void onSoundOffClick(View v) {
        MusicManager.setSoundEnable(false);
        Sound.playSound(Sound.getMap().get("click"));
        initSoundOnOff();
    }

    /**
     * Layout click handler: turns sound on; initSoundOnOff then swaps the buttons and starts the
     * music.
     */
    public void onSoundOnClick(View v) {
        MusicManager.setSoundEnable(true);
        Sound.playSound(Sound.getMap().get("click"));
        initSoundOnOff();
    }

    private void initSoundOnOff() {
        // A locked device is treated like sound off. The "on" button is shown so the player can
        // turn sound back on, and the music is paused unless another screen is taking over.
        if (ScreenLockCheck.isDeviceLocked(this) || !MusicManager.isSoundEnable()) {
            buttonSoundOn.setVisibility(View.VISIBLE);
            buttonSoundOff.setVisibility(View.INVISIBLE);
            if (!continueMusic) MusicManager.pause();
        } else {
            buttonSoundOff.setVisibility(View.VISIBLE);
            buttonSoundOn.setVisibility(View.INVISIBLE);
            // Marks the music as started by this screen so onPause will pause it.
            continueMusic = false;
            MusicManager.start(this, 0);
        }
    }

    private void initButtonArrow () {
        leftArrow = findViewById(R.id.leftButton);
        rightArrow = findViewById(R.id.rightButton);
        // Same rule as onPageSelected: no left arrow on the first page and no right arrow on the
        // last. With 3 pages, page 0 hides the left arrow and page 2 hides the right one.
        if (positionVP == 0) {
            leftArrow.setVisibility(View.INVISIBLE);
        } else {
            leftArrow.setVisibility(View.VISIBLE);
        }
        if (positionVP == getPageCount() - 1) {
            rightArrow.setVisibility(View.INVISIBLE);
        } else {
            rightArrow.setVisibility(View.VISIBLE);
        }
    }

    private void initViewPager() {
        // DB
        am = getAssets();
        try {
            // Each file under assets/img counts as one level, and levels are numbered 1 to N to
            // match the loop below.
            String[] listOfImages = am.list("img");
            LEVELS_COUNT = listOfImages.length;
            db = new PuzzlePieceDBHandler(this);
            // Makes sure each level has a table before any level can be opened; tables that
            // already exist are left unchanged.
            for (int i = 1; i <= listOfImages.length; i++) {
                db.setLevel(i);
                if (!db.isTableExist()) db.createTable();
            }
        } catch (IOException e) {
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
        // initialize ViewPager
        pager = findViewById(R.id.pager);
        pagerAdapter = new GameSelectPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        // Restores the page kept in the static positionVP.
        pager.setCurrentItem(positionVP);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Saved so the next start returns to this page. leftArrow and rightArrow are
                // assigned in initButtonArrow, which runs right after this listener is added and
                // before any page change.
                positionVP = position;
                if (position == 0) {
                    leftArrow.setVisibility(View.INVISIBLE);
                } else {
                    leftArrow.setVisibility(View.VISIBLE);
                }
                if (position == getPageCount() - 1) {
                    rightArrow.setVisibility(View.INVISIBLE);
                } else {
                    rightArrow.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    public void initTabDotLayout() {
        TabLayout dots = findViewById(R.id.tabDots);
        // The true argument makes the dots refresh when the adapter changes; the pager must
        // already be set by initViewPager.
        dots.setupWithViewPager(pager, true);
        dots.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    public static int getPageCount() {
        // Integer division plus one page. For example, if LEVELS_COUNT were 20 and LEVELS_PER_PAGE
        // were 6, 20 / 6 = 3 and the result is 4.
        return LEVELS_COUNT / GameSelectFragment.LEVELS_PER_PAGE + 1;
    }

    @Override
    public void OnGVItemClick(String assetName) {
        Intent intent;
        // assetName must be numeric text, since Integer.valueOf throws NumberFormatException
        // otherwise. The static db is replaced by a handler bound to this level, and getDb returns
        // that handler from then on.
        db = new PuzzlePieceDBHandler(this, Integer.valueOf(assetName));
        // An empty table means no saved game, so the player picks a piece count first; otherwise
        // the saved game resumes with the grid that matches its piece count.
        if (!db.isTableNotEmpty()) {
            intent = new Intent(getApplicationContext(), NumberOfPuzzlesActivity.class);
            // The tapped name gets ".jpg" appended, so "3" becomes "3.jpg".
            intent.putExtra("assetName", assetName + ".jpg");
            intent.putExtra("level", Integer.valueOf(assetName));
        } else {
            intent = new Intent(getApplicationContext(), PuzzleActivity.class);
            intent.putExtra("assetName", assetName + ".jpg");
            intent.putExtra("level", Integer.valueOf(assetName));
            int levelParts = db.getPuzzlePiecesCount();
            // Maps the stored piece count back to rows × cols: 6 is 2×3, 12 is 3×4, 24 is 4×6, 48
            // is 6×8, 9 is 3×3 and 35 is 5×7. Any other count adds no rows or cols extras.
            switch (levelParts) {
                case 6:
                    intent.putExtra("rows", 2);
                    intent.putExtra("cols", 3);
                    break;
                case 12:
                    intent.putExtra("rows", 3);
                    intent.putExtra("cols", 4);
                    break;
                case 24:
                    intent.putExtra("rows", 4);
                    intent.putExtra("cols", 6);
                    break;
                case 48:
                    intent.putExtra("rows", 6);
                    intent.putExtra("cols", 8);
                    break;
                case 9:
                    intent.putExtra("rows", 3);
                    intent.putExtra("cols", 3);
                    break;
                case 35:
                    intent.putExtra("rows", 5);
                    intent.putExtra("cols", 7);
                    break;
            }
        }
        // Keeps the music playing through this activity's onPause while the next screen opens.
        continueMusic = true;
        startActivity(intent);
    }

    public void onLeftPageClick(View v) {
        Sound.playSound(Sound.getMap().get("click"));
        int currentPage = pager.getCurrentItem();
        // Stops at the first page.
        if (currentPage > 0) {
            pager.setCurrentItem(currentPage - 1, true);
        }
    }

    public void onRightPageClick(View v) {
        Sound.playSound(Sound.getMap().get("click"));
        int currentPage = pager.getCurrentItem();
        // Stops at the last page as given by getPageCount.
        if (currentPage < getPageCount() - 1) {
            pager.setCurrentItem(currentPage + 1, true);
        }
    }

    /**
     * Returns the handler last assigned by initViewPager or OnGVItemClick; it is null before this
     * activity has started.
     */
    public static PuzzlePieceDBHandler getDb() {
        return db;
    }

    /**
     * Null until initViewPager has run.
     */
    public static AssetManager getAm() {
        return am;
    }

    /**
     * Two-step rating flow: "no" to the first question offers an email to the developer, and "yes"
     * offers the store page. Each first dialog is dismissed after its follow-up dialog is shown.
     */
    public void onRateClick(View v) {
        Sound.playSound(Sound.getMap().get("click"));
        AlertDialog.Builder likeDialog = new AlertDialog.Builder(this);
        likeDialog.setMessage(R.string.rate_like);
        likeDialog.setNegativeButton(R.string.rate_like_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlertDialog.Builder mailDialog = new AlertDialog.Builder(MainActivity.this);
                mailDialog.setMessage(R.string.rate_mail);
                mailDialog.setNegativeButton(R.string.rate_mail_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                mailDialog.setPositiveButton(R.string.rate_mail_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showMail(); // mail to the developer
                        dialog.dismiss();
                    }
                });
                AlertDialog alertDialogMail = mailDialog.create();
                alertDialogMail.show();
                dialog.dismiss();
            }
        });
        likeDialog.setPositiveButton(R.string.rate_like_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlertDialog.Builder marketDialog = new AlertDialog.Builder(MainActivity.this);
                marketDialog.setMessage(R.string.rate_market);
                marketDialog.setNegativeButton(R.string.rate_market_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                marketDialog.setPositiveButton(R.string.rate_market_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showMarket(getPackageName()); // to Market for give us a star
                        dialog.dismiss();
                    }
                });
                AlertDialog alertDialogMarket = marketDialog.create();
                alertDialogMarket.show();
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = likeDialog.create();
        alertDialog.show();
    }

    public void onShareClick(View v) {
        Sound.playSound(Sound.getMap().get("click"));
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        String subject = getString(R.string.share_subject);
        // The body is share_body, a space, then the store details prefix followed by this app's
        // package name.
        String body = getString(R.string.share_body) + " " + getString(R.string.market_url_details_prefix) + getPackageName();
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, body);
        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_via)));
    }

    public void onPromoClick(View v) {
        Sound.playSound(Sound.getMap().get("click"));
        // The tag holds the package name stored in getPromoModels.
        showMarket(v.getTag().toString());
    }

    private void showMail() {
        // Subject and body are percent-encoded with Uri.encode, so spaces or characters such as &
        // and ? in the strings don't break the mailto query.
        String uriText = "mailto:" + getString(R.string.mail_email) +
                "?subject=" + Uri.encode(getString(R.string.mail_subject)) +
                "&body=" + Uri.encode(getString(R.string.mail_body));
        Uri uri = Uri.parse(uriText);
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.setData(uri);
        startActivity(Intent.createChooser(sendIntent, "Send email"));
    }

    private void showMarket(String packageStr) {
        // Uses the market: scheme for the given package; startActivity throws
        // ActivityNotFoundException if no installed app handles it.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + packageStr));
        startActivity(intent);
    }

    private double getWindowSize() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // size.x / 6 is integer division done before the multiply: a 1080 px wide display gives
        // 180 × 3.5 = 630.0, and a 1000 px one gives 166 × 3.5 = 581.0.
        return (size.x/6)*3.5;
    }
}
