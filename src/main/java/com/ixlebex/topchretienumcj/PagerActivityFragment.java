/*
 * Shows one article as a page. The fragment is created with a guid argument and finds the matching
 * Article in onCreate. When its view is built it fills the title, date, image and a "new" badge.
 * Tapping the page opens the article viewer, logs an analytics event and records the guid in the
 * PREF_NEW preferences; checkIfNew reads those preferences on each resume to decide whether the
 * badge shows. A local "SettingsChangedIntent" broadcast re-runs updateTitle so a changed first
 * name appears at once. In portrait, three layout listeners share one HeightWrapper and hide the
 * title once title plus date no longer fit their container.
 */
package com.ixlebex.topchretienumcj;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ObjectsCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class PagerActivityFragment extends Fragment {

    private TextView mTitleView;
    private TextView mDateView;
    public static final String ARG_GUID = "guid";
    /**
     * Stays null when no loaded article has the guid, and every method checks for that before
     * using it.
     */
    private Article mArticle;
    private TextView mNew;
    /**
     * Used as a set of read guids: a key that is present means the article was tapped, and its
     * value is the guid itself.
     */
    private SharedPreferences preferences;

    /**
     * Only title and date are rebuilt on a settings change, because the title is personalized with
     * the user's first name.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTitle();
        }
    };

    /**
     * The guid goes into the arguments bundle rather than a field, so the platform can hand it
     * back when it recreates the fragment.
     */
    public static PagerActivityFragment create(String guid) {
        PagerActivityFragment fragment = new PagerActivityFragment();
        Bundle args = new Bundle();
        args.putString(ARG_GUID, guid);
        fragment.setArguments(args);
        return fragment;
    }

    private View mRedLine;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getActivity().getSharedPreferences(TrackingUtil.PREF_NEW, Context.MODE_PRIVATE);


        String guid = getArguments().getString(ARG_GUID);
        // TODO perhaps the articles should be stored as a HashMap for faster retrieval
        List<Article> articles = Article.loadArticles(getContext());
        // The loop does not stop at a match, so with duplicate guids the last article wins; with
        // no match mArticle stays null.
        for(Article article : articles) {
            if(ObjectsCompat.equals(article.guid, guid)) {
                mArticle = article;
            }
        }

        // Registered here and removed in onDestroy, so the receiver lives as long as the fragment
        // rather than its view.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(
                mBroadcastReceiver, new IntentFilter("SettingsChangedIntent"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(
                mBroadcastReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_pager, container, false);

        mTitleView = rootView.findViewById(R.id.txt_title);
        mDateView = rootView.findViewById(R.id.txt_date);
        mNew = rootView.findViewById(R.id.txt_new);
        mRedLine = rootView.findViewById(R.id.red_line);
        // The view fields must be assigned before updateTitle and checkIfNew, which write into
        // them.
        updateTitle();

        checkIfNew();
        checkHeightOfTitleContainer(rootView);



        ImageView imageView = rootView.findViewById(R.id.squareImage);
        // Without an article only the placeholder drawable is loaded, so the image slot still
        // shows something.
        if(mArticle!= null) {
            Picasso.with(getContext()).load(mArticle.bigImage).placeholder(R.drawable.ic_cloud_off_black).into(imageView);
        }
        else {
            Picasso.with(getContext()).load(R.drawable.ic_cloud_off_black).into(imageView);
        }

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mArticle != null) {
                    ViewerActivity.openToArticle(getContext(), mArticle);
                    // Send analytics event
                    Bundle bundle = new Bundle();
                    // The logged item id is the article's dateForLogging value, not its guid.
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID,  mArticle.dateForLogging());
                    TrackingUtil.event("UMCJ", "Article_Tap", bundle);

                    // Mark as read
                    preferences = getActivity().getSharedPreferences(TrackingUtil.PREF_NEW, Context.MODE_PRIVATE);
                    // Storing the guid under its own key marks the article read; checkIfNew only
                    // tests for a non-null value, so the badge hides on the next resume.
                    preferences.edit().putString(mArticle.guid, mArticle.guid).apply();
                }
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Running again on resume hides the badge after the user comes back from the viewer.
        checkIfNew();
    }

    private void checkHeightOfTitleContainer(ViewGroup rootView) {
        // Only portrait is checked, so in landscape the title is always left visible.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            final View titleContainer = rootView.findViewById(R.id.container_title);

            // Each listener fills one height and removes itself after its first callback; only the
            // call that comes last sees all three filled and can hide the title.
            final HeightWrapper heights = new HeightWrapper();
            if (titleContainer.getViewTreeObserver().isAlive()) {
                titleContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        titleContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        heights.heightContainer = titleContainer.getHeight();

                        tryHideTitleIfNeeded(heights);
                    }
                });
            }

            if (mTitleView.getViewTreeObserver().isAlive()) {
                mTitleView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        mTitleView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        heights.heightTitle = mTitleView.getHeight();

                        tryHideTitleIfNeeded(heights);
                    }
                });
            }

            if (mDateView.getViewTreeObserver().isAlive()) {
                mDateView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        mDateView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        heights.heightDate = mDateView.getHeight();

                        tryHideTitleIfNeeded(heights);
                    }
                });
            }
        }
    }

    public void tryHideTitleIfNeeded(HeightWrapper heights) {
        if (heights.isFilled()) {
            // Example: container 300 px, title 220 and date 90 gives 310 >= 300, so the title
            // becomes GONE; a 200 px title gives 290 and stays. Nothing here makes the title
            // visible again.
            if (heights.heightTitle + heights.heightDate >= heights.heightContainer ) {
                mTitleView.setVisibility(View.GONE);
            }
        }
    }

    private void checkIfNew() {
        if(mArticle != null) {
            // Only articles published today, in the device's time zone, can show the badge; older
            // ones always hide it.
            if (mArticle.pubDate != null && DateUtils.isToday(mArticle.pubDate.getTime())) {

                // A null value means this guid was never stored, so the article has not been
                // tapped yet.
                String readGuid = preferences.getString(mArticle.guid, null);
                if(readGuid == null){
                    mNew.setVisibility(View.VISIBLE);
                    mRedLine.setVisibility(View.VISIBLE);
                }
                else {
                    mNew.setVisibility(View.GONE);
                    mRedLine.setVisibility(View.GONE);
                }
            }
            else {
                mNew.setVisibility(View.GONE);
                mRedLine.setVisibility(View.GONE);
            }
        }
    }


    /**
     * refreshes the title label in the UI
     */
    private void updateTitle() {
        // Both texts are cleared rather than keeping whatever the layout holds.
        if (mArticle == null) {
            mTitleView.setText("");
            mDateView.setText("");
            return;
        }

        String username = SettingsUtil.getUserFirstName(getContext());

        mTitleView.setText(mArticle.personalizedTitle(username));

        // prints the date in this format:
        // Mercredi 21 octobre 2015
        SimpleDateFormat df = new SimpleDateFormat("EEEE dd MMMM yyyy", Locale.FRENCH);
        // The date always uses French names and Brussels time, whatever the device's locale or
        // zone.
        df.setTimeZone(TimeZone.getTimeZone("Europe/Brussels"));

        // Example: "mercredi 21 octobre 2015" becomes "Mercredi 21 Octobre 2015", since every word
        // is capitalized, the month included.
        String date = (mArticle.pubDate == null) ? "" : capitalizeFirstLetters(df.format(mArticle.pubDate));
        mDateView.setText(date);

    }

    @NonNull
    private String capitalizeFirstLetters(String in) {
        // A null or empty input is returned unchanged.
        if (!TextUtils.isEmpty(in)) {
            String[] split = in.split(" ");
            StringBuilder stringBuilder  = new StringBuilder();
            for (int index = 0; index < split.length; index++) {
                String word = split[index];
                // Each space-separated word gets its first character upper-cased and keeps the
                // rest as is.
                stringBuilder.append(word.substring(0, 1).toUpperCase()).append(word.substring(1));
                if (index < split.length - 1){
                    stringBuilder.append(" ");
                }
            }
            in = stringBuilder.toString();
        }
        return in;
    }

    /**
     * -1 marks a height that has not been measured; isFilled is true only once all three listeners
     * have written.
     */
    public static class HeightWrapper {
        int heightContainer = -1;
        int heightTitle = -1;
        int heightDate = -1;


        public boolean isFilled(){
            return heightContainer != -1 && heightTitle != -1 && heightDate != -1;
        }
    }
}
