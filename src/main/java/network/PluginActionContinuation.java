/*
 * Six suspend lambda bodies share this one SuspendLambda class, and classId picks among them: a
 * CacheEntry sequence check, removing keys from or clearing a CacheStore, a test for a running
 * service by class name, a sorted list of installed apps for a method channel, saving a config
 * string, and starting a service from an Intent. invoke always builds a fresh instance through
 * create and runs it once with Unit. For classId 0 and 1, create makes the call argument the
 * receiver L$0; the other bodies keep the L$0 they were built with. Bodies 3 and 4 answer through
 * a MethodChannelResult, and the rest return their value.
 */
package network;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cache.CacheKey;
import cache.CacheStore;
import channels.MethodChannelResult;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import events.ResultEvent;
import kotlin.jvm.functions.Function2;
import app.vpn.resilience.ConfigStore;
import kotlin.ResultKt;
import service.ServiceLauncher;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import app.vpn.AppNameComparator;
import app.vpn.VpnService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public final class PluginActionContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * 0 to 4 select their own bodies; any other value runs the service-start body.
     */
    public final int classId;
    /**
     * Captured value whose type depends on classId: a Result, a key list, a class name, a
     * MethodChannelResult in both cases 3 and 4, or an Intent.
     */
    public final java.lang.Object remaining;
    /**
     * Receiver the body acts on; for classId 0 and 1, create replaces it with each call's
     * argument.
     */
    public java.lang.Object L$0;

    /**
     * create uses this form for classId 2 and above, passing on the existing receiver.
     */
    public PluginActionContinuation(java.lang.Object receiver, java.lang.Object remaining, Continuation $completion, int classId) {
        this.classId = classId;
        this.L$0 = receiver;
        this.remaining = remaining;
        // The arity of 2 matches the two invoke parameters of Function2.
        super(2, $completion);
    }

    /**
     * Leaves L$0 null; create fills it right after construction for classId 0 and 1.
     */
    public PluginActionContinuation(java.lang.Object remaining, Continuation $completion, int classId) {
        this.classId = classId;
        this.remaining = remaining;
        super(2, $completion);
    }

    @Override
    public final java.lang.Object invoke(java.lang.Object p0, java.lang.Object p1) {
        // Every branch does the same thing: it binds a new instance to p0 and the continuation p1,
        // then runs it with Unit as the resume value.
        switch (this.classId) {
            case 0:
                return ((PluginActionContinuation) this.create(p0, (Continuation) p1)).invokeSuspend(Unit.INSTANCE);
            case 1:
                return ((PluginActionContinuation) this.create(p0, (Continuation) p1)).invokeSuspend(Unit.INSTANCE);
            case 2:
                return ((PluginActionContinuation) this.create(p0, (Continuation) p1)).invokeSuspend(Unit.INSTANCE);
            case 3:
                return ((PluginActionContinuation) this.create(p0, (Continuation) p1)).invokeSuspend(Unit.INSTANCE);
            case 4:
                return ((PluginActionContinuation) this.create(p0, (Continuation) p1)).invokeSuspend(Unit.INSTANCE);
        }
        return ((PluginActionContinuation) this.create(p0, (Continuation) p1)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(java.lang.Object object, Continuation continuation2) {
        PluginActionContinuation pluginActionContinuation2;
        PluginActionContinuation pluginActionContinuation;
        switch (this.classId) {
            case 0:
                // The call argument becomes the receiver, so each invocation can test or change a
                // different object.
                pluginActionContinuation = new PluginActionContinuation(this.remaining, continuation2, 0);
                pluginActionContinuation.L$0 = object;
                return pluginActionContinuation;
            case 1:
                pluginActionContinuation2 = new PluginActionContinuation(this.remaining, continuation2, 1);
                pluginActionContinuation2.L$0 = object;
                return pluginActionContinuation2;
            case 2:
                // The call argument is ignored here, and the captured receiver carries over.
                return new PluginActionContinuation(this.L$0, this.remaining, continuation2, 2);
            case 3:
                return new PluginActionContinuation(this.L$0, this.remaining, continuation2, 3);
            case 4:
                return new PluginActionContinuation(this.L$0, this.remaining, continuation2, 4);
            default:
                return new PluginActionContinuation(this.L$0, this.remaining, continuation2, 5);
        }
    }

    // Each classId selects one of the suspend bodies merged into this class.
    @Override
    public final java.lang.Object invokeSuspend(java.lang.Object object) {
        Unit unit = Unit.INSTANCE;
        java.lang.Object remaining = this.remaining;
        switch (this.classId) {
            case 0: {
                // throwOnFailure rethrows when the coroutine was resumed with a failure rather
                // than a value.
                ResultKt.throwOnFailure(object);
                // remaining must be a Result. For example, a CacheEntry with sequence 5 checked
                // against remaining with sequence 7 gives true, sequence 8 gives false, and any
                // non-CacheEntry gives false. The boolean is boxed on return.
                Result current = (Result) this.L$0;
                // This is true only for a CacheEntry whose sequence is not above the sequence of
                // remaining.
                return current instanceof CacheEntry && current.sequence <= ((Result) remaining).sequence;
            }
            case 1: {
                CacheStore store = (CacheStore) this.L$0;
                ResultKt.throwOnFailure(object);
                Iterable keys = (List) remaining;
                // A null key list clears the whole map; otherwise each listed name is wrapped in a
                // CacheKey and only those entries are removed.
                if (keys != null) {
                    for (String name : (Iterable<String>) keys) {
                        CacheKey key = new CacheKey(name);
                        // ensureMutable is called before every change to store.map, inside the
                        // loop as well.
                        store.ensureMutable();
                        store.map.remove(key);
                    }
                } else {
                    store.ensureMutable();
                    store.map.clear();
                }
                return unit;
            }
            case 2: {
                ResultKt.throwOnFailure(object);
                // The Integer.MAX_VALUE limit asks for all running services. The first one whose
                // class name equals remaining returns TRUE; if none match, the result is FALSE.
                List<ActivityManager.RunningServiceInfo> runningServices = ((ActivityManager) this.L$0).getRunningServices(Integer.MAX_VALUE);
                String str = (String) remaining;
                for (ActivityManager.RunningServiceInfo serviceInfo : runningServices) {
                    if (Intrinsics.areEqual(serviceInfo.service.getClassName(), str)) {
                        return Boolean.TRUE;
                    }
                }
                return Boolean.FALSE;
            }
            case 3: {
                MethodChannelResult result = (MethodChannelResult) remaining;
                VpnService plugin = (VpnService) this.L$0;
                ResultKt.throwOnFailure(object);
                try {
                    // An unset context throws UninitializedPropertyAccessException, which the
                    // outer catch turns into an error event for the channel.
                    Context context = plugin.context;
                    if (context == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("context");
                        throw null;
                    }
                    PackageManager packageManager = context.getPackageManager();
                    // GET_META_DATA asks for meta-data to be filled into each ApplicationInfo.
                    List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                    // Skip this app itself.
                    ArrayList<ApplicationInfo> otherApps = new ArrayList<>();
                    for (ApplicationInfo info : installedApplications) {
                        // context is read and checked again on each pass, not cached from above.
                        Context currentContext = plugin.context;
                        if (currentContext == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("context");
                            throw null;
                        }
                        if (!Intrinsics.areEqual(info.packageName, currentContext.getPackageName())) {
                            otherApps.add(info);
                        }
                    }
                    // Skip platform packages.
                    ArrayList<ApplicationInfo> userApps = new ArrayList<>();
                    for (ApplicationInfo info : otherApps) {
                        // Only the com.android. prefix is filtered out, so other system packages
                        // stay in the list and are marked by isSystemApp.
                        if (!info.packageName.startsWith("com.android.")) {
                            userApps.add(info);
                        }
                    }
                    // Each remaining app becomes one map with packageName, appName and isSystemApp
                    // keys.
                    ArrayList<Map> apps = new ArrayList<>(userApps.size());
                    for (ApplicationInfo info : userApps) {
                        Map map;
                        try {
                            String appName = packageManager.getApplicationLabel(info).toString();
                            // isSystemApp is true when the FLAG_SYSTEM bit is set in flags and
                            // false otherwise.
                            map = MapsKt.mapOf(new Pair[] {
                                    new Pair("packageName", info.packageName),
                                    new Pair("appName", appName),
                                    new Pair("isSystemApp", Boolean.valueOf((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0))
                            });
                        } catch (Exception e) {
                            // Fall back to the package name when the label can't be read.
                            String packageName = info.packageName;
                            map = MapsKt.mapOf(new Pair[] {
                                    new Pair("packageName", packageName),
                                    new Pair("appName", packageName),
                                    new Pair("isSystemApp", Boolean.valueOf((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0))
                            });
                        }
                        apps.add(map);
                    }
                    Comparator comparator = new AppNameComparator();
                    List sortedApps;
                    // Zero or one entries are copied unchanged. Longer lists are sorted as an
                    // array with AppNameComparator and wrapped by Arrays.asList, which gives a
                    // fixed-size list.
                    if (apps.size() <= 1) {
                        sortedApps = CollectionsKt.toList(apps);
                    } else {
                        Object[] array = apps.toArray(new Object[0]);
                        if (array.length > 1) {
                            Arrays.sort(array, comparator);
                        }
                        sortedApps = Arrays.asList(array);
                    }
                    // Both outcomes are posted to the main looper, so the channel is answered on
                    // the main thread: ResultEvent code 3 carries the sorted list, and code 4
                    // carries the caught exception.
                    new Handler(Looper.getMainLooper()).post(new ResultEvent(3, result, sortedApps));
                } catch (Exception e) {
                    new Handler(Looper.getMainLooper()).post(new ResultEvent(4, result, e));
                }
                return unit;
            }
            case 4: {
                MethodChannelResult result = (MethodChannelResult) remaining;
                ResultKt.throwOnFailure(object);
                try {
                    // L$0 holds the config string. A false return reports CONFIG_SAVE_FAILED,
                    // while a thrown exception reports CONFIG_SAVE_ERROR with its message. Either
                    // way the result is answered directly, with no handler post.
                    boolean saved = ConfigStore.save((String) this.L$0);
                    Log.e("FlutterSingboxPlugin", "Config save result: " + saved);
                    if (saved) {
                        result.success(Boolean.TRUE);
                    } else {
                        result.error("CONFIG_SAVE_FAILED", "Failed to save configuration", null);
                    }
                } catch (Exception e) {
                    Log.e("FlutterSingboxPlugin", "Error saving config: " + e.getMessage(), e);
                    result.error("CONFIG_SAVE_ERROR", e.getMessage(), null);
                }
                return unit;
            }
            default: {
                ResultKt.throwOnFailure(object);
                Log.e("FlutterSingboxPlugin", "Starting foreground service");
                // L$0 must be a VpnService whose context is set, and remaining must be the Intent
                // passed to ServiceLauncher.startService. There is no catch here, so an unset
                // context propagates to the caller.
                Context context = ((VpnService) this.L$0).context;
                if (context == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("context");
                    throw null;
                }
                ServiceLauncher.startService(context, (Intent) remaining);
                Log.e("FlutterSingboxPlugin", "Service start request sent");
                return unit;
            }
        }
    }
}
