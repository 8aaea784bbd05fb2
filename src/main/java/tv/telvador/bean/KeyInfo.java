/*
 * Holds a user's key presses over a time span, filled only through setters and sent as the body of
 * the key-info upload; it has no getters.
 */
package tv.telvador.bean;

public class KeyInfo {

    private String userId;
    private long beginTime;
    private long endTime;
    private String pressKeys;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setBeginTime(long beginTime) {
        this.beginTime = beginTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setPressKeys(String pressKeys) {
        this.pressKeys = pressKeys;
    }
}
