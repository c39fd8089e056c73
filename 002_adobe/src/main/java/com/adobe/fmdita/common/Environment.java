package com.adobe.fmdita.common;

/**
 * Contains data regarding the current running environment.
 *
 */
public class Environment
{

    /**
     * If set to true, UUID of the node will be passed instead of the path for the DITA map
     */
    public static final boolean ISUUID = true;

    /**
     * Whether the current environment is a cloud environment
     */
    public static final boolean ISCLOUD = false;

    /**
     * @return true if UUIDs are used instead of paths for the DITA map
     */
    public static boolean isUUID()
    {
        return ISUUID;
    }

    /**
     * @return true if running in a cloud environment
     */
    public static boolean isCLOUD()
    {
        return ISCLOUD;
    }
}
