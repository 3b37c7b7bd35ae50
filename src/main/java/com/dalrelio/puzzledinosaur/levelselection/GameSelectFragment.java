/*
 * Builds each level page by reading the level pictures from assets, scaling each one to half the
 * pager's width with its height kept in proportion, and handing the thumbnails to a GridView
 * through an inline adapter. The level numbers and the thumbnails are added to their lists
 * together, so grid position n maps to both the n-th thumbnail and its level number, which is also
 * the item id. A tap forwards that number to the hosting activity.
 */
package com.dalrelio.puzzledinosaur.levelselection;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.dalrelio.puzzledinosaur.MainActivity;
import com.dalrelio.puzzledinosaur.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of the level screen: a grid of up to four levels, page p holding levels 4p+1 to 4p+4
 * that exist in assets/img. A tap tells the activity the level number.
 */
public class GameSelectFragment extends Fragment {
    private static final String ARG_PAGE = "page";
    public static final int LEVELS_PER_PAGE = 4;

    /**
     * The page number travels in the arguments bundle, which the fragment manager keeps when it
     * recreates the fragment, so onCreateView reads it back from there.
     */
    public static GameSelectFragment newInstance(int page) {
        GameSelectFragment fragment = new GameSelectFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GridView gridView = (GridView) inflater.inflate(R.layout.fragment_game_select, container, false);
        // For page 1 this gives 5, so the loop below tries levels 5 to 8 and stops early at
        // MainActivity.LEVELS_COUNT.
        int first = requireArguments().getInt(ARG_PAGE) * LEVELS_PER_PAGE + 1;
        final List<Integer> levels = new ArrayList<>();
        final List<Bitmap> thumbnails = new ArrayList<>();
        // Two thumbnails a row fill the pager's width.
        final int thumbWidth = (int) (MainActivity.pagerWidth / 2);
        for (int level = first; level < first + LEVELS_PER_PAGE && level <= MainActivity.LEVELS_COUNT; level++) {
            try (InputStream in = MainActivity.getAm().open("img/" + level + ".jpg")) {
                Bitmap picture = BitmapFactory.decodeStream(in);
                // Integer math keeps the picture's aspect ratio: a 400 x 300 picture at a
                // thumbnail width of 200 gives a height of 150.
                int thumbHeight = thumbWidth * picture.getHeight() / picture.getWidth();
                thumbnails.add(Bitmap.createScaledBitmap(picture, thumbWidth, thumbHeight, true));
                levels.add(level);
            } catch (IOException e) {
                // A level whose file cannot be opened is skipped before either list grows, so the
                // two lists stay the same length.
                Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        gridView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return levels.size();
            }

            @Override
            public Object getItem(int position) {
                return levels.get(position);
            }

            @Override
            public long getItemId(int position) {
                // The id is the level number, not the position; the tests find a page by reading
                // the id of its first item.
                return levels.get(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView imageView = convertView == null ? new ImageView(parent.getContext()) : (ImageView) convertView;
                Bitmap thumbnail = thumbnails.get(position);
                // Layout params are set on every call, reused views included, because thumbnails
                // of different pictures can have different heights.
                imageView.setLayoutParams(new AbsListView.LayoutParams(thumbWidth, thumbnail.getHeight()));
                imageView.setImageBitmap(thumbnail);
                return imageView;
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // The host activity must implement OnGVItemClickListener, or the cast fails when a
            // level is tapped.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((OnGVItemClickListener) requireActivity()).OnGVItemClick(String.valueOf(levels.get(position)));
            }
        });
        return gridView;
    }
}
