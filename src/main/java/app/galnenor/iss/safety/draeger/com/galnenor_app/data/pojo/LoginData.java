/*
 * Token and version read from a JSON string by Gson, which fills the private fields by name; there
 * are no setters.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

import com.google.gson.Gson;

public class LoginData {

    private String token;
    private String version;

    public static LoginData fromJson(String content) {
        return new Gson().fromJson(content, LoginData.class);
    }

    public String getToken() {
        return token;
    }

    public String getVersion() {
        return version;
    }
}
