package com.zalnero.activation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.TextView;

import com.andyhax.haxlogin.MainActivity;

import io.nayuki.qrcodegen.QrCode;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class InlineLoginActivity extends Activity {
    private static boolean installed;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        StartupMedia.resetForLaunch();
        if (!installed) {
            installed = true;
            getApplication().registerActivityLifecycleCallbacks(new Controller(getApplication()));
        }
        StartupMedia.maybeShow(this, new Runnable() {
            @Override
            public void run() {
                launchOriginal();
            }
        });
    }

    private void launchOriginal() {
        try { startActivity(new Intent(this, MainActivity.class)); }
        finally { finish(); }
    }

    static final class Controller implements Application.ActivityLifecycleCallbacks {
        static final String APP = "com.rebrand.tulatino";
        static final String BASE = System.getProperty("activation.base",
                "https://app.activation.example/TV/api/");
        static final String DASH = "com.haxapps.smartersprolive.activity.DashboardTVActivity";
        static final String LOGIN = "com.haxapps.smartersprolive.activity.LoginActivity";
        final Application app;
        final String device;
        final String legacyDevice;
        Activity screen;
        TextView status;
        ImageView qr;
        Button retry;
        volatile boolean handoffThisSession;
        volatile boolean busy;
        volatile boolean dashChecking;
        int screenGeneration;
        final Handler lifecycle = new Handler(Looper.getMainLooper());
        final Runnable markBackground = new Runnable() {
            @Override
            public void run() { background = true; }
        };
        boolean background;

        Controller(Application app) {
            this.app = app;
            String physical = physicalIdentity();
            if (physical != null) {
                device = physical;
                legacyDevice = null;
            } else {
                String stable = stableFallbackId(app);
                legacyDevice = "ANDROID-" + stable;
                device = virtualMac(stable);
            }
        }

        @Override public void onActivityPaused(Activity activity) {
            lifecycle.removeCallbacks(markBackground);
            lifecycle.postDelayed(markBackground, 700L);
            if (activity == screen) {
                screen = null;
                screenGeneration++;
            }
        }
        @Override public void onActivityResumed(Activity activity) {
            lifecycle.removeCallbacks(markBackground);
            if (background) {
                background = false;
                StartupMedia.resetForLaunch();
                StartupMedia.maybeShow(activity, new Runnable() {
                    @Override
                    public void run() { continueActivity(activity); }
                });
                return;
            }
            if (StartupMedia.isBlocking()) return;
            continueActivity(activity);
        }
        void continueActivity(final Activity activity) {
            if (DASH.equals(activity.getClass().getName())) {
                if (handoffThisSession || dashChecking) return;
                dashChecking = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final Result result = activation(activity);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dashChecking = false;
                                if ("ACTIVE".equals(result.state)) {
                                    handoffThisSession = true;
                                    return;
                                }
                                try {
                                    Intent intent = new Intent(activity,
                                            Class.forName(LOGIN));
                                    intent.addFlags(
                                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    activity.startActivity(intent);
                                    activity.finish();
                                } catch (Exception ignored) { }
                            }
                        });
                    }
                }).start();
                return;
            }
            if (!LOGIN.equals(activity.getClass().getName())) return;
            screen = activity;
            final int generation = ++screenGeneration;
            activity.getWindow().getDecorView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (screen == activity && generation == screenGeneration) {
                        install(activity);
                        activate();
                        poll(activity, generation);
                    }
                }
            }, 400L);
        }
        @Override public void onActivityCreated(final Activity activity, Bundle saved) {
            String name = activity.getClass().getName();
            if (DASH.equals(name) || LOGIN.equals(name)) {
                StartupMedia.maybeShow(activity, new Runnable() {
                    @Override
                    public void run() { continueActivity(activity); }
                });
            }
        }
        @Override public void onActivityDestroyed(Activity activity) {
            StartupMedia.destroy(activity);
            if (activity == screen) {
                screen = null;
                screenGeneration++;
            }
        }
        @Override public void onActivityStarted(Activity activity) { }
        @Override public void onActivityStopped(Activity activity) { }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }

        void poll(final Activity activity, final int generation) {
            activity.getWindow().getDecorView()
                    .postDelayed(new Runnable() {
                @Override public void run() {
                    if (screen == activity && generation == screenGeneration
                            && !handoffThisSession) {
                        if (!busy) activate();
                        poll(activity, generation);
                    }
                }
            }, 5000L);
        }
        int dp(Activity activity, float value) {
            return Math.round(value * activity.getResources()
                    .getDisplayMetrics().density);
        }
        int id(Activity activity, String name) {
            return activity.getResources().getIdentifier(name,
                    "id", activity.getPackageName());
        }
        void install(final Activity activity) {
            View rawContent = activity.findViewById(android.R.id.content);
            if (!(rawContent instanceof ViewGroup)
                    || rawContent.findViewWithTag("ZALNERO_PANEL") != null)
                return;
            ViewGroup content = (ViewGroup) rawContent;

            View slider = activity.findViewById(
                    id(activity, "cl_slider_container"));
            if (slider instanceof ViewGroup) {
                ViewGroup rightPanel = (ViewGroup) slider;
                rightPanel.setTag("ZALNERO_PANEL");
                rightPanel.removeAllViews();
                rightPanel.setBackgroundColor(Color.TRANSPARENT);
                LinearLayout panel = new LinearLayout(activity);
                panel.setOrientation(LinearLayout.VERTICAL);
                panel.setGravity(Gravity.CENTER_HORIZONTAL);
                panel.setPadding(dp(activity, 24f), dp(activity, 12f),
                        dp(activity, 24f), dp(activity, 12f));
                panel.addView(new Space(activity),
                        new LinearLayout.LayoutParams(
                                1, 0, 1f));
                qr = new ImageView(activity);
                qr.setAdjustViewBounds(true);
                panel.addView(qr,
                        new LinearLayout.LayoutParams(
                                dp(activity, 190f), dp(activity, 190f)));
                TextView label = text(activity, isAndroidId(device)
                        ? "ID DEL DISPOSITIVO" : "MAC DEL DISPOSITIVO", 15,
                        Color.rgb(151, 164, 190));
                label.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams labelMargins =
                        new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                labelMargins.topMargin = dp(activity, 14f);
                panel.addView(label, labelMargins);
                TextView deviceLine = text(activity, displayId(device),
                        isAndroidId(device) ? 23 : 27, Color.WHITE);
                deviceLine.setGravity(Gravity.CENTER);
                deviceLine.setTypeface(null, Typeface.BOLD);
                deviceLine.setSingleLine(true);
                deviceLine.setMaxLines(1);
                deviceLine.setEllipsize(TextUtils.TruncateAt.END);
                deviceLine.setPadding(dp(activity, 8f), 0, dp(activity, 8f), 0);
                LinearLayout.LayoutParams deviceMargins =
                        new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                deviceMargins.topMargin = dp(activity, 5f);
                panel.addView(deviceLine, deviceMargins);
                status = text(activity, "Verificando...", 16,
                        Color.rgb(147, 197, 253));
                status.setGravity(Gravity.CENTER);
                status.setMinHeight(dp(activity, 36f));
                LinearLayout.LayoutParams statusMargins =
                        new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                statusMargins.topMargin = dp(activity, 10f);
                panel.addView(status, statusMargins);
                panel.addView(new Space(activity),
                        new LinearLayout.LayoutParams(
                                1, 0, 1f));
                rightPanel.addView(panel, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }

            View oldUrl = activity.findViewById(
                    id(activity, "cl_server_url"));
            if (oldUrl != null) oldUrl.setVisibility(View.GONE);

            retry = new Button(activity);
            retry.setText("REINTENTAR MAC");
            retry.setFocusable(true);
            retry.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) { activate(); }
            });
            retry.setVisibility(View.GONE);
            content.addView(retry, new FrameLayout.LayoutParams(1, 1));
            configure(activity);
        }
        TextView text(Activity activity, String value, int size, int color) {
            TextView widget = new TextView(activity);
            widget.setText(value);
            widget.setTextSize(size);
            widget.setTextColor(color);
            return widget;
        }
        void configure(final Activity activity) {
            try {
                final View user = (View) get(activity, "etUsername");
                final View pass = (View) get(activity, "etPassword");
                final View login = activity.findViewById(
                        id(activity, "cl_login_button"));
                final View switchPlaylist = activity.findViewById(
                        id(activity, "cl_switch_playlist_button"));
                link(user, null, pass);
                link(pass, user, login);
                link(login, pass, switchPlaylist);
                link(switchPlaylist, login, null);
                login.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { manual(activity); }
                });
                user.setFocusableInTouchMode(true);
                user.requestFocus();
            } catch (Exception ignored) { }
        }
        void link(View view, final View up, final View down) {
            if (view == null) return;
            view.setOnKeyListener(new View.OnKeyListener() {
                @Override public boolean onKey(View v, int code, KeyEvent event) {
                    if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                    View target = code == KeyEvent.KEYCODE_DPAD_DOWN
                            && down != null ? down : code == KeyEvent.KEYCODE_DPAD_UP
                            && up != null ? up : null;
                    if (target == null) return false;
                    target.requestFocus();
                    return true;
                }
            });
        }
        void activate() {
            if (screen == null || busy) return;
            busy = true;
            status.setText("Verificando...");
            final Activity activity = screen;
            new Thread(new Runnable() {
                @Override public void run() {
                    final Result result = activation(activity);
                    activity.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            busy = false;
                            if (screen != activity) return;
                            promo(activity, result.promo);
                            if ("ACTIVE".equals(result.state) && ok(result.server)
                                    && ok(result.user) && ok(result.pass)) {
                                status.setText("Activado");
                                handoff(activity, result);
                            } else status.setText("BLOCKED".equals(result.state)
                                    ? "Bloqueado" : "EXPIRED".equals(result.state)
                                    ? "Expirado" : "NETWORK_ERROR".equals(result.state)
                                    ? "Sin conexión con activación" : "No activado");
                        }
                    });
                }
            }).start();
        }
        Result activation(Activity activity) {
            Result primary = activationFor(device);
            if (!"NOT_ACTIVATED".equals(primary.state) || legacyDevice == null) {
                return primary;
            }
            Result legacy = activationFor(legacyDevice);
            if ("NOT_ACTIVATED".equals(legacy.state)
                    || "NETWORK_ERROR".equals(legacy.state)) {
                return primary;
            }
            return legacy;
        }
        Result activationFor(String queriedDevice) {
            try {
                JSONObject body = new JSONObject();
                body.put("device_id", queriedDevice);
                body.put("app_id", APP);
                body.put("app_version", "1.1");
                body.put("device_model", Build.MANUFACTURER + " " + Build.MODEL);
                JSONObject response = request(BASE + "activation.php", "POST", body);
                String promo = response.optString("promo_url", "");
                if (ok(promo))
                    app.getSharedPreferences("activation", MODE_PRIVATE)
                            .edit().putString("promo", promo).apply();
                JSONObject xtream = response.optJSONObject("xtream");
                String server = xtream == null ? null : xtream.optString("server");
                return new Result(response.optString("status"), server,
                        xtream == null ? null : xtream.optString("username"),
                        xtream != null ? xtream.optString("password") : null,
                        promo, portalIndex(server));
            } catch (Exception error) {
                return new Result("NETWORK_ERROR", null, null, null, null);
            }
        }
        void promo(Activity activity, String url) {
            if (!ok(url))
                url = app.getSharedPreferences("activation", MODE_PRIVATE)
                        .getString("promo", "");
            if (!ok(url)) {
                qr.setImageDrawable(null);
                qr.setVisibility(View.GONE);
                return;
            }
            try {
                QrCode code = QrCode.encodeText(url, QrCode.Ecc.MEDIUM);
                int scale = Math.max(1, 300 / code.size), border = 4,
                        pixels = (code.size + border * 2) * scale;
                Bitmap bitmap = Bitmap.createBitmap(pixels, pixels,
                        Bitmap.Config.ARGB_8888);
                for (int y = 0; y < pixels; y++)
                    for (int x = 0; x < pixels; x++) {
                        int moduleX = x / scale - border, moduleY = y / scale - border;
                        boolean dark = moduleX >= 0 && moduleY >= 0 && moduleX < code.size
                                && moduleY < code.size && code.getModule(moduleX, moduleY);
                        bitmap.setPixel(x, y, dark ? Color.BLACK : Color.WHITE);
                    }
                qr.setImageBitmap(bitmap);
                qr.setVisibility(View.VISIBLE);
            } catch (Exception ignored) {
                qr.setImageDrawable(null);
                qr.setVisibility(View.GONE);
            }
        }
        void manual(final Activity activity) {
            if (busy) return;
            try {
                final String user = ((TextView) get(activity, "etUsername"))
                        .getText().toString().trim();
                final String pass = ((TextView) get(activity, "etPassword"))
                        .getText().toString();
                if (!ok(user) || !ok(pass)) return;
                busy = true;
                status.setText("Validando cuenta...");
                new Thread(new Runnable() {
                    @Override public void run() {
                        Result result = null;
                        try {
                            JSONArray portals = request(BASE + "catalog.php", "GET", null)
                                    .getJSONArray("portals");
                            for (int i = 0; i < portals.length(); i++) {
                                JSONObject portal = portals.getJSONObject(i);
                                String url = portal.getString("url");
                                JSONObject userInfo = xtream(url, user, pass)
                                        .optJSONObject("user_info");
                                if (userInfo == null || userInfo.optInt("auth", 0) != 1
                                        && !"Active".equalsIgnoreCase(
                                        userInfo.optString("status"))) continue;
                                JSONObject body = new JSONObject();
                                body.put("device_id", device);
                                body.put("username", user);
                                body.put("password", pass);
                                body.put("dns_id", portal.getInt("id"));
                                body.put("expires_at", expiry(userInfo.optString("exp_date", "")));
                                body.put("app_id", APP);
                                body.put("app_version", "1.1");
                                body.put("device_model", Build.MANUFACTURER + " " + Build.MODEL);
                                JSONObject response = request(BASE + "register-device.php", "POST", body);
                                if ("DEVICE_LIMIT_REACHED".equals(response.optString("status"))) {
                                    result = new Result("LIMIT", null, null, null, null);
                                } else if (response.optBoolean("success")) {
                                    result = new Result("ACTIVE", url, user, pass, null, i);
                                }
                                break;
                            }
                        } catch (Exception ignored) { }
                        final Result done = result;
                        activity.runOnUiThread(new Runnable() {
                            @Override public void run() {
                                busy = false;
                                if (done == null) {
                                    status.setText("Credenciales no válidas");
                                    return;
                                }
                                if ("LIMIT".equals(done.state)) {
                                    limit(activity);
                                    return;
                                }
                                status.setText("Activado");
                                handoff(activity, done);
                            }
                        });
                    }
                }).start();
            } catch (Exception ignored) { busy = false; }
        }
        JSONObject xtream(String server, String user, String pass) throws Exception {
            String normalized = server.endsWith("/")
                    ? server.substring(0, server.length() - 1) : server;
            return request(normalized + "/player_api.php?username="
                    + URLEncoder.encode(user, "UTF-8") + "&password="
                    + URLEncoder.encode(pass, "UTF-8"), "GET", null);
        }
        String expiry(String seconds) {
            try {
                long value = Long.parseLong(seconds);
                return value > 0 ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                        Locale.US).format(new Date(value * 1000L)) : null;
            } catch (Exception ignored) {
                return null;
            }
        }

        void limit(Activity activity) {
            new AlertDialog.Builder(activity).setTitle("LÍMITE DE DISPOSITIVOS")
                    .setMessage("Esta cuenta ya alcanzó el máximo de 5 dispositivos permitidos.")
                    .setCancelable(false).setPositiveButton("ACEPTAR", null).show();
            status.setText("Límite de dispositivos");
        }
        JSONObject request(String url, String method, JSONObject body) throws Exception {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setConnectTimeout(9000);
                connection.setReadTimeout(9000);
                connection.setRequestMethod(method);
                connection.setRequestProperty("Accept", "application/json");
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
                }
                InputStream stream = connection.getResponseCode() < 400
                        ? connection.getInputStream() : connection.getErrorStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
                StringBuilder text = new StringBuilder();
                for (String line; (line = reader.readLine()) != null; ) text.append(line);
                return new JSONObject(text.toString());
            } finally {
                connection.disconnect();
            }
        }
        int portalIndex(String server) {
            if (!ok(server)) return -1;
            try {
                JSONArray portals = request(BASE + "catalog.php", "GET", null)
                        .getJSONArray("portals");
                for (int i = 0; i < portals.length(); i++)
                    if (server.equals(portals.getJSONObject(i).optString("url"))) return i;
            } catch (Exception ignored) { }
            return -1;
        }
        void handoff(Activity activity, Result result) {
            try {
                handoffThisSession = true;
                // Fill the host login screen's fields and trigger its own submit.
                set(activity, "username", result.user);
                set(activity, "password", result.pass);
                set(activity, "serverUrl", result.server);
                set(activity, "playlistName", "MAC " + device);
                ((TextView) get(activity, "etUsername")).setText(result.user);
                ((TextView) get(activity, "etPassword")).setText(result.pass);
                Spinner dns = activity.findViewById(id(activity, "iv_server_url"));
                if (dns != null && result.portal >= 0) dns.setSelection(result.portal);
                Method login = activity.getClass().getDeclaredMethod("submit");
                login.setAccessible(true);
                login.invoke(activity);
            } catch (Exception error) {
                handoffThisSession = false;
                status.setText("No se pudo iniciar sesión");
            }
        }
        Object get(Object owner, String name) throws Exception {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        }
        void set(Object owner, String name, Object value) throws Exception {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner, value);
        }
        boolean ok(String value) { return value != null && !value.trim().isEmpty(); }

        static String identity(Application app) {
            String physical = physicalIdentity();
            return physical == null ? virtualMac(stableFallbackId(app)) : physical;
        }

        static String physicalIdentity() {
            for (String name : new String[] {"eth0", "wlan0"}) {
                String found = interfaceMac(name);
                if (found != null) return found;
            }
            try {
                Enumeration<NetworkInterface> interfaces =
                        NetworkInterface.getNetworkInterfaces();
                while (interfaces != null && interfaces.hasMoreElements()) {
                    NetworkInterface current = interfaces.nextElement();
                    String name = current.getName() == null ? ""
                            : current.getName().toLowerCase(Locale.US);
                    boolean network = !"eth0".equals(name) && !"wlan0".equals(name)
                            && (name.startsWith("eth") || name.startsWith("wlan")
                            || name.startsWith("wifi") || name.matches("en[0-9].*"));
                    if (!network) continue;
                    String found = hardwareMac(current);
                    if (found != null) return found;
                }
            } catch (Exception ignored) { }
            return null;
        }

        static String stableFallbackId(Application app) {
            String id = Settings.Secure.getString(
                    app.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (id == null || id.trim().length() < 8) {
                id = app.getSharedPreferences("activation", MODE_PRIVATE)
                        .getString("device_fallback_id", null);
            }
            if (id == null || id.trim().length() < 8) {
                id = UUID.randomUUID().toString().replace("-", "");
                app.getSharedPreferences("activation", MODE_PRIVATE)
                        .edit().putString("device_fallback_id", id).apply();
            }
            return id.trim().toUpperCase(Locale.US);
        }

        static String virtualMac(String stableId) {
            try {
                byte[] hash = MessageDigest.getInstance("SHA-256")
                        .digest((APP + ":" + stableId).getBytes("UTF-8"));
                // Mark as a locally administered unicast address.
                hash[0] = (byte) ((hash[0] & 0xfc) | 0x02);
                StringBuilder out = new StringBuilder();
                for (int i = 0; i < 6; i++) {
                    if (i > 0) out.append(':');
                    out.append(String.format(Locale.US, "%02X", hash[i]));
                }
                return out.toString();
            } catch (Exception impossible) {
                throw new IllegalStateException(impossible);
            }
        }

        static String interfaceMac(String name) {
            try {
                return hardwareMac(NetworkInterface.getByName(name));
            } catch (Exception ignored) {
                return null;
            }
        }

        static String hardwareMac(NetworkInterface network) {
            try {
                byte[] bytes = network == null ? null : network.getHardwareAddress();
                if (bytes == null || bytes.length != 6) return null;
                StringBuilder out = new StringBuilder();
                for (byte value : bytes) {
                    if (out.length() > 0) out.append(':');
                    out.append(String.format(Locale.US, "%02X", value));
                }
                String result = out.toString();
                if ("00:00:00:00:00:00".equals(result)
                        || "02:00:00:00:00:00".equals(result)
                        || "FF:FF:FF:FF:FF:FF".equals(result)) return null;
                return result;
            } catch (Exception ignored) {
                return null;
            }
        }

        static boolean isAndroidId(String id) {
            return id != null && id.startsWith("ANDROID-");
        }

        static String displayId(String id) {
            if (!isAndroidId(id)) return id;
            String value = id.substring("ANDROID-".length())
                    .replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.US);
            return value.length() > 10 ? value.substring(0, 10) : value;
        }

        static final class Result {
            final String state, server, user, pass, promo;
            final int portal;
            Result(String state, String server, String user, String pass, String promo) {
                this(state, server, user, pass, promo, -1);
            }
            Result(String state, String server, String user, String pass,
                    String promo, int portal) {
                this.state = state; this.server = server; this.user = user;
                this.pass = pass; this.promo = promo; this.portal = portal;
            }
        }
    }
}
