/*
 * Holds fixed integer identifiers for four XML resources, so other code can pass them by name
 * wherever an int resource id is expected.
 */
package com.garvelor.moneyrace2.library;

public final class ResourceIds {
    public static final int appsflyer_backup_rules = 2132017152;
    public static final int firebase_remote_config_defaults = 2132017153;
    public static final int image_share_filepaths = 2132017154;
    public static final int network_security_config = 2132017155;
}
