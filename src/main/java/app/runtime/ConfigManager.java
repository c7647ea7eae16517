/*
 * Bootstraps the libbox runtime and bundles helpers and callbacks whose behaviour is picked by the
 * variant field. attach stores the application context in PluginConstants. initOnce calls attach
 * every time, but runs Seq.setContext and setupLibbox only while the shared initialized flag is
 * false. Static helpers scan the base APK and its split APKs as zip files for lib/<abi>/<name>
 * entries. decodeStringList and encodeStringList turn lists into and out of Base64 text using Java
 * serialization.
 */
package app.runtime;

import linker.LinkLogger;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import app.fenlazo.vpn.R;

import bootstrap.EngineInjector;

import handlers.CallHandler;

import common.Payload;

import go.Seq;

import engine.EngineExecutor;
import engine.ReplyCallback;

import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.SetupOptions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import storage.SafeObjectInputStream;

import app.vpn.PluginConstants;

import channels.MethodChannelResult;

import kotlin.jvm.internal.Intrinsics;

import messaging.BufferPool;
import messaging.CallCodec;
import messaging.MessageHandler;
import messaging.NamedChannel;
import messaging.ProgressListener;

/**
 * Runtime bootstrap for {@link Libbox}: {@code Seq.setContext} + {@code setup}.
 * Safe to call {@link #initOnce} from several entry points.
 */
public final class ConfigManager implements CallHandler, ProgressListener, MessageHandler {
    /**
     * Closes the stream if it is non-null, discarding any IOException.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
        }
    }

    public static ConfigManager mainInstance;
    public static ConfigManager fallbackInstance;

    /**
     * Each switch below reads this value: 20 for the list codec, 16 and 17 for onMethodCall, 3 for
     * onStart and onResult, and 1 for getPreferenceSummary.
     */
    public final int variant;

    /**
     * Registers a second instance with variant 17 on "flutter/deferredcomponent". In onMethodCall,
     * variant 17 never calls result, so calls on that channel get no reply from it.
     */
    public ConfigManager(EngineExecutor executor) {
        variant = 18;
        ConfigManager handler = new ConfigManager(17, this);
        new NamedChannel(executor, "flutter/deferredcomponent", CallCodec.INSTANCE)
            .setHandler(handler);
        EngineInjector.instance();
        new HashMap<>();
    }

    public ConfigManager(int variant, Object owner) {
        this.variant = variant;
    }

    public ConfigManager(int variant) {
        this.variant = variant;
    }

    // Looks for lib/<abi>/<libraryName> in the base APK and its splits.
    public static Payload findLibraryEntry(Context context, String[] abis, String libraryName, LinkLogger logger) {
        // An APK that fails to open on five attempts is skipped, and the search moves to the next
        // source dir.
        for (String sourceDir : getSourceDirs(context)) {
            ZipFile zipFile = null;
            int tries = 0;
            while (tries++ < 5) {
                try {
                    zipFile = new ZipFile(new File(sourceDir), ZipFile.OPEN_READ);
                    break;
                } catch (IOException ignored) {
                }
            }
            if (zipFile == null) {
                continue;
            }
            tries = 0;
            // Inside each attempt, abis are tried in array order, so the first listed ABI that
            // matches wins. With abi arm64-v8a and name libfoo.so on a '/' system, the path is
            // "lib/arm64-v8a/libfoo.so".
            while (tries++ < 5) {
                for (String abi : abis) {
                    String entryPath = "lib" + File.separatorChar + abi + File.separatorChar + libraryName;
                    logger.d("Looking for %s in APK %s...", new Object[]{entryPath, sourceDir});
                    ZipEntry entry = zipFile.getEntry(entryPath);
                    if (entry != null) {
                        // The returned Payload holds the still-open ZipFile in first and the entry
                        // in second. The zip is closed here only when nothing matched, so the
                        // caller must close it after reading.
                        Payload found = new Payload(23, false);
                        found.first = zipFile;
                        found.second = entry;
                        return found;
                    }
                }
            }
            try {
                zipFile.close();
            } catch (IOException ignored) {
            }
        }
        // Null means no source dir both opened and contained the library for any given ABI.
        return null;
    }

    /**
     * Throws until attach has stored an application context.
     */
    public static Context getApplication() {
        Context application = PluginConstants.appContext;
        if (application == null) {
            Intrinsics.throwUninitializedPropertyAccessException("application");
            throw null;
        }
        return application;
    }

    public static ConnectivityManager getConnectivityManager() {
        // The holder's value is cast to ConnectivityManager. A different stored type makes this
        // throw ClassCastException.
        return (ConnectivityManager) PluginConstants.connectivityManager.get();
    }

