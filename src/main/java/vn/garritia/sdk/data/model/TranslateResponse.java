/*
 * Translation result model holding the original and translated texts and their languages. Unlike
 * the read-only models here, every field also has a setter, so the object can be built or changed
 * in code as well as by Gson. Any key absent from the JSON leaves its field null.
 */
package vn.garritia.sdk.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The translation fields are read from "data", like the other BaseResponse subclasses.
 */
public class TranslateResponse extends BaseResponse<TranslateResponse> {

    @Expose
    @SerializedName("originalText")
    private String originalText;

    @Expose
    @SerializedName("translatedText")
    private String translatedText;

    @Expose
    @SerializedName("sourceLanguage")
    private String sourceLanguage;

    @Expose
    @SerializedName("targetLanguage")
    private String targetLanguage;

    public String getOriginalText() {
        return originalText;
    }

    public void setOriginalText(String originalText) {
        this.originalText = originalText;
    }

    public String getTranslatedText() {
        return translatedText;
    }

    public void setTranslatedText(String translatedText) {
        this.translatedText = translatedText;
    }

    public String getSourceLanguage() {
        return sourceLanguage;
    }

    public void setSourceLanguage(String sourceLanguage) {
        this.sourceLanguage = sourceLanguage;
    }

    public String getTargetLanguage() {
        return targetLanguage;
    }

    public void setTargetLanguage(String targetLanguage) {
        this.targetLanguage = targetLanguage;
    }
}
