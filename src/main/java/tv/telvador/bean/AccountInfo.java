package tv.telvador.bean;

import com.google.gson.Gson;

/**
 * The account that a WeChat login returns; toString gives the JSON that the page receives.
 */
public class AccountInfo {

    private String userId;
    private String nickName;
    private String headImgUrl;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