    public static String[] getSupportedAbis(Context context, String libraryName) {
        char separator = File.separatorChar;
        // libraryName is inserted into the regex unescaped, so a '.' in it matches any character.
        // For "lib/x86_64/libfoo.so" the captured group is "x86_64".
        Pattern pattern = Pattern.compile("lib" + separator + "([^\\" + separator + "]*)" + separator + libraryName);
        // The set drops ABIs repeated across splits, and its iteration order decides the order of
        // the returned array.
        HashSet<String> abis = new HashSet<>();
        for (String sourceDir : getSourceDirs(context)) {
            ZipFile zipFile;
            try {
                zipFile = new ZipFile(new File(sourceDir), ZipFile.OPEN_READ);
            } catch (IOException ignored) {
                continue;
            }
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                Matcher matcher = pattern.matcher(entries.nextElement().getName());
                if (matcher.matches()) {
                    abis.add(matcher.group(1));
                }
            }
            try {
                zipFile.close();
            } catch (IOException ignored) {
            }
        }
        // Returns an empty array when no APK opens or none holds the library.
        return abis.toArray(new String[abis.size()]);
    }

    public static void setupLibbox(Context context) {
        File filesDir = context.getFilesDir();
        filesDir.mkdirs();
        // Prefers app-specific external storage. When that is unavailable (null), it falls back to
        // files/working.
        File workingDir = context.getExternalFilesDir(null);
        if (workingDir == null) {
            workingDir = new File(filesDir, "working");
        }
        workingDir.mkdirs();
        File cacheDir = context.getCacheDir();
        cacheDir.mkdirs();
        int sdkInt = Build.VERSION.SDK_INT;
        // The stack fix is left off on API 26 and 27.
        boolean fixAndroidStack = !(sdkInt > 25 && sdkInt < 28);
        SetupOptions options = new SetupOptions();
        options.setBasePath(filesDir.getPath());
        options.setWorkingPath(workingDir.getPath());
        options.setTempPath(cacheDir.getPath());
        options.setFixAndroidStack(fixAndroidStack);
        Log.d("Application", "Initializing libbox with fixAndroidStack=" + fixAndroidStack);
        // setup runs before redirectStderr, and stderr goes to working/stderr.log in the same
        // working directory passed to setup.
        Libbox.setup(options);
        Libbox.redirectStderr(new File(workingDir, "stderr.log").getPath());
    }

    private void doNothing() {
    }

    private void skipMethodCall(Payload call, MethodChannelResult result) {
    }

    private void skipResult(int op, Object data) {
    }

    public static String[] getSourceDirs(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        String[] splitSourceDirs = applicationInfo.splitSourceDirs;
        // The base APK always comes first. For example, two splits give a three-element array
        // [base, split1, split2].
        if (splitSourceDirs != null && splitSourceDirs.length != 0) {
            String[] sourceDirs = new String[splitSourceDirs.length + 1];
            sourceDirs[0] = applicationInfo.sourceDir;
            System.arraycopy(splitSourceDirs, 0, sourceDirs, 1, splitSourceDirs.length);
            return sourceDirs;
        }
        return new String[]{applicationInfo.sourceDir};
    }

    /**
     * Decodes Base64 with Base64.DEFAULT, then reads one serialized object through
     * SafeObjectInputStream and casts it to List. Variant 20 returns that list as is and wraps
     * IOException or ClassNotFoundException in RuntimeException. Other variants copy only the
     * String elements, so ["a", 3, "b"] becomes ["a", "b"].
     */
    public List decodeStringList(String data) {
        try {
            switch (variant) {
                case 20:
                    try {
                        return (List) new SafeObjectInputStream(new ByteArrayInputStream(Base64.decode(data, Base64.DEFAULT))).readObject();
                    } catch (IOException | ClassNotFoundException e) {
                        throw new RuntimeException(e);
                    }
                default: {
                    byte[] bytes = Base64.decode(data, Base64.DEFAULT);
                    List decoded = (List) new SafeObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
                    ArrayList strings = new ArrayList();
                    for (Object element : decoded) {
                        if (element instanceof String) {
                            strings.add(element);
                        }
                    }
                    return strings;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows checked exceptions from the default branch unchanged through the
            // unchecked-cast helper instead of wrapping them.
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Both branches produce the same text: the list written by ObjectOutputStream, then
     * Base64-encoded with line wrapping from Base64.DEFAULT. Only variant 20 wraps an IOException
     * in RuntimeException, while the others let it propagate.
     */
    public String encodeStringList(List list) throws IOException {
        switch (variant) {
            case 20:
                try {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
                    objectOutputStream.writeObject(list);
                    // flush pushes buffered serialization data into the byte stream, so
                    // toByteArray sees the complete object.
                    objectOutputStream.flush();
                    return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            default: {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
                objectOutputStream.writeObject(list);
                objectOutputStream.flush();
                return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
            }
        }
    }

    @Override
    public void onMethodCall(Payload call, MethodChannelResult result) {
        // Variant 16 and every unlisted variant answer success(null). Variant 17 leaves the call
        // unanswered.
        switch (variant) {
            case 16:
                result.success(null);
                return;
            case 17:
                break;
            default:
                result.success(null);
                break;
        }
    }

    @Override
    public void onMessage(ByteBuffer message, ReplyCallback reply) {
        // The buffer is handed back to BufferPool, and reply is never invoked.
        BufferPool.recycle(message);
    }

    public synchronized void attach(Context context) {
        Context applicationContext = context.getApplicationContext();
        // Only the application context is kept, so an Activity passed in is not retained by the
        // static field.
        PluginConstants.appContext = applicationContext;
        // Fails fast if getApplicationContext returned null.
        getApplication();
        Log.d("SimpleConfigManager", "SimpleConfigManager initialized");
    }

    public synchronized void initOnce(Context context) {
        attach(context);
        // The flag lives in PluginConstants, so every instance shares it. Still, synchronized only
        // locks this instance.
        if (PluginConstants.initialized) {
            return;
        }
        // Seq.setContext runs before libbox setup. The flag is set only after both succeed, so a
        // throw leaves it false and the next call retries.
        Seq.setContext(getApplication());
        setupLibbox(getApplication());
        PluginConstants.initialized = true;
    }

    @Override
    public void onStart() {
        // Variant 3 does nothing, and every other variant logs a fixed diagnostic line.
        switch (variant) {
            case 3:
                break;
            default: {
                Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
                break;
            }
        }
    }

    @Override
    public void onResult(int op, Object data) {
        // For variants other than 3, op is mapped to a result name. For example, op 1 logs
        // "RESULT_INSTALL_SUCCESS" at debug level, and an unknown op such as 9 logs an empty
        // string.
        switch (variant) {
            case 3:
                break;
            default: {
                String completeMessage;
                switch (op) {
                    case 1:
                        completeMessage = "RESULT_INSTALL_SUCCESS";
                        break;
                    case 2:
                        completeMessage = "RESULT_ALREADY_INSTALLED";
                        break;
                    case 3:
                        completeMessage = "RESULT_UNSUPPORTED_ART_VERSION";
                        break;
                    case 4:
                        completeMessage = "RESULT_NOT_WRITABLE";
                        break;
                    case 5:
                        completeMessage = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                        break;
                    case 6:
                        completeMessage = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                        break;
                    case 7:
                        completeMessage = "RESULT_IO_EXCEPTION";
                        break;
                    case 8:
                        completeMessage = "RESULT_PARSE_EXCEPTION";
                        break;
                    case 10:
                        completeMessage = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                        break;
                    case 11:
                        completeMessage = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                        break;
                    default:
                        completeMessage = "";
                        break;
                }

                // Ops 6, 7 and 8 are logged as errors, with data cast to Throwable. For op 7 that
                // gives Log.e with "RESULT_IO_EXCEPTION" and the exception.
                if (op != 6 && op != 7 && op != 8) {
                    Log.d("ProfileInstaller", completeMessage);
                    break;
                }

                Log.e("ProfileInstaller", completeMessage, (Throwable) data);
                break;
            }
        }
    }

    public CharSequence getPreferenceSummary(Preference preference) {
        // Variant 1 treats the preference as an EditTextPreference, and all others treat it as a
        // ListPreference, so another type throws ClassCastException. Null or empty text shows the
        // not_set string.
        switch (variant) {
            case 1:
                EditTextPreference editTextPreference = (EditTextPreference) preference;
                return TextUtils.isEmpty(editTextPreference.getText()) ? editTextPreference.getContext().getString(R.string.not_set) : editTextPreference.getText();

            default:
                ListPreference listPreference = (ListPreference) preference;
                return TextUtils.isEmpty(listPreference.getEntry()) ? listPreference.getContext().getString(R.string.not_set) : listPreference.getEntry();
        }
    }

    /**
     * The cast to T is erased at runtime, so the original throwable is thrown without wrapping.
     * The RuntimeException return type only lets callers write "throw rethrowUnchecked(...)", and
     * the method never returns normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
