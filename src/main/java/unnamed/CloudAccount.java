package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * A linked cloud storage account as kept in the user's Realtime Database list (users/{uid}/accounts). Type
 * codes: 1 Dropbox, 2 OneDrive, 3 Google Drive. The public fields are the record's children.
 */
public class CloudAccount {
    public int type;
    public String userid;
    public String accessToken;
    public String refreshToken;
    public Long dateAdded;

    public CloudAccount() {
    }

    public CloudAccount(int type, String userid) {
        this.type = type;
        this.userid = userid;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    /** The record to store; an account added now gets the current time. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("type", type);
        map.put("userid", userid);
        map.put("accessToken", accessToken);
        map.put("refreshToken", refreshToken);
        map.put("dateAdded", dateAdded != null ? dateAdded : System.currentTimeMillis());
        return map;
    }
}
