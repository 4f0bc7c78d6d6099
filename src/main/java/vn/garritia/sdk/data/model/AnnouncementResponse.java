/*
 * Response model whose list items are AnnouncementData records, each holding one announcement's
 * id, title, content and publish date as the server sent them.
 */
package vn.garritia.sdk.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The announcement list sits in "data"; it is null when the key is absent.
 */
public class AnnouncementResponse extends BaseResponse<List<AnnouncementResponse.AnnouncementData>> {

    /**
     * Getters only: Gson fills the fields by reflection, and a key missing from an item leaves its
     * field null. publishedDate stays the raw string and is never parsed.
     */
    public static class AnnouncementData {

        @Expose
        @SerializedName("id")
        private String id;

        @Expose
        @SerializedName("title")
        private String title;

        @Expose
        @SerializedName("content")
        private String content;

        @Expose
        @SerializedName("publishedDate")
        private String publishedDate;

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getContent() {
            return content;
        }

        public String getPublishedDate() {
            return publishedDate;
        }
    }
}
