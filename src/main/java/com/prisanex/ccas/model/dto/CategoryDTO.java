/*
 * Instances come only from parse or the Parcelable CREATOR, since both constructors are private,
 * and never change afterwards because there are no setters.
 */
package com.prisanex.ccas.model.dto;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * A wallpaper category (label) with its cover image.
 */
public class CategoryDTO implements Parcelable {

    private String id;
    private String name;
    private String photoUrl;

    public static CategoryDTO parse(JSONObject json) throws Exception {
        CategoryDTO dto = new CategoryDTO();
        // id is required: a missing id throws and the whole parse fails, while a missing name or
        // photoUrl becomes an empty string.
        dto.id = json.getString("id");
        dto.name = json.optString("name");
        dto.photoUrl = json.optString("photoUrl");
        return dto;
    }

    private CategoryDTO() {
    }

    private CategoryDTO(Parcel in) {
        // Must read the fields in the same order writeToParcel writes them: id, name, photoUrl.
        id = in.readString();
        name = in.readString();
        photoUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(photoUrl);
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written to the parcel.
        return 0;
    }

    public static final Creator<CategoryDTO> CREATOR = new Creator<CategoryDTO>() {
        @Override
        public CategoryDTO createFromParcel(Parcel in) {
            return new CategoryDTO(in);
        }

        @Override
        public CategoryDTO[] newArray(int size) {
            return new CategoryDTO[size];
        }
    };

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }
}
