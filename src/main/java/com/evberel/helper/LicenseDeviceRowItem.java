package com.evberel.helper;

/**
 * represents a single
 * device linked to one
 * license
 *
 */
public class LicenseDeviceRowItem {
    /**
     * The same id is returned by getdeviceId and set by setLicenceId.
     */
    private String licenceId;

    public LicenseDeviceRowItem() { }

    public LicenseDeviceRowItem(String licenceId) {
        this.licenceId = licenceId;
    }

    public String getdeviceId() {
        return licenceId;
    }

    /**
     * Sets the licence Id.
     */
    public void setLicenceId(String licenceId) {
        this.licenceId = licenceId;
    }
}
