package com.aldetia.artplatform.ui.home;

import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldetia.artplatform.ui.result.HomePageResult;
import com.bumptech.glide.Glide;
import com.youth.banner.adapter.BannerAdapter;

import java.util.List;

/**
 * Banner adapter of the home page: each banner's image fills its page.
 */
public class ImageAdapter extends BannerAdapter<HomePageResult.BannerInfo, ImageAdapter.BannerViewHolder> {

    public ImageAdapter(List<HomePageResult.BannerInfo> bannerList) {
        super(bannerList);
    }

    @Override
    public BannerViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        ImageView imageView = new ImageView(parent.getContext());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return new BannerViewHolder(imageView);
    }

    @Override
    public void onBindView(BannerViewHolder holder, HomePageResult.BannerInfo data, int position, int size) {
        Glide.with(holder.imageView).load(data.getImgUrl()).into(holder.imageView);
    }

    static class BannerViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        BannerViewHolder(ImageView view) {
            super(view);
            this.imageView = view;
        }
    }
}
