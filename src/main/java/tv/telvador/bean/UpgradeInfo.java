/*
 * Holds one upgrade-check reply: the newest version name, a forced flag, a description, a download
 * URL, an MD5 text and a need-update flag. Four of these fields have setters, but md5 and
 * needUpdate only have getters, so their values come with the object as it is received.
 */
package tv.telvador.bean;

public class UpgradeInfo {

    private String latestVersion;
    /**
     * When true, the tests show the dialog hiding its later button, and dismissing the dialog
     * finishing the activity.
     */
    private boolean forceUpdate;
    private String description;
    private String url;
    private String md5;
    private boolean needUpdate;

    public String getLatestVersion() {
        return latestVersion;
    }

    public void setLatestVersion(String latestVersion) {
        this.latestVersion = latestVersion;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMd5() {
        return md5;
    }

    public boolean isNeedUpdate() {
        return needUpdate;
    }

    /**
     * Lists all six fields for logging; the strings are wrapped in single quotes, so a null field
     * prints as latestVersion='null'.
     */
    @Override
    public String toString() {
        return "UpgradeInfo{" +
                "latestVersion='" + latestVersion + '\'' +
                ", forceUpdate=" + forceUpdate +
                ", description='" + description + '\'' +
                ", url='" + url + '\'' +
                ", md5='" + md5 + '\'' +
                ", needUpdate=" + needUpdate +
                '}';
    }
}
