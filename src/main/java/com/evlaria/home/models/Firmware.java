/*
 * Plain in-memory description of a firmware release: version number, checksum, download URL,
 * change log, model number, and whether resetting the serial number is supported. It carries no
 * database or JSON annotations, so whatever fills it does so through the setters.
 */
package com.evlaria.home.models;

public class Firmware {
    private String versionNumber;
    private String checksum;
    private String downloadUrl;
    private String changeLog;
    private String modelNumber;
    /**
     * Defaults to false until `setSupportResetSN` is called.
     */
    private boolean supportResetSN;

    public String getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(String versionNumber) {
        this.versionNumber = versionNumber;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public boolean isSupportResetSN() {
        return supportResetSN;
    }

    public void setSupportResetSN(boolean supportResetSN) {
        this.supportResetSN = supportResetSN;
    }

    public String getChangeLog() {
        return changeLog;
    }

    public void setChangeLog(String changeLog) {
        this.changeLog = changeLog;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getModelNumber() {
        return modelNumber;
    }
}
