/*
 * Declares five card-type constants, with no fields or methods attached.
 */
package com.zensadex.wildfire.enums;

public enum BeaconstacCardType {
    MSCardTypePhoto,
    MSCardTypeYoutube,
    MSCardTypeMedia,
    MSCardTypePageWithImage,
    MSCardTypePageWithoutImage,
}
