/*
 * Drives the level screen through Robolectric as a user would: it opens MainActivity, turns pages,
 * taps levels and presses the sound, rate, share, promo and privacy controls, then checks the
 * intents the activity starts, the views' visibility and the saved tables. The helpers find a
 * page's grid among the pager's children, tap a level by its number and press the latest dialog's
 * buttons. One test runs a local HTTP server that serves the promo file and stops it in a finally
 * block, so its port is free again afterwards.
 */
package com.dalrelio.puzzledinosaur;

import static com.dalrelio.puzzledinosaur.AppTestSupport.idleUntil;
import static com.dalrelio.puzzledinosaur.AppTestSupport.soundPlayed;
import static com.dalrelio.puzzledinosaur.AppTestSupport.startMain;
import static com.dalrelio.puzzledinosaur.AppTestSupport.staticField;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.dalrelio.puzzledinosaur.db.PuzzlePieceDBHandler;
import com.dalrelio.puzzledinosaur.utils.MusicManager;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class LevelScreenTest {

    /**
     * A ViewPager holds only the pages near the current one as children, so the page is found by
     * its first item id, which the grid's adapter sets to the level number: page 1 starts with
     * level 5.
     */
    static GridView gridOfPage(MainActivity activity, int page) {
        ViewPager pager = activity.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            GridView grid = pager.getChildAt(i).findViewById(R.id.GV);
            if (grid.getCount() > 0 && grid.getItemIdAtPosition(0) == page * 4 + 1) return grid;
        }
        throw new AssertionError("page " + page + " is not shown");
    }

    /** Taps a level in its page's grid, as a user does, and returns the screen it opens. */
    static Intent pickLevel(MainActivity activity, int level) {
        // Level 6 gives page 1 and position 1, the second cell of that page's grid.
        GridView grid = gridOfPage(activity, (level - 1) / 4);
        int position = (level - 1) % 4;
        grid.performItemClick(grid.getChildAt(position), position, level);
        // Robolectric records started activities instead of launching them, so this returns the
        // intent the tap produced, or null if there was none.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Idling runs the work the click posted, such as showing the next dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsLevelsFourAPageWithDotsArrowsAndATablePerLevel() {
        MainActivity activity = startMain().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        // Six levels at four a page make two pages, the first of them full.
        assertEquals(6, MainActivity.LEVELS_COUNT);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(4, gridOfPage(activity, 0).getCount());
        assertEquals(2, ((TabLayout) activity.findViewById(R.id.tabDots)).getTabCount());
        // The first page has no page to its left, so only the right arrow shows.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.leftButton).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rightButton).getVisibility());
        for (int level = 1; level <= 6; level++) {
            // Each of the six levels has its table once the start is done.
            assertTrue(new PuzzlePieceDBHandler(activity, level).isTableExist());
        }
    }

    @Test
    public void arrowsAndSwipeTurnOnePageAndTheArrowsFollow() {
        MainActivity activity = startMain().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        activity.findViewById(R.id.rightButton).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(2, gridOfPage(activity, 1).getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.leftButton).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.rightButton).getVisibility());
        activity.findViewById(R.id.leftButton).performClick();
        assertEquals(0, pager.getCurrentItem());

        pager.beginFakeDrag();
        // A leftward drag of 70% of the width, past the halfway point, settles on the next page
        // once the drag ends.
        pager.fakeDragBy(-pager.getWidth() * 0.7f);
        pager.endFakeDrag();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.rightButton).getVisibility());
    }

    @Test
    public void soundButtonsSwapAndStartOrPauseTheMusic() {
        MainActivity activity = startMain().get();
        // The private static player is read by reflection, and this same object is checked across
        // both presses.
        MediaPlayer music = (MediaPlayer) staticField(MusicManager.class, "player");
        assertTrue(music.isPlaying());
        activity.findViewById(R.id.buttonSoundOff).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonSoundOn).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.buttonSoundOff).getVisibility());
        assertFalse(music.isPlaying());
        activity.findViewById(R.id.rightButton).performClick();
        // The arrow press made with sound off has left no click in the pool's record.
        assertFalse(soundPlayed(R.raw.click));

        activity.findViewById(R.id.buttonSoundOn).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonSoundOff).getVisibility());
        assertTrue(music.isPlaying());
        // After the false result above, only a press made once sound was back on can have played
        // the click.
        assertTrue(soundPlayed(R.raw.click));
    }

    @Test
    public void aLevelOpensThePieceCountOrResumesWithTheSavedGrid() {
        MainActivity activity = startMain().get();
        Intent next = pickLevel(activity, 2);
        // Level 2 has no saved pieces, so it goes to the piece-count choice with the level's file
        // name and number.
        assertEquals(NumberOfPuzzlesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("2.jpg", next.getStringExtra("assetName"));
        assertEquals(2, next.getIntExtra("level", 0));

        PuzzlePieceDBHandler db = new PuzzlePieceDBHandler(activity, 3);
        // Only the number of saved pieces matters here: 24 of them are expected to reopen as 4
        // rows by 6 columns.
        for (int i = 0; i < 24; i++) db.addPuzzlePiece(new PuzzlePiece(activity));
        next = pickLevel(activity, 3);
        assertEquals(PuzzleActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("3.jpg", next.getStringExtra("assetName"));
        assertEquals(4, next.getIntExtra("rows", 0));
        assertEquals(6, next.getIntExtra("cols", 0));

        // The same handler is pointed at level 4's table, where 9 pieces are expected to give a 3
        // by 3 grid.
        db.setLevel(4);
        for (int i = 0; i < 9; i++) db.addPuzzlePiece(new PuzzlePiece(activity));
        next = pickLevel(activity, 4);
        assertEquals(3, next.getIntExtra("rows", 0));
        assertEquals(3, next.getIntExtra("cols", 0));
    }

    @Test
    public void rateYesOffersTheStorePageAndNoOffersAMail() {
        MainActivity activity = startMain().get();
        activity.findViewById(R.id.buttonRate).performClick();
        // Two positive answers in turn: the first dialog's yes leads to a second dialog, whose yes
        // opens the store page.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.dalrelio.puzzledinosaur", market.getDataString());

        activity.findViewById(R.id.buttonRate).performClick();
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // A no followed by a yes starts an intent that carries the mail intent in EXTRA_INTENT, so
        // the mail intent is unwrapped before it is checked.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getDataString().startsWith("mailto:" + activity.getString(R.string.mail_email) + "?subject="));
    }

    @Test
    public void shareSendsTheTextWithTheStoreLinkThroughAChooser() {
        MainActivity activity = startMain().get();
        activity.findViewById(R.id.buttonShare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(activity.getString(R.string.share_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)
                .endsWith(" https://play.google.com/store/apps/details?id=com.dalrelio.puzzledinosaur"));
    }

    @Test
    public void aLoadedPromoShowsAndATapOpensItsStorePage() throws Exception {
        URI url = URI.create(RuntimeEnvironment.getApplication().getString(R.string.promo_url));
        // The server binds to the host and port of the app's promo address and serves that path
        // plus promo.json, the relative path JSONPlaceHolderApi asks for, so the app's request
        // reaches it.
        HttpServer server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.createContext(url.getPath() + "promo.json", exchange -> {
            byte[] promo = "{\"package\": \"com.example.other\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, promo.length);
            exchange.getResponseBody().write(promo);
            exchange.close();
        });
        server.start();
        try {
            MainActivity activity = startMain().get();
            View promo = activity.findViewById(R.id.promo);
            // The promo loads asynchronously, so the test polls until the view becomes visible
            // before tapping it.
            idleUntil(() -> promo.getVisibility() == View.VISIBLE);
            promo.performClick();
            assertEquals("market://details?id=com.example.other", shadowOf(activity).getNextStartedActivity().getDataString());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void privacyPolicyLinkOpensItsPage() {
        MainActivity activity = startMain().get();
        TextView link = activity.findViewById(R.id.privacyPolicyLink);
        URLSpan[] spans = ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class);
        // The first link span is clicked as a tap would click it, and the started intent shows
        // where it leads.
        spans[0].onClick(link);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/privacy", browser.getDataString());
    }

    @Test
    public void bannerLoadsAndAnInterstitialShowsOnEverySecondStart() {
        ActivityController<MainActivity> controller = startMain();
        MainActivity activity = controller.get();
        AdView banner = activity.findViewById(R.id.adView);
        // The banner's request carries AdMob extras with npa set to 1, which asks for
        // non-personalised ads.
        assertEquals("1", banner.getLoadedRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
        assertEquals(0, activity.mInterstitialAd.getShownCount());
        // A pause, stop, restart and resume counts as a second start, which is expected to show
        // the interstitial once.
        controller.pause().stop().restart().resume();
        assertEquals(1, activity.mInterstitialAd.getShownCount());
        assertTrue(activity.mInterstitialAd.isLoaded());
        controller.pause().stop().restart().resume();
        // The third start leaves the count at one, so the interstitial shows only on every second
        // start.
        assertEquals(1, activity.mInterstitialAd.getShownCount());
    }
}
