package com.zensadex.wildfire.models;

import com.zensadex.wildfire.enums.BeaconstacCardType;

import java.util.ArrayList;

/**
 * One offer card of a place page. The card type picks the layout; cardImage is an image, web page
 * or YouTube URL, photoArray a list of image URLs, and ok_labels / ok_actions the call-to-action
 * text and URL.
 */
public class OfferItem {
    BeaconstacCardType cardType;
    String cardTitle;
    String cardDescription;
    String cardImage;
    ArrayList photoArray;
    String ok_labels;
    String ok_actions;

    public BeaconstacCardType getCardType() {
        return cardType;
    }

    public String getCardTitle() {
        return cardTitle;
    }

    public String getCardDescription() {
        return cardDescription;
    }

    public String getCardImage() {
        return cardImage;
    }

    public ArrayList getPhotoArray() {
        return photoArray;
    }

    public String getOk_labels() {
        return ok_labels;
    }

    public String getOk_actions() {
        return ok_actions;
    }
}
