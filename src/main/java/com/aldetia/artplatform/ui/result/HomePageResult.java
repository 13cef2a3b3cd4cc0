/*
 * Holds the data for a home page as a tree of plain holders: BaseResult's code and message, then
 * one Data node that groups a news banner, three BannerInfo lists, core and module entries and a
 * cloud lesson URL. Each nested class only stores what its setters receive; nothing is computed or
 * checked, so every list and object is null until set and may be empty. Some classes implement
 * Serializable and some do not, which decides which parts Java serialization can write.
 */
package com.aldetia.artplatform.ui.result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HomePageResult extends BaseResult {

    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "HomePageResult{" +
                "data=" + data +
                '}';
    }

    /**
     * Not Serializable itself; among its members, only the BannerInfo and CoreList lists hold
     * Serializable elements.
     */
    public static class Data {

        private NewsBanner newsBanner;
        /**
         * bannerList, trainBannerList and performanceBannerList all hold the same BannerInfo type,
         * an image URL plus a target URL.
         */
        private List<BannerInfo> bannerList;
        private List<CoreList> coreList;
        private List<ModuleList> moduleList;
        /**
         * Declared as ArrayList rather than List, so callers get a static type that is
         * Serializable, and with Serializable BannerInfo elements the whole list can be serialized
         * as it is.
         */
        private ArrayList<BannerInfo> trainBannerList;
        private ArrayList<BannerInfo> performanceBannerList;
        /**
         * A single string with no structure; null until set.
         */
        private String cloudLessonUrl;

        public NewsBanner getNewsBanner() {
            return newsBanner;
        }

        public void setNewsBanner(NewsBanner newsBanner) {
            this.newsBanner = newsBanner;
        }

        public List<BannerInfo> getBannerList() {
            return bannerList;
        }

        public void setBannerList(List<BannerInfo> bannerList) {
            this.bannerList = bannerList;
        }

        public List<CoreList> getCoreList() {
            return coreList;
        }

        public void setCoreList(List<CoreList> coreList) {
            this.coreList = coreList;
        }

        public List<ModuleList> getModuleList() {
            return moduleList;
        }

        public void setModuleList(List<ModuleList> moduleList) {
            this.moduleList = moduleList;
        }

        public ArrayList<BannerInfo> getTrainBannerList() {
            return trainBannerList;
        }

        public void setTrainBannerList(ArrayList<BannerInfo> trainBannerList) {
            this.trainBannerList = trainBannerList;
        }

        public ArrayList<BannerInfo> getPerformanceBannerList() {
            return performanceBannerList;
        }

        public void setPerformanceBannerList(ArrayList<BannerInfo> performanceBannerList) {
            this.performanceBannerList = performanceBannerList;
        }

        public String getCloudLessonUrl() {
            return cloudLessonUrl;
        }

        public void setCloudLessonUrl(String cloudLessonUrl) {
            this.cloudLessonUrl = cloudLessonUrl;
        }

        @Override
        public String toString() {
            // Nested lists print through each element's own toString, so the output shows every
            // banner and entry in list order.
            return "Data{" +
                    "newsBanner=" + newsBanner +
                    ", bannerList=" + bannerList +
                    ", coreList=" + coreList +
                    ", moduleList=" + moduleList +
                    ", trainBannerList=" + trainBannerList +
                    ", performanceBannerList=" + performanceBannerList +
                    ", cloudLessonUrl='" + cloudLessonUrl + '\'' +
                    '}';
        }
    }

    /**
     * A one-field wrapper, so news items sit two levels down, at
     * getNewsBanner().getNewsInfoList(), and either step can be null.
     */
    public static class NewsBanner {

        private List<NewsInfo> newsInfoList;

        public List<NewsInfo> getNewsInfoList() {
            return newsInfoList;
        }

        public void setNewsInfoList(List<NewsInfo> newsInfoList) {
            this.newsInfoList = newsInfoList;
        }

        @Override
        public String toString() {
            return "NewsBanner{" +
                    "newsInfoList=" + newsInfoList +
                    '}';
        }
    }

    /**
     * A title and a URL; not Serializable, unlike BannerInfo, which shares the url field but has
     * an image URL instead of a title.
     */
    public static class NewsInfo {

        private String title;
        private String url;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        @Override
        public String toString() {
            return "NewsInfo{" +
                    "title='" + title + '\'' +
                    ", url='" + url + '\'' +
                    '}';
        }
    }

    /**
     * Implements Serializable without declaring a serialVersionUID, so the JVM derives one from
     * the class shape and any change to its fields changes that id.
     */
    public static class BannerInfo implements Serializable {

        private String imgUrl;
        private String url;

        public String getImgUrl() {
            return imgUrl;
        }

        public void setImgUrl(String imgUrl) {
            this.imgUrl = imgUrl;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        @Override
        public String toString() {
            return "BannerInfo{" +
                    "imgUrl='" + imgUrl + '\'' +
                    ", url='" + url + '\'' +
                    '}';
        }
    }

    /**
     * Shares imgUrl, bannerType, url and openBack with ModuleList and adds topLink and topUrl. The
     * two are unrelated types, so a change to one is not reflected in the other, and only this one
     * is Serializable.
     */
    public static class CoreList implements Serializable {

        private String imgUrl;
        /**
         * A primitive int, so when never set it reads 0, not null.
         */
        private int bannerType;
        private String url;
        /**
         * openBack, topLink and topUrl are kept as strings; nothing here parses them.
         */
        private String openBack;
        private String topLink;
        private String topUrl;

        public String getImgUrl() {
            return imgUrl;
        }

        public void setImgUrl(String imgUrl) {
            this.imgUrl = imgUrl;
        }

        public int getBannerType() {
            return bannerType;
        }

        public void setBannerType(int bannerType) {
            this.bannerType = bannerType;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getOpenBack() {
            return openBack;
        }

        public void setOpenBack(String openBack) {
            this.openBack = openBack;
        }

        public String getTopLink() {
            return topLink;
        }

        public void setTopLink(String topLink) {
            this.topLink = topLink;
        }

        public String getTopUrl() {
            return topUrl;
        }

        public void setTopUrl(String topUrl) {
            this.topUrl = topUrl;
        }

        @Override
        public String toString() {
            return "CoreList{" +
                    "imgUrl='" + imgUrl + '\'' +
                    ", bannerType=" + bannerType +
                    ", url='" + url + '\'' +
                    ", openBack='" + openBack + '\'' +
                    ", topLink='" + topLink + '\'' +
                    ", topUrl='" + topUrl + '\'' +
                    '}';
        }
    }

    /**
     * Same first four fields as CoreList but without topLink and topUrl, and not Serializable.
     */
    public static class ModuleList {

        private String imgUrl;
        /**
         * Reads 0 when never set, like CoreList's bannerType.
         */
        private int bannerType;
        private String url;
        private String openBack;

        public String getImgUrl() {
            return imgUrl;
        }

        public void setImgUrl(String imgUrl) {
            this.imgUrl = imgUrl;
        }

        public int getBannerType() {
            return bannerType;
        }

        public void setBannerType(int bannerType) {
            this.bannerType = bannerType;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getOpenBack() {
            return openBack;
        }

        public void setOpenBack(String openBack) {
            this.openBack = openBack;
        }

        @Override
        public String toString() {
            return "ModuleList{" +
                    "imgUrl='" + imgUrl + '\'' +
                    ", bannerType=" + bannerType +
                    ", url='" + url + '\'' +
                    ", openBack='" + openBack + '\'' +
                    '}';
        }
    }
}
