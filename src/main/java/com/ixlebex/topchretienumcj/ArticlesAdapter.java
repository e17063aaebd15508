/*
 * Binds a list of Article objects to RecyclerView cards that show the personalized title, a French
 * long date, the header image loaded by Picasso and a "new" marker. The marker relies on a
 * SharedPreferences file in which openDetails records the guid of each article the user taps.
 * onBindViewHolder shows the marker only for articles published today whose guid is not yet
 * recorded. Taps reach openDetails through the view holder, and openDetails also opens the viewer
 * and logs an analytics event.
 */
package com.ixlebex.topchretienumcj;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ArticlesAdapter extends RecyclerView.Adapter<ArticlesAdapter.ArticleViewHolder>
{
    private final List<Article> articleList;
    private SimpleDateFormat df;
    private SharedPreferences preferences;

    public ArticlesAdapter(List<Article> articleList)
    {
        this.articleList = articleList;
        // Full French day and month names rendered in the Brussels time zone regardless of the
        // device zone; French names come out lowercase, hence capitalizeFirstLetters on each bound
        // date.
        df = new SimpleDateFormat("EEEE dd MMMM yyyy", Locale.FRENCH);
        df.setTimeZone(TimeZone.getTimeZone("Europe/Brussels"));
    }

    @Override
    public ArticleViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_pager, parent, false);
        return new ArticleViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ArticleViewHolder holder, int position)
    {
        Article article = articleList.get(position);
        final Context context = holder.txtDate.getContext();
        // The preferences field is set on every bind and later used by openDetails; a tap can only
        // come from a bound holder, so it is set before openDetails runs.
        preferences = context.getSharedPreferences("PREF_NEW", Context.MODE_PRIVATE);

        if (article != null){
            String username = SettingsUtil.getUserFirstName(context);

            holder.txtTitle.setText(article.personalizedTitle(username));
            String dstr = (article.pubDate == null) ? "" : df.format(article.pubDate);
            dstr = capitalizeFirstLetters(dstr);
            holder.txtDate.setText(dstr);

            Picasso.with(context)
                    .load(article.bigImage)
                    .placeholder(R.drawable.ic_cloud_off_black)
                    .into(holder.imgSquareImage);

            // isToday compares against the device's current day, while the displayed date uses
            // Brussels time.
            if(article.pubDate != null && DateUtils.isToday(article.pubDate.getTime())) {
                // A stored value under the guid key means the article was already opened.
                if(preferences.getString(article.guid,null)==null) {
                    holder.txtNew.setVisibility(View.VISIBLE);
                    holder.viewRedLine.setVisibility(View.VISIBLE);
                }else{
                    holder.txtNew.setVisibility(View.GONE);
                    holder.viewRedLine.setVisibility(View.GONE);
                }
            }else{
                holder.txtNew.setVisibility(View.GONE);
                holder.viewRedLine.setVisibility(View.GONE);
            }
        }else{
            // A null list entry only gets the placeholder image.
            Picasso.with(context)
                    .load(R.drawable.ic_cloud_off_black)
                    .into(holder.imgSquareImage);
        }
    }

    /**
     * Refills the list passed to the constructor in place, so the caller's list object changes
     * too; the RecyclerView is not notified here.
     */
    public void setArticleList(List<Article> list){
        this.articleList.clear();
        this.articleList.addAll(list);
    }

    @Override
    public int getItemCount()
    {
        return articleList.size();
    }

    private void openDetails(Context context, int position)
    {
        Article article = articleList.get(position);
        ViewerActivity.openToArticle(context, article);

        Bundle bundle = new Bundle();
        bundle.putString("item_id", article.dateForLogging());
        TrackingUtil.event("UMCJ", "Article_Tap", bundle);

        // Stores the guid under its own key so the next bind of this article hides the new marker.
        preferences.edit().putString(article.guid,article.guid).apply();
    }

    class ArticleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {

        ImageView imgSquareImage;
        TextView txtTitle;
        TextView txtDate;
        TextView txtNew;
        View viewRedLine;

        ArticleViewHolder(View v)
        {
            super(v);
            imgSquareImage= v.findViewById(R.id.squareImage);
            txtTitle = v.findViewById(R.id.txt_title);
            txtDate = v.findViewById(R.id.txt_date);
            txtNew= v.findViewById(R.id.txt_new);
            viewRedLine=v.findViewById(R.id.red_line);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v)
        {
            // NO_POSITION occurs when the item was removed or the data changed before layout ran
            // again; the tap is then ignored.
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                openDetails(v.getContext(), getAdapterPosition());
            }
        }
    }

    @NonNull
    public static String capitalizeFirstLetters(String in) {
        if(!TextUtils.isEmpty(in)) {
            String[] arr = in.split(" ");
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < arr.length; i++) {
                sb.append(arr[i].substring(0, 1).toUpperCase()).append(arr[i].substring(1));
                if (i < arr.length - 1) {
                    sb.append(" ");
                }
            }
            return sb.toString();
        }

        return in;
    }

}
