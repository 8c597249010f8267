/*
 * Holds one content's fields as private values, each with a getter and a setter, plus a growing
 * list of subtitle entries. Nothing is computed or checked, so every value reads back exactly as
 * it was set. A new instance has null strings, 0 numbers, false flags, uriIndex -1 and an empty
 * subtitle list.
 */
package com.bratetix.sdk.media.content;

import java.util.ArrayList;
import java.util.List;

/**
 * A media content's information, as the engine reports it for the media playing and as the storage
 * keeps it for downloaded content. uriIndex is the content's position in the storage's download
 * list (-1 when it is not downloaded).
 */
public class BratetixContent {

    /**
     * One subtitle entry with public, mutable fields. Here it is created only by addSubtitleInfo,
     * with no check for null or empty values.
     */
    public static class SubtitleInfo {
        public String name;
        public String url;
        public String languageCode;
    }

    private String mCompany;
    private String mCourse;
    private String mSubCourse;
    private String mTeacher;
    private String mThumbnailPath;
    private String mScreenShotPath;
    private String mMediaContentKey;
    private String mMediaContentKeyMD5;
    private String mSynopsis;
    /**
     * These ints start at 0, and no setter bounds them, so negative or out-of-range values are
     * kept as given.
     */
    private int mPlaytime;
    private int mDuration;
    private int mDownloadPercent;
    private boolean mVmCheck;
    private String mMediaUrl;
    private int mPlaySectionStart;
    private int mPlaySectionEnd;
    private boolean mDisablePlayRate;
    private int mSeekableEnd;
    private boolean mForceNScreen;
    private boolean mMute;
    private boolean mDisableTvOut;
    private boolean mIntro;
    private boolean mSeekable;
    private int mSkipSec;
    private boolean mLive;
    private boolean mHasWaterMark;
    private String mSkinString;
    /**
     * Starts at -1, so a fresh object reads as not downloaded until something sets an index.
     */
    private int mUriIndex = -1;
    /**
     * Created with the object and never replaced, so getSubtitleInfo always returns this same
     * list.
     */
    private List<SubtitleInfo> mSubtitleInfo = new ArrayList<SubtitleInfo>();

    public String getCompany() {
        return mCompany;
    }

    public void setCompany(String company) {
        mCompany = company;
    }

    public String getCourse() {
        return mCourse;
    }

    public void setCourse(String course) {
        mCourse = course;
    }

    public String getSubCourse() {
        return mSubCourse;
    }

    public void setSubCourse(String subCourse) {
        mSubCourse = subCourse;
    }

    /**
     * Reads the value stored by setTeacher.
     */
    public String getTeachar() {
        return mTeacher;
    }

    public void setTeacher(String teacher) {
        mTeacher = teacher;
    }

    public String getThumbnailPath() {
        return mThumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        mThumbnailPath = thumbnailPath;
    }

    public String getScreenShotPath() {
        return mScreenShotPath;
    }

    public void setScreenShotPath(String screenShotPath) {
        mScreenShotPath = screenShotPath;
    }

    public String getMediaContentKey() {
        return mMediaContentKey;
    }

    public void setMediaContentKey(String mediaContentKey) {
        mMediaContentKey = mediaContentKey;
    }

    public String getMediaContentKeyMD5() {
        return mMediaContentKeyMD5;
    }

    public void setMediaContentKeyMD5(String mediaContentKeyMD5) {
        mMediaContentKeyMD5 = mediaContentKeyMD5;
    }

    public String getSynopsis() {
        return mSynopsis;
    }

    public void setSynopsis(String synopsis) {
        mSynopsis = synopsis;
    }

    public int getPlaytime() {
        return mPlaytime;
    }

    public void setPlaytime(int playtime) {
        mPlaytime = playtime;
    }

    public int getDuration() {
        return mDuration;
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }

    public int getDownloadPercent() {
        return mDownloadPercent;
    }

    public void setDownloadPercent(int downloadPercent) {
        mDownloadPercent = downloadPercent;
    }

    public boolean isVmCheck() {
        return mVmCheck;
    }

    public void setVmCheck(boolean vmCheck) {
        mVmCheck = vmCheck;
    }

    public String getMediaUrl() {
        return mMediaUrl;
    }

    public void setMediaUrl(String mediaUrl) {
        mMediaUrl = mediaUrl;
    }

    public int getPlaySectionStart() {
        return mPlaySectionStart;
    }

    public void setPlaySectionStart(int playSectionStart) {
        mPlaySectionStart = playSectionStart;
    }

    public int getPlaySectionEnd() {
        return mPlaySectionEnd;
    }

    public void setPlaySectionEnd(int playSectionEnd) {
        mPlaySectionEnd = playSectionEnd;
    }

    /**
     * Boolean getters here use both get and is prefixes; check the exact name before calling one
     * or adding a field.
     */
    public boolean getDisablePlayRate() {
        return mDisablePlayRate;
    }

    public void setDisablePlayRate(boolean disablePlayRate) {
        mDisablePlayRate = disablePlayRate;
    }

    public int getSeekableEnd() {
        return mSeekableEnd;
    }

    public void setSeekableEnd(int seekableEnd) {
        mSeekableEnd = seekableEnd;
    }

    public boolean getForceNScreen() {
        return mForceNScreen;
    }

    public void setForceNScreen(boolean forceNScreen) {
        mForceNScreen = forceNScreen;
    }

    public boolean getMute() {
        return mMute;
    }

    public void setMute(boolean mute) {
        mMute = mute;
    }

    public boolean getDisableTvOut() {
        return mDisableTvOut;
    }

    public void setDisableTvOut(boolean disableTvOut) {
        mDisableTvOut = disableTvOut;
    }

    public boolean isIntro() {
        return mIntro;
    }

    public void setIntro(boolean intro) {
        mIntro = intro;
    }

    public boolean getSeekable() {
        return mSeekable;
    }

    public void setSeekable(boolean seekable) {
        mSeekable = seekable;
    }

    public int getSkipSec() {
        return mSkipSec;
    }

    public void setSkipSec(int skipSec) {
        mSkipSec = skipSec;
    }

    public boolean isLive() {
        return mLive;
    }

    public void setLive(boolean live) {
        mLive = live;
    }

    public boolean getHasWaterMark() {
        return mHasWaterMark;
    }

    public void setHasWaterMark(boolean hasWaterMark) {
        mHasWaterMark = hasWaterMark;
    }

    public String getSkinString() {
        return mSkinString;
    }

    public void setSkinString(String skinString) {
        mSkinString = skinString;
    }

    public int getUriIndex() {
        return mUriIndex;
    }

    /**
     * Accepts any int; nothing ties it to the size of the storage's download list.
     */
    public void setUriIndex(int uriIndex) {
        mUriIndex = uriIndex;
    }

    /**
     * Appends in call order. Duplicates and null arguments are stored as given, so the list holds
     * one entry per call.
     */
    public void addSubtitleInfo(String name, String url, String languageCode) {
        SubtitleInfo info = new SubtitleInfo();
        info.name = name;
        info.url = url;
        info.languageCode = languageCode;
        mSubtitleInfo.add(info);
    }

    /**
     * Returns the live list, not a copy; a caller that adds or removes entries changes this
     * content's subtitles.
     */
    public List<SubtitleInfo> getSubtitleInfo() {
        return mSubtitleInfo;
    }
}
