/*
 * Parsed from the server's list items or built field by field through the public constructor and
 * setters, then passed between screens as a Parcelable. Only the parcel carries action; parse
 * never reads it, so a freshly parsed paper has action 0.
 */
package com.prisanex.ccas.model.dto;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * A wallpaper as the server lists it. action is the my_paper flag: 0 normal, 1 to add on the
 * server, 2 to delete there.
 */
public class WallpaperDTO implements Parcelable {

    private String id;
    private String name;
    private String photoUrl;
    private String thumbUrl;
    private int score;
    private long timestamp;
    private int action;

    public static WallpaperDTO parse(JSONObject json) throws Exception {
        WallpaperDTO dto = new WallpaperDTO();
        // id is required and a missing one fails the parse; missing strings become empty and
        // missing numbers 0.
        dto.id = json.getString("id");
        dto.name = json.optString("name");
        dto.photoUrl = json.optString("photoUrl");
        dto.thumbUrl = json.optString("thumbUrl");
        dto.score = json.optInt("score");
        dto.timestamp = json.optLong("timestamp");
        return dto;
    }

    public WallpaperDTO() {
    }

    private WallpaperDTO(Parcel in) {
        // Reads in exactly the order writeToParcel writes: four strings, score, timestamp, action;
        // changing one side without the other shifts every later field.
        id = in.readString();
        name = in.readString();
        photoUrl = in.readString();
        thumbUrl = in.readString();
        score = in.readInt();
        timestamp = in.readLong();
        action = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(photoUrl);
        dest.writeString(thumbUrl);
        dest.writeInt(score);
        dest.writeLong(timestamp);
        dest.writeInt(action);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses CREATOR to rebuild instances from a parcel; newArray serves typed arrays.
     */
    public static final Creator<WallpaperDTO> CREATOR = new Creator<WallpaperDTO>() {
        @Override
        public WallpaperDTO createFromParcel(Parcel in) {
            return new WallpaperDTO(in);
        }

        @Override
        public WallpaperDTO[] newArray(int size) {
            return new WallpaperDTO[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    /**
     * score has no setter, so only parse or a parcel sets it.
     */
    public int getScore() {
        return score;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * MyPaperAction treats any value other than 1 as a delete, so a stray value removes the
     * favourite.
     */
    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }
}
