/*
 * Holds the optional details of a reported action; DorderiaClient.reportAction reads each getter
 * and leaves out any that returns null.
 */
package com.dorderia;

/**
 * The metadata an app gives an action it reports with {@link Dorderia#reportAction}.
 */
public final class DorderiaActionMetaData {
    private String actionType;
    private String actionDetails;
    /**
     * Boxed so that null marks a metric never set; the int setter cannot clear it back to null.
     */
    private Integer actionMetric;
    /**
     * Boxed like actionMetric, so an unset length is null and is not sent at all.
     */
    private Integer actionLength;

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public void setActionDetails(String actionDetails) {
        this.actionDetails = actionDetails;
    }

    public void setActionMetric(int actionMetric) {
        this.actionMetric = actionMetric;
    }

    public void setActionLength(int actionLength) {
        this.actionLength = actionLength;
    }

    public String getActionType() {
        return actionType;
    }

    public String getActionDetails() {
        return actionDetails;
    }

    public Integer getActionMetric() {
        return actionMetric;
    }

    public Integer getActionLength() {
        return actionLength;
    }
}
