/*
 * Carries the outcome of reading a template: template information, a list of texts, a bitmap and a
 * date. Package code creates an instance and fills it through the setters, then it can be passed
 * between Android components as a Parcelable. writeToParcel and the private Parcel constructor
 * must handle the fields in the same order (info, texts, image, date), because a Parcel is read
 * back by position.
 */
package br.gov.tordetra.lince.reader.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import br.gov.tordetra.lince.reader.model2.Template;

import java.util.Date;
import java.util.List;

/**
 * Contém o resultado da leitura de um template
 */
public final class ScanResult implements Parcelable {
    private Template info;
    private List<String> texts;
    private Bitmap image;
    private Date date;

    /**
     * Package-private, so only code in this package can create instances; every field stays null
     * until its setter is called.
     */
    ScanResult() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side without
     * the other misaligns every later read.
     */
    private ScanResult(Parcel in) {
        info = in.readParcelable(Template.class.getClassLoader());
        texts = in.createStringArrayList();
        image = in.readParcelable(Bitmap.class.getClassLoader());
        date = (Date) in.readSerializable();
    }

    /**
     * Returns the stored list itself, so changes made by the caller also change this result.
     */
    public List<String> getTexts() {
        return texts;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public void setInfo(Template info) {
        this.info = info;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setTexts(List<String> texts) {
        this.texts = texts;
    }

    /**
     * Returns the loaded image
     *
     * @return @{@link Bitmap} representing the embedded image.
     */
    public Bitmap getImage() {
        return image;
    }

    /**
     * Returns additional information about the read template
     *
     * @return @{@link Template} representing the template information
     */
    public Template getInfo() {
        return info;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeParcelable(info, flags);
        parcel.writeStringList(texts);
        parcel.writeParcelable(image, flags);
        parcel.writeSerializable(date);
    }

    /**
     * The Parcelable contract needs this public static CREATOR field, which Android uses to
     * rebuild single ScanResult objects and arrays of them.
     */
    public static final Parcelable.Creator<ScanResult> CREATOR = new Parcelable.Creator<ScanResult>() {
        @Override
        public ScanResult createFromParcel(Parcel in) {
            return new ScanResult(in);
        }

        @Override
        public ScanResult[] newArray(int size) {
            return new ScanResult[size];
        }
    };
}
