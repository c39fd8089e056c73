package com.adobe.fmdita.common;

import java.util.Arrays;
import java.util.List;

/**
 *
 * List of supported Item types. Use toString() to compare two items.
 *
 */
public enum ItemType
{
    DITAMAP("Ditamap"),
    DITATOPIC("Dita Topic"),
    VIDEO("Video"),
    AUDIO("Audio"),
    JPG_IMAGE("JPG Image"),
    JPEG_IMAGE("JPEG Image"),
    PNG_IMAGE("PNG Image"),
    BMP_IMAGE("BMP Image"),
    SVG_IMAGE("SVG Image"),
    ICO_IMAGE("ICO Image"),
    TIFF_IMAGE("TIFF Image"),
    TIF_IMAGE("TIF Image"),
    RGB_IMAGE("RGB Image"),
    GIF_IMAGE("GIF Image"),
    RGBA_IMAGE("RGBA Image"),
    EPS_IMAGE("EPS Image"),
    SGI_IMAGE("SGI Image"),
    OTHERS("Others"),
    IMAGE("Image"),
    DOCUMENT("Document"),
    ALL("ALL");

    private final String value;

    private ItemType(final String value)
    {
        this.value = value;
    }

    /**
     * Returns ItemType given string. Default ItemType is OTHERS.
     *
     * @param text
     * @return matching item type
     */
    public static ItemType fromString(final String text)
    {
        // Linear scan of all values; null or unknown text never matches and falls back to OTHERS.
        for (final ItemType itemType : ItemType.values())
        {
            if (itemType.value.equalsIgnoreCase(text))
            {
                return itemType;
            }
        }
        return OTHERS;
    }

    /**
     * @return String version of the item type.
     *
     */
    @Override
    public String toString()
    {
        return value;
    }

    /**
     * Returns type of all kind DITA topics
     *
     * @return All kinds of DITA topics.
     */
    public static ItemType[] getTopicType()
    {
        // A new array is returned on every call, so callers may modify it freely.
        return new ItemType[] {
                DITATOPIC
        };
    }

    /**
     * Returns type of all kind DITA maps
     *
     * @return All kinds of DITA maps.
     */
    public static ItemType[] getMapType()
    {
        return new ItemType[] {
                DITAMAP
        };
    }

    /**
     * @return return string list of all kind of multimedia formats supported
     */
    public static List<String> getMultimediaTypes()
    {
        // Only the generic IMAGE type is listed, not the specific image formats such as PNG_IMAGE.
        return Arrays.asList(IMAGE.toString(), AUDIO.toString(),
                ItemType.VIDEO.toString());
    }
}
