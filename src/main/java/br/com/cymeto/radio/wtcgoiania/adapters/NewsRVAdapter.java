/*
 * Backs a RecyclerView with a mixed list: each News item becomes a row inflated from item_news,
 * and each null item a bare ProgressBar row. The adapter keeps the caller's list itself, so
 * addItem and removeItem change it and notify the view; changing the list elsewhere needs a
 * matching notify call.
 */
package br.com.cymeto.radio.wtcgoiania.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.cymeto.radio.wtcgoiania.R;
import br.com.cymeto.radio.wtcgoiania.model.News;

import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Shows the news of the list that it is given; a null item is the loading row.
 */
public class NewsRVAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_LOADING = 0;
    private static final int TYPE_NEWS = 1;

    private final List<Object> mList;
    private final Context mContext;

    public NewsRVAdapter(List<Object> list, Context context) {
        mList = list;
        mContext = context;
    }

    public void addItem(Object item) {
        mList.add(item);
        // The new item is last, so its position is size − 1; after adding to a list of 3 it is 2.
        notifyItemInserted(mList.size() - 1);
    }

    public void removeItem(int position) {
        // An int argument picks List.remove(int), removing by index; the index must be in range.
        mList.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Every non-null item is taken to be a News; onBindViewHolder casts it.
        return mList.get(position) == null ? TYPE_LOADING : TYPE_NEWS;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_LOADING) {
            // ViewHolder is abstract, hence the empty anonymous subclass.
            return new RecyclerView.ViewHolder(new ProgressBar(mContext)) {
            };
        }
        return new NewsViewHolder(
                LayoutInflater.from(mContext).inflate(R.layout.item_news, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof NewsViewHolder) {
            News news = (News) mList.get(position);
            NewsViewHolder newsHolder = (NewsViewHolder) holder;
            newsHolder.title.setText(news.ntitle);
            newsHolder.body.setText(news.nbody);
            // nimg must be non-null; when it is empty no image is requested.
            if (!news.nimg.isEmpty()) {
                Picasso.with(mContext).load(news.nimg).into(newsHolder.image);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    private static class NewsViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;
        final TextView body;

        NewsViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image_news);
            title = view.findViewById(R.id.text_news_title);
            body = view.findViewById(R.id.text_news_body);
        }
    }
}
