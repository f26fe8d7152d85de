/* Stand-in for a portal's sign-in service (player_api.php), which can't be had here: it signs in
   the accounts handed to it as data. */
package stubs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class PortalServer extends JsonServer {
    private final Map<String, String[]> accounts = new ConcurrentHashMap<>();

    /** Holds an account; expires is its exp_date, in seconds since 1970. */
    public PortalServer account(String user, String password, long expires) {
        accounts.put(user, new String[] {password, Long.toString(expires)});
        return this;
    }

    @Override
    protected JSONObject answer(String page, JSONObject request) throws Exception {
        if (!"player_api.php".equals(page)) return null;
        String[] account = accounts.get(request.optString("username"));
        JSONObject info = new JSONObject();
        if (account != null && account[0].equals(request.optString("password")))
            info.put("auth", 1).put("status", "Active").put("exp_date", account[1]);
        else info.put("auth", 0);
        return new JSONObject().put("user_info", info);
    }
}
