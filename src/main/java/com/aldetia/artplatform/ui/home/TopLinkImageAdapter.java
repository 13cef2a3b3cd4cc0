/*
 * Banner adapter that shows each TopLinkModel as a full-size ImageView, loading the image from its
 * URL on a new background thread for each bind. The loaded Bitmap comes back through a Handler,
 * and a per-holder token discards results meant for an earlier bind of a recycled holder.
 */
package com.aldetia.artplatform.ui.home;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldetia.artplatform.ui.model.TopLinkModel;
import com.aldetia.artplatform.ui.utils.Tools;
import com.youth.banner.adapter.BannerAdapter;

import java.util.ArrayList;
import java.util.List;

public class TopLinkImageAdapter extends BannerAdapter<TopLinkModel, TopLinkImageAdapter.BannerViewHolder> {

    public TopLinkImageAdapter(List<TopLinkModel> imageList) {
        super(imageList);
    }

    @Override
    public BannerViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        ImageView imageView = new ImageView(parent.getContext());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // FIT_XY stretches the bitmap to fill the banner without keeping its aspect ratio.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        return new BannerViewHolder(imageView);
    }

    @Override
    public void onBindView(BannerViewHolder holder, TopLinkModel data, int position, int size) {
        // The fresh list serves as a token for this bind. The handler applies the bitmap only if
        // the holder still points at this same list, so a slower load for an item the holder
        // showed earlier is dropped.
        List<Bitmap> list = new ArrayList<>();
        holder.pending = list;

        // The no-argument Handler binds to the looper of the thread running onBindView, so
        // handleMessage runs on that thread.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // 在这里更新UI
                if (holder.pending == list) {
                    holder.imageView.setImageBitmap(list.get(0));
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                // 在这里进行耗时操作，例如从网络加载图片
                Bitmap bitmap = Tools.getBitmapFromURL(data.getImgUrl());
                Message msg = new Message();
                // The bitmap is added before the message is sent, so the handler finds it at index
                // 0.
                list.add(bitmap);
                handler.sendMessage(msg);
            }
        }).start();
    }

    class BannerViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        List<Bitmap> pending;

        public BannerViewHolder(ImageView view) {
            super(view);
            this.imageView = view;
        }
    }
}
