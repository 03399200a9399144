/*
 * Counts started chat screens and keeps one network callback registered with the application's
 * ConnectivityManager while that count is above zero. register and unregister move the count: the
 * first register creates the callback and the last unregister removes it. The callback passes each
 * network gain or loss to every listener in a static list, which callers may join or leave at any
 * time. All other state is static and changed only under the class lock.
 */
package im.crisp.client.internal.connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the network while the chat is in the foreground: between {@link #register} (chat
 * started) and {@link #unregister} (chat stopped) a connectivity callback relays network gains and
 * losses to the {@link ConnectivityListener}s. Listener calls come from a system thread.
 */
public final class ForegroundTracker {

    /**
     * Told when the network comes back or goes away.
     */
    public interface ConnectivityListener {
        void onAvailable();

        void onLost();
    }

    /**
     * Copy-on-write, so the system thread iterates a snapshot while listeners are added or removed
     * elsewhere.
     */
    private static final CopyOnWriteArrayList<ConnectivityListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Started chats; the callback is registered while this is above zero (a new chat activity can
     * start before the previous one stops).
     */
    private static int foregroundCount = 0;

    @Nullable
    private static ConnectivityManager.NetworkCallback callback;
    /**
     * The manager {@link #callback} is registered with.
     */
    @Nullable
    private static ConnectivityManager callbackManager;

    private ForegroundTracker() {
    }

    /**
     * Called when a chat activity starts: the first one registers the connectivity callback.
     */
    public static synchronized void register(@NonNull Context context) {
        // Counted even when no manager is available, so each unregister still pairs with a
        // register.
        foregroundCount++;
        ConnectivityManager manager = getManager(context);
        // Already registered with this same manager, so only the count changes.
        if (manager == null || (callback != null && manager == callbackManager)) {
            return;
        }
        // A callback left on another manager (a previous application instance) is dropped.
        unregisterCallback();
        ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                for (ConnectivityListener listener : listeners) {
                    listener.onAvailable();
                }
            }

            @Override
            public void onLost(@NonNull Network network) {
                for (ConnectivityListener listener : listeners) {
                    listener.onLost();
                }
            }
        };
        try {
            // From API 24 the callback follows the default network. Earlier it follows every
            // network with internet capability, so onLost may fire there while another network
            // remains.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                manager.registerDefaultNetworkCallback(networkCallback);
            } else {
                NetworkRequest request = new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build();
                manager.registerNetworkCallback(request, networkCallback);
            }
            // Stored only after registration succeeds, so after a failure callback stays null and
            // the next register tries again.
            callback = networkCallback;
            callbackManager = manager;
        } catch (RuntimeException e) {
            // Missing ACCESS_NETWORK_STATE or too many callbacks: run without connectivity events.
        }
    }

    /**
     * Called when a chat activity stops: the last one unregisters the connectivity callback.
     */
    public static synchronized void unregister(@NonNull Context context) {
        // Clamped at zero so an extra unregister cannot push the count negative and delay the next
        // registration.
        foregroundCount = Math.max(0, foregroundCount - 1);
        if (foregroundCount == 0) {
            unregisterCallback();
        }
    }

    private static void unregisterCallback() {
        if (callback != null && callbackManager != null) {
            try {
                callbackManager.unregisterNetworkCallback(callback);
            } catch (RuntimeException e) {
                // Already unregistered.
            }
        }
        // Cleared even when unregistering throws, so the fields never keep a stale callback.
        callback = null;
        callbackManager = null;
    }

    public static void addListener(@NonNull ConnectivityListener listener) {
        // addIfAbsent ignores a listener that is already present, so each listener is told of a
        // change only once.
        listeners.addIfAbsent(listener);
    }

    public static void removeListener(@NonNull ConnectivityListener listener) {
        listeners.remove(listener);
    }

    /**
     * @return whether the device currently has a default network (the one the system picked for
     *         internet traffic; from API 23), or a connected active network before that.
     */
    @SuppressWarnings("deprecation")
    public static boolean isOnline(@NonNull Context context) {
        ConnectivityManager manager = getManager(context);
        if (manager == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 a non-null active network is enough.
            return manager.getActiveNetwork() != null;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    @Nullable
    private static ConnectivityManager getManager(@NonNull Context context) {
        // Goes through the application context rather than the context it is given.
        return (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
