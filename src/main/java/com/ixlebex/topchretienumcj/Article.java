/*
 * Holds one feed item and the static routines that load, download, compare and cache the article
 * list. loadArticles reads the copy saved in the app's private storage and falls back to the XML
 * bundled in assets. Both paths parse through ArticleParser.articlesIn and turn an empty result
 * into null. downloadFeed fetches the remote feed and parses the response text. It then compares
 * the result item by item with whatever loadArticles returns and, when they differ, writes the raw
 * response over the cache file so the next load sees it.
 */
package com.ixlebex.topchretienumcj;

import android.content.Context;
import android.content.res.AssetManager;
import android.support.v4.util.ObjectsCompat;
import android.support.v4.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class Article {
    public interface refreshCacheCallback {
        void callback(int resultCode);
    };

    /**
     * Outcome codes returned as the first member of downloadFeed's Pair and passed to
     * refreshCacheCallback; FAILED covers a malformed URL, a non-200 status and unparseable or
     * empty data.
     */
    public static final Integer FETCH_RESULT_NEWDATA = 0;
    public static final Integer FETCH_RESULT_NOCHANGE = 1;
    public static final Integer FETCH_RESULT_FAILED = 2;
    public static String mTag = "Article";
    private static String mCacheTimestamp = null;

    public String title;
    public String link;
    public String guid;
    public String contentPlaintext;
    public String contentHtml;
    public String bigImage;
    public Date pubDate;

    public Article () {
    }

    /**
     * Returns null only when neither the cache file nor the bundled asset yields at least one
     * article; an empty list never comes back because loadFromFile maps it to null.
     */
    public static List<Article> loadArticles(Context context) {
        List<Article> arts;
        // load from cache first
        arts = loadFromFile(context, cachedArticlesFileName(),false);
        if ((arts == null) || (arts.size() == 0)) {
            // then, try loading from assets
            arts = loadFromFile(context, hardcodedArticlesFileName(),true);
        }
        return arts;
    }

    /**
     * Opens fname from assets when inAssets is true, otherwise from the app's private file
     * storage; a missing file yields null without any parsing.
     */
    protected static List<Article> loadFromFile(Context context, String fname, boolean inAssets) {
        InputStream stream = null;
        List<Article> arts = null;
        if (inAssets) {
            try {
                AssetManager assets = context.getAssets();
                stream = assets.open(fname);
            } catch (IOException ioe) {
                TrackingUtil.Log_e(mTag, "No asset file: "+fname);
            }
        } else {
            try {
                stream = context.openFileInput(fname);
            } catch (FileNotFoundException fnfe) {
                ;   // file doesn't exist: this is not a problem
            }
        }
        if (stream != null) {
            // read and parse the article data from the file
            try {
                // The stream is closed here after parsing succeeds and in the catch below when it
                // fails.
                arts = ArticleParser.articlesIn(stream);
                stream.close();
            } catch (IOException ioe) {
                TrackingUtil.Log_e(mTag, "Exception parsing article stream");
                try {
                    stream.close();
                } catch (IOException ioe2) {
                    ;   // can't close file; nothing to do
                }
                arts = null;
                return arts;
            }

            // An empty list is treated like a parse failure, so callers only need to test for
            // null.
            if ((arts == null) || (arts.size() == 0)) {
                // What we have read is definitely not sane
                TrackingUtil.Log_e(mTag, "Could not read artF");
                arts = null;
            }
        }
        return arts;
    }

    public static void refreshCache(final refreshCacheCallback callback) {
        if (callback != null) {
            callback.callback(FETCH_RESULT_FAILED);
        }
    }

    private static boolean dataDiffersFromCache() {
        // TODO: implement this
        return(true);
    }

    /**
     * Day/month/year string used as the item_id of the tap analytics event; empty when the item
     * had no parsable pubDate.
     */
    public String dateForLogging() {
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        return((pubDate == null) ? "" : df.format(pubDate));
    }

    /**
     * Replaces every occurrence of the literal text "Mon ami(e)" with the given name; a null or
     * empty name leaves the title as parsed.
     */
    public String personalizedTitle(String strPersonalizedUserName) {
        if(strPersonalizedUserName!=null && !strPersonalizedUserName.isEmpty()) {
            return title.replace("Mon ami(e)", strPersonalizedUserName);
        }
        return title;
    }

    public static String hardcodedArticlesFileName() {
        return("articles.xml");
    }

    public static String cachedArticlesFileName() {
        return("Cached_articles.xml");
    }

    public static String remoteArticlesFileUrl() {
        // The feed address can be overridden with the umcj.feed.url system property; otherwise the
        // built-in default is used.
        return(System.getProperty("umcj.feed.url", "https://feed.example/un-miracle-chaque-jour/apprss.xml"));
    }

    // returns a Pair
    //  - first member: one of the FETCH_RESULT_* values
    //  - second member: new data (if fetch succeeded and is valid), or null
    public static Pair<Integer, List<Article>> downloadFeed(Context context) {
        // Starts as FAILED with no data, so every early exit below reports failure.
        Pair<Integer, List<Article>> result = new Pair<>(FETCH_RESULT_FAILED, null);
        URL urlFeed = null;
        
        try {
            urlFeed = new URL(Article.remoteArticlesFileUrl());
        } catch (MalformedURLException mue) {
            mue.printStackTrace();
            return (result);
        }

        Pair<Integer,String> fetchPair = FetcherUtil.fetchUrlSync(urlFeed, null, "GET");
        Integer fetchStatus = fetchPair.first;
        // Any status other than 200 keeps the FAILED result, and the response body is not looked
        // at.
        if(fetchStatus == 200) {
            List<Article> articlesNew = parseArticlesData(fetchPair.second);
            if (articlesNew != null) {
                // got something: try to match it with the cache
                List<Article> articlesCache = loadArticles(context);
                boolean differentData = false;
                // Comparison is by position, so the same articles in a different order count as
                // new data. Example: a cache of 7 items against 8 downloaded is new data without
                // any field being checked.
                if (articlesNew.size() == articlesCache.size()) {
                    // check all the fields
                    for (int i = 0; i < articlesNew.size(); ++i) {
                        if (!articlesNew.get(i).isEqualToArticle(articlesCache.get(i))) {
                            differentData = true;
                            break;
                        }
                    }
                } else {
                    // number of articles differ
                    differentData = true;
                }

                if (differentData) {
                    // this is new data: write to cache
                    saveArticlesFile(context, cachedArticlesFileName(), fetchPair.second);
                    result = new Pair<>(FETCH_RESULT_NEWDATA, articlesNew);
                } else {
                    // NOCHANGE still carries the freshly parsed list, so callers get data whenever
                    // the fetch parsed.
                    result = new Pair<>(FETCH_RESULT_NOCHANGE, articlesNew);
                }
            }
        }
        return(result);
    }
    
    /**
     * Field-by-field equality that accepts nulls on either side (two nulls compare equal); dates
     * compare by instant. The argument itself must not be null.
     */
    public boolean isEqualToArticle(Article a) {
        return(ObjectsCompat.equals(this.title, a.title) &&
            ObjectsCompat.equals(this.link, a.link) &&
            ObjectsCompat.equals(this.guid, a.guid) &&
            ObjectsCompat.equals(this.contentPlaintext, a.contentPlaintext) &&
            ObjectsCompat.equals(this.contentHtml, a.contentHtml) &&
            ObjectsCompat.equals(this.bigImage, a.bigImage) &&
            ObjectsCompat.equals(this.pubDate, a.pubDate)
        );
    }
    
    protected static List<Article> parseArticlesData(String artData) {
        // Encodes the text with the platform default charset so the XML parser can read it as a
        // byte stream.
        InputStream stream = new ByteArrayInputStream(artData.getBytes());
        List<Article> articles = null;
        try {
            articles = ArticleParser.articlesIn(stream);
            stream.close();
        } catch (IOException ioe) {
            TrackingUtil.Log_e(mTag, "Exception parsing article stream");
            try {
                stream.close();
            } catch (IOException ioe2) {
                ;   // can't close stream; nothing to do
            }
            articles = null;
            return articles;
        }

        // Same rule as loadFromFile: an empty list is unusable, so null is returned and
        // downloadFeed keeps its FAILED result.
        if ((articles == null) || (articles.size() == 0)) {
            // What we have read is definitely not sane
            TrackingUtil.Log_e(mTag, "Bad, or empty, new articles data");
            articles = null;
        }
        return articles;
    }
    
    /**
     * Overwrites fname in private storage with newdata. Returns false if opening or writing fails,
     * after trying to close the stream.
     */
    protected static boolean saveArticlesFile(Context context, String fname, String newdata) {
        boolean result = true;
        FileOutputStream fos = null;
        try {
            fos = context.openFileOutput(fname, Context.MODE_PRIVATE);
            fos.write(newdata.getBytes());
            fos.close();
        } catch (IOException e) {
            TrackingUtil.Log_e(mTag, "Could not save "+ fname);
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ioe2) {
                    ;   // can't close file; nothing to do
                }
            }
            result = false;
        }
        return(result);
    }

}
