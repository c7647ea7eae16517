/*
 * Robolectric tests of ConfigManager and EngineExecutor: finding a native library inside the app's
 * APK zips, encoding string lists to Base64 serialized form and back, unanswered
 * deferred-component channel calls, ProfileInstaller result logging, and preference summaries. The
 * int given to the ConfigManager constructor changes the outcome, as the paired cases show, so
 * each case builds its own instance. The APKs are small zip files made in a TemporaryFolder and
 * set on the application's ApplicationInfo before lookup.
 */
package app.runtime;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Base64;
import android.util.Log;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;

import channels.MethodChannelResult;
import common.Payload;
import engine.EngineExecutor;
import linker.LinkLogger;
import messaging.BufferPool;

import java.io.*;
import java.nio.ByteBuffer;
import java.util.*;
import java.util.zip.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Writes a zip holding empty entries with the given names, since the lookup needs only entry
     * names, and returns its path.
     */
    private String apk(String name, String... entries) throws IOException {
        File file = folder.newFile(name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
            }
        }
        return file.getPath();
    }

    @Test
    public void findsNativeLibrariesInTheApks() throws IOException {
        ApplicationInfo info = context.getApplicationInfo();
        // The base APK has only x86 while the split has arm64-v8a and x86_64, so the preferred
        // x86_64 can only come from the split.
        info.sourceDir = apk("base.apk", "lib/x86/libbox.so");
        info.splitSourceDirs = new String[]{apk("split.apk", "lib/arm64-v8a/libbox.so", "lib/x86_64/libbox.so")};
        String split = info.splitSourceDirs[0];
        // Source dirs come back base first, then the splits in their order.
        assertArrayEquals(new String[]{info.sourceDir, split}, ConfigManager.getSourceDirs(context));
        // Cleared so only the lookup's LinkLogger lines are counted below.
        ShadowLog.clear();
        // ABIs are given in preference order; the Payload carries the ZipFile in first and the
        // ZipEntry in second, as the casts show.
        Payload found = ConfigManager.findLibraryEntry(context, new String[]{"x86_64", "arm64-v8a"}, "libbox.so", new LinkLogger());
        assertEquals(split, ((ZipFile) found.first).getName());
        assertEquals("lib/x86_64/libbox.so", ((ZipEntry) found.second).getName());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("LinkLogger");
        // The first log line names the base APK and the last names the split, so the base is
        // searched before the split for x86_64.
        assertEquals("Looking for lib/x86_64/libbox.so in APK " + info.sourceDir + "...", logs.get(0).msg);
        assertEquals("Looking for lib/x86_64/libbox.so in APK " + split + "...", logs.get(logs.size() - 1).msg);
        // No APK holds a mips entry, so the lookup returns null.
        assertNull(ConfigManager.findLibraryEntry(context, new String[]{"mips"}, "libbox.so", new LinkLogger()));
        // ABIs from all APKs are gathered; comparing as sets leaves their order unchecked.
        assertEquals(new HashSet<>(Arrays.asList("x86", "arm64-v8a", "x86_64")),
            new HashSet<>(Arrays.asList(ConfigManager.getSupportedAbis(context, "libbox.so"))));
    }

    @Test
    public void stringListsRoundTripAndOtherClassesAreRefused() throws IOException {
        // Strings mixed with an Integer and a Boolean, to see which elements survive the round
        // trip.
        ArrayList<Object> list = new ArrayList<>(Arrays.asList("a", 1, "b", true));
        ConfigManager whole = new ConfigManager(20);
        ConfigManager strings = new ConfigManager(0);
        // ConfigManager(20) gives the whole list back, while ConfigManager(0) gives only "a" and
        // "b".
        assertEquals(list, whole.decodeStringList(whole.encodeStringList(list)));
        assertEquals(Arrays.asList("a", "b"), strings.decodeStringList(strings.encodeStringList(list)));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // A LinkedList is written with a plain ObjectOutputStream and Base64 encoded the same
            // way the decoder expects.
            out.writeObject(new LinkedList<>(list));
        }
        String other = Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);
        // LinkedList is outside the classes SafeObjectInputStream resolves, and decoding must fail
        // with the InvalidClassException that class throws.
        assertThrows(InvalidClassException.class, () -> strings.decodeStringList(other));
    }

    @Test
    public void deferredComponentCallsAreLeftUnanswered() {
        List<Object> answers = new ArrayList<>();
        MethodChannelResult result = new MethodChannelResult() {
            public void success(Object value) { answers.add("success " + value); }
            public void error(String code, String message, Object details) { answers.add(code); }
            public void notImplemented() { answers.add("notImplemented"); }
        };
        EngineExecutor engine = new EngineExecutor(context);
        engine.invokeMethod("flutter/deferredcomponent", "installDeferredComponent", null, result);
        // installDeferredComponent gets no answer of any kind: no success, error or
        // notImplemented.
        assertTrue(answers.isEmpty());
        new ConfigManager(0).onMethodCall(new Payload(0, false), result);
        // Only the ConfigManager call answered, with success and a null value.
        assertEquals(Arrays.asList("success null"), answers);
        ByteBuffer buffer = ByteBuffer.allocate(4);
        // The reply callback fails the test if invoked, and the buffer must then sit at the head
        // of BufferPool.pool, handed back unanswered.
        engine.deferredComponents.onMessage(buffer, reply -> fail());
        assertSame(buffer, BufferPool.pool.peek());
    }

    @Test
    public void profileInstallerResultsAreLogged() {
        ShadowLog.clear();
        IOException failure = new IOException();
        new ConfigManager(3).onStart();
        new ConfigManager(3).onResult(7, failure);
        ConfigManager manager = new ConfigManager(0);
        manager.onStart();
        manager.onResult(1, null);
        manager.onResult(7, failure);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ProfileInstaller");
        // Five calls give exactly three entries, so not every call logs; the last one is at error
        // level and carries the same IOException instance.
        assertEquals(3, logs.size());
        assertEquals("DIAGNOSTIC_PROFILE_IS_COMPRESSED", logs.get(0).msg);
        assertEquals(Log.DEBUG, logs.get(1).type);
        assertEquals("RESULT_INSTALL_SUCCESS", logs.get(1).msg);
        assertEquals(Log.ERROR, logs.get(2).type);
        assertSame(failure, logs.get(2).throwable);
    }

    @Test
    public void preferenceSummaryShowsTheValueOrNotSet() {
        EditTextPreference text = new EditTextPreference(context);
        // An EditTextPreference with no text reads "Not set", and its text once one is set.
        assertEquals("Not set", new ConfigManager(1).getPreferenceSummary(text));
        text.setText("1.1.1.1");
        assertEquals("1.1.1.1", new ConfigManager(1).getPreferenceSummary(text));
        ListPreference list = new ListPreference(context);
        list.setEntries(new CharSequence[] {"Auto", "Manual"});
        list.setEntryValues(new CharSequence[] {"auto", "manual"});
        // A ListPreference reads "Not set" until a value is chosen, then shows the entry label
        // "Manual" for the value "manual", not the value itself.
        assertEquals("Not set", new ConfigManager(0).getPreferenceSummary(list));
        list.setValue("manual");
        assertEquals("Manual", new ConfigManager(0).getPreferenceSummary(list));
    }
}
