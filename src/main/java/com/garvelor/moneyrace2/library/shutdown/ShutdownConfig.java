/*
 * Value object for the multiplayer shutdown settings. Gson fills it from JSON, and the
 * SerializedName annotations map the JSON keys onto the fields. parse always returns an object:
 * phase 0, date 0 and an empty message unless the text passes isNotEmptyText and parses to a
 * non-null object.
 */
package com.garvelor.moneyrace2.library.shutdown;

import com.garvelor.moneyrace2.library.AppUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class ShutdownConfig {

    /**
     * Phase number that ShutdownState compares with its WARNING_PHASE and SHUTDOWN_PHASE
     * constants.
     */
    @SerializedName("currentShutdownPhase")
    private Integer shutdownPhase;

    @SerializedName("nextPhaseDate")
    private Long nextPhaseDate;

    @SerializedName("warningMessageText")
    private String warningMessage;

    // Gson builds through this constructor, so keys absent from the JSON keep these defaults.
    private ShutdownConfig() {
        this(0, 0L, "");
    }

    /**
     * Builds the default value used by parse and the private constructor.
     */
    public ShutdownConfig(Integer shutdownPhase, Long nextPhaseDate, String warningMessage) {
        this.shutdownPhase = shutdownPhase;
        this.nextPhaseDate = nextPhaseDate;
        this.warningMessage = warningMessage;
    }

    public Integer getShutdownPhase() {
        return shutdownPhase;
    }

    public String getWarningMessage() {
        return warningMessage;
    }

    public static ShutdownConfig parse(String json) {

        ShutdownConfig result = new ShutdownConfig(
                0, 0L, ""
        );
        // Text that isNotEmptyText rejects skips Gson and returns the defaults.
        if (AppUtils.isNotEmptyText(json)) {
            try {
                Gson gson = new Gson();
                // A JSON null leaves the defaults above in place.
                ShutdownConfig parsed = gson.fromJson(json, ShutdownConfig.class);
                if (parsed != null)
                    result = parsed;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
