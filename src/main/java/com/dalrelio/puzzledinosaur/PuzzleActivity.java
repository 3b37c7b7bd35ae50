package com.dalrelio.puzzledinosaur;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dalrelio.puzzledinosaur.db.PuzzlePieceDBHandler;
import com.dalrelio.puzzledinosaur.utils.HideSystemUI;
import com.dalrelio.puzzledinosaur.utils.MusicManager;
import com.dalrelio.puzzledinosaur.utils.ScreenLockCheck;
import com.dalrelio.puzzledinosaur.utils.Sound;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The puzzle itself: the level's picture cut into rows x cols jigsaw pieces that are dragged into
 * place or joined to their neighbours. Every change is saved, so the level resumes as it was left.
 */
public class PuzzleActivity extends AppCompatActivity {
    /**
     * A round tab's centre lies this share of the tab room beyond its edge, with this radius, so
     * that it reaches exactly to the piece's border.
     */
    private static final float TAB_REACH = 0.4f;
    private static final float TAB_RADIUS = 0.6f;
    private int level = 1;
    private String assetName;
    private int rows;
    private int cols;
    private PuzzlePieceDBHandler db;
    private RelativeLayout puzzleArea;
    private final List<PuzzlePiece> pieces = new ArrayList<>();
    private final Random random = new Random();
    private ImageView buttonSoundOff;
    private ImageView buttonSoundOn;
    /**
     * True while leaving for another screen, so onPause keeps the music playing; initSoundOnOff
     * resets it to false when music starts.
     */
    private boolean continueMusic = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_puzzle);
        initAds();
        initIntentValue();
        buttonSoundOff = findViewById(R.id.buttonSoundOff);
        buttonSoundOn = findViewById(R.id.buttonSoundOn);
        puzzleArea = findViewById(R.id.puzzleArea);
        // setting sound mode for hardware buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The puzzle area has its size only once it is laid out.
        puzzleArea.post(new Runnable() {
            @Override
            public void run() {
                initPuzzle();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        HideSystemUI.hideUI(this);
        initSoundOnOff();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!continueMusic) MusicManager.pause();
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
        // Going back to the level list does not pause the music.
        continueMusic = true;
    }

    public void backToStack(View v) {
        onBackPressed();
    }

    private void initAds() {
        // upload banner ad
        if (((MyApplication) getApplication()).getShowAds()) {
            AdView adBannerView = this.findViewById(R.id.adView);
            AdRequest adRequestBanner = ((MyApplication) getApplication()).getAdRequest();
            adBannerView.loadAd(adRequestBanner);
        }
    }

    private void initIntentValue() {
        Intent intent = getIntent();
        assetName = intent.getStringExtra("assetName");
        level = intent.getIntExtra("level", 1);
        rows = intent.getIntExtra("rows", 3);
        cols = intent.getIntExtra("cols", 4);
        // The handler of the level last chosen on the level screen, set to this level.
        db = MainActivity.getDb();
        db.setLevel(level);
    }

    private void initPuzzle() {
        Bitmap picture;
        try (InputStream in = MainActivity.getAm().open("img/" + assetName)) {
            picture = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        cutPicture(picture, puzzleArea.getWidth(), puzzleArea.getHeight());
        if (db.isTableNotEmpty()) {
            // Saved pieces take back their places, groups and movable flags by keyId.
            for (PuzzlePiece saved : db.getAllPuzzlePieces()) {
                PuzzlePiece piece = pieces.get(saved.getKeyId() - 1);
                piece.setLastLeftMargin(saved.getLastLeftMargin());
                piece.setLastTopMargin(saved.getLastTopMargin());
                piece.setGroupId(saved.getGroupId());
                piece.setCanMove(saved.isCanMove());
            }
        } else {
            // A new puzzle: pieces scattered in the area, saved as keyIds 1..n in cut order.
            for (PuzzlePiece piece : pieces) {
                piece.setLastLeftMargin(random.nextInt(Math.max(1, puzzleArea.getWidth() - piece.getPieceWidth())));
                piece.setLastTopMargin(random.nextInt(Math.max(1, puzzleArea.getHeight() - piece.getPieceHeight())));
                db.addPuzzlePiece(piece);
            }
        }
        for (PuzzlePiece piece : pieces) {
            RelativeLayout.LayoutParams lParam = new RelativeLayout.LayoutParams(piece.getPieceWidth(), piece.getPieceHeight());
            lParam.leftMargin = piece.getLastLeftMargin();
            lParam.topMargin = piece.getLastTopMargin();
            puzzleArea.addView(piece, lParam);
            piece.setOnTouchListener(touchListener);
        }
        // Pieces still to be placed lie over those in place.
        for (PuzzlePiece piece : pieces) {
            if (piece.isCanMove()) piece.bringToFront();
        }
    }

    /**
     * Scales the picture to fit the area, centred, and cuts it into rows x cols pieces. Each piece
     * is its cell plus room for tabs on every side: a piece whose row and column add up to an even
     * number has tabs left and right and holes above and below, the others the other way round,
     * so that every inner edge has one tab and one hole.
     */
    private void cutPicture(Bitmap picture, int areaWidth, int areaHeight) {
        double scale = Math.min((double) areaWidth / picture.getWidth(), (double) areaHeight / picture.getHeight());
        int cellWidth = (int) (picture.getWidth() * scale) / cols;
        int cellHeight = (int) (picture.getHeight() * scale) / rows;
        int tab = Math.min(cellWidth, cellHeight) / 4;
        Bitmap scaled = Bitmap.createScaledBitmap(picture, cellWidth * cols, cellHeight * rows, true);
        int left = (areaWidth - scaled.getWidth()) / 2;
        int top = (areaHeight - scaled.getHeight()) / 2;
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < cols; column++) {
                PuzzlePiece piece = new PuzzlePiece(this);
                piece.setKeyId(pieces.size() + 1);
                piece.setPieceLevel(level);
                piece.row = row;
                piece.column = column;
                piece.offsetX = tab;
                piece.offsetY = tab;
                piece.originSizeX = cellWidth;
                piece.originSizeY = cellHeight;
                piece.setPieceWidth(cellWidth + 2 * tab);
                piece.setPieceHeight(cellHeight + 2 * tab);
                piece.setxCoord(left + column * cellWidth - tab);
                piece.setyCoord(top + row * cellHeight - tab);
                piece.setImageBitmap(drawPiece(scaled, piece));
                pieces.add(piece);
            }
        }
    }

    private Bitmap drawPiece(Bitmap scaled, PuzzlePiece piece) {
        Bitmap image = Bitmap.createBitmap(piece.getPieceWidth(), piece.getPieceHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        matrix.setTranslate(piece.offsetX - piece.column * piece.originSizeX, piece.offsetY - piece.row * piece.originSizeY);
        shader.setLocalMatrix(matrix);
        fill.setShader(shader);
        Paint hole = new Paint(Paint.ANTI_ALIAS_FLAG);
        hole.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        int right = piece.offsetX + piece.originSizeX;
        int bottom = piece.offsetY + piece.originSizeY;
        canvas.drawRect(piece.offsetX, piece.offsetY, right, bottom, fill);
        boolean sideTabs = (piece.row + piece.column) % 2 == 0;
        float reach = TAB_REACH * piece.offsetX;
        float radius = TAB_RADIUS * piece.offsetX;
        float middleX = piece.offsetX + piece.originSizeX / 2f;
        float middleY = piece.offsetY + piece.originSizeY / 2f;
        if (piece.column > 0) {
            canvas.drawCircle(sideTabs ? piece.offsetX - reach : piece.offsetX + reach, middleY, radius, sideTabs ? fill : hole);
        }
        if (piece.column < cols - 1) {
            canvas.drawCircle(sideTabs ? right + reach : right - reach, middleY, radius, sideTabs ? fill : hole);
        }
        if (piece.row > 0) {
            canvas.drawCircle(middleX, sideTabs ? piece.offsetY + reach : piece.offsetY - reach, radius, sideTabs ? hole : fill);
        }
        if (piece.row < rows - 1) {
            canvas.drawCircle(middleX, sideTabs ? bottom - reach : bottom + reach, radius, sideTabs ? hole : fill);
        }
        return image;
    }

    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        private float lastX;
        private float lastY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            PuzzlePiece piece = (PuzzlePiece) v;
            // A piece in place lets the touch through to the pieces under it.
            if (!piece.isCanMove()) return false;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getRawX();
                    lastY = event.getRawY();
                    for (PuzzlePiece member : groupOf(piece)) member.bringToFront();
                    break;
                case MotionEvent.ACTION_MOVE:
                    int dx = (int) (event.getRawX() - lastX);
                    int dy = (int) (event.getRawY() - lastY);
                    moveBy(groupOf(piece), dx, dy);
                    lastX += dx;
                    lastY += dy;
                    break;
                case MotionEvent.ACTION_UP:
                    dropPiece(piece);
                    break;
            }
            return true;
        }
    };

    /**
     * The pieces that move with this one: its group, or the piece alone when its group id is 0.
     */
    private List<PuzzlePiece> groupOf(PuzzlePiece piece) {
        List<PuzzlePiece> group = new ArrayList<>();
        for (PuzzlePiece other : pieces) {
            if (other == piece || (piece.getGroupId() > 0 && other.getGroupId() == piece.getGroupId())) {
                group.add(other);
            }
        }
        return group;
    }

    private void moveBy(List<PuzzlePiece> group, int dx, int dy) {
        for (PuzzlePiece member : group) {
            RelativeLayout.LayoutParams lParam = member.getlParam();
            lParam.leftMargin += dx;
            lParam.topMargin += dy;
            member.setLayoutParams(lParam);
        }
    }

    private void dropPiece(PuzzlePiece piece) {
        List<PuzzlePiece> group = groupOf(piece);
        RelativeLayout.LayoutParams lParam = piece.getlParam();
        boolean placed = false;
        if (Math.hypot(piece.getxCoord() - lParam.leftMargin, piece.getyCoord() - lParam.topMargin) <= piece.getTolerance()) {
            // In place: the piece and its group lock there.
            moveBy(group, piece.getxCoord() - lParam.leftMargin, piece.getyCoord() - lParam.topMargin);
            for (PuzzlePiece member : group) member.setCanMove(false);
            Sound.playSound(Sound.getMap().get("chpok"));
            placed = true;
        } else {
            PuzzlePiece neighbour = findNeighbour(piece);
            if (neighbour != null) {
                // Set against the neighbour, and the two groups become one.
                RelativeLayout.LayoutParams nParam = neighbour.getlParam();
                moveBy(group, nParam.leftMargin + piece.getxCoord() - neighbour.getxCoord() - lParam.leftMargin,
                        nParam.topMargin + piece.getyCoord() - neighbour.getyCoord() - lParam.topMargin);
                int groupId = neighbour.getGroupId() > 0 ? neighbour.getGroupId()
                        : piece.getGroupId() > 0 ? piece.getGroupId() : nextGroupId();
                group.addAll(groupOf(neighbour));
                for (PuzzlePiece member : group) member.setGroupId(groupId);
                Sound.playSound(Sound.getMap().get("chpok"));
            }
        }
        for (PuzzlePiece member : group) {
            member.setLastLeftMargin(member.getlParam().leftMargin);
            member.setLastTopMargin(member.getlParam().topMargin);
            db.updatePuzzlePiece(member);
        }
        if (placed && db.getPuzzlePiecesCantMove() == db.getPuzzlePiecesCount()) {
            // Solved: the level is cleared, so its next choice asks for a piece count again.
            Sound.playSound(Sound.getMap().get("win"));
            db.deleteAll();
        }
    }

    /**
     * A movable neighbour of another group, in the piece's row or column, that the piece was
     * dropped within tolerance of where it belongs beside; null if there is none.
     */
    private PuzzlePiece findNeighbour(PuzzlePiece piece) {
        RelativeLayout.LayoutParams lParam = piece.getlParam();
        List<PuzzlePiece> group = groupOf(piece);
        for (PuzzlePiece other : pieces) {
            if (group.contains(other) || !other.isCanMove()
                    || Math.abs(other.row - piece.row) + Math.abs(other.column - piece.column) != 1) continue;
            RelativeLayout.LayoutParams oParam = other.getlParam();
            double distance = Math.hypot(lParam.leftMargin - oParam.leftMargin - (piece.getxCoord() - other.getxCoord()),
                    lParam.topMargin - oParam.topMargin - (piece.getyCoord() - other.getyCoord()));
            if (distance <= piece.getTolerance()) return other;
        }
        return null;
    }

    private int nextGroupId() {
        int max = 0;
        for (PuzzlePiece piece : pieces) max = Math.max(max, piece.getGroupId());
        return max + 1;
    }
}
