/* Stand-in for the activation server, a licence server that can't be had here. It always refuses:
   activation.php answers BLOCKED or EXPIRED where its data marks the device so, else NOT_ACTIVATED;
   register-device.php never succeeds. Its portals, device marks, promo URL and each username's
   registered devices are data handed to it. */
package stubs;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ActivationServer extends JsonServer {
    static final int DEVICE_LIMIT = 5;
    /** Portal addresses, in the catalog's order; ids count from 1. */
    public final List<String> portals;
    /** Device id to BLOCKED or EXPIRED. */
    public final Map<String, String> marks = new ConcurrentHashMap<>();
    /** Username to the devices already registered for it. */
    public final Map<String, List<String>> devices = new ConcurrentHashMap<>();
    public volatile String promo;

    public ActivationServer(List<String> portals) { this.portals = portals; }

    @Override
    protected JSONObject answer(String page, JSONObject request) throws Exception {
        switch (page) {
            case "catalog.php":
                JSONArray list = new JSONArray();
                for (int i = 0; i < portals.size(); i++)
                    list.put(new JSONObject().put("id", i + 1).put("url", portals.get(i)));
                return new JSONObject().put("portals", list);
            case "activation.php":
                String mark = marks.get(request.optString("device_id"));
                JSONObject refusal = new JSONObject().put("status",
                        "BLOCKED".equals(mark) || "EXPIRED".equals(mark) ? mark : "NOT_ACTIVATED");
                return promo == null ? refusal : refusal.put("promo_url", promo);
            case "register-device.php":
                List<String> held = devices.get(request.optString("username"));
                JSONObject failure = new JSONObject().put("success", false);
                return held != null && held.size() >= DEVICE_LIMIT
                        ? failure.put("status", "DEVICE_LIMIT_REACHED") : failure;
            default:
                return null;
        }
    }
}
