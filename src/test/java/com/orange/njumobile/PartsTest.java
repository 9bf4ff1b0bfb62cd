/*
 * Tests five parts of the app on top of a shared Robolectric base class: the analytics wrapper,
 * the SMS receiver that pulls a temporary password from the inbox, the credential-file encryption
 * task, the encrypted preferences and the crypto helper. The comScore stub logs each SDK call
 * under the tag "comScore", so the analytics test reads those log lines back through ShadowLog to
 * see which calls reached the SDK. The SMS test puts its own content provider under the authority
 * "sms" so the receiver reads a controlled inbox. State is reached through the base class's app()
 * and prefs() helpers, and its field() helper opens private members.
 */
package com.orange.njumobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.orange.njumobile.application.NjuApplication;
import com.orange.njumobile.controller.SMSReceiver;
import com.orange.njumobile.downloaders.EncryptionTask;
import com.orange.njumobile.model.CryptoFileData;
import com.orange.njumobile.utils.AdvancedCrypto;
import com.orange.njumobile.utils.CryptoOperationType;
import com.orange.njumobile.utils.NjuComScore;
import com.orange.njumobile.utils.SecurePrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKey;

public class PartsTest extends AppTestBase {

    /**
     * Returns the logged messages in the order they were logged, so the list shows which SDK calls
     * were made and in what order.
     */
    private static List<String> comScoreCalls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("comScore")) calls.add(item.msg);
        return calls;
    }

    @Test
    public void analyticsReachComScoreOnlyWithConsent() {
        // The log has not been cleared yet, so this passes only if setCustomerC2 was called while
        // the application was set up, before the test body ran.
        assertTrue(comScoreCalls().contains("setCustomerC2 CS_CUSTOMER_ID_PLACEHOLDER"));
        NjuComScore analytics = NjuComScore.getInstance(app());
        // Clearing here means the count below sees only the four wrapper calls that follow.
        ShadowLog.clear();
        analytics.sendViewAction("Ekran logowania");
        analytics.sendHiddenAction("Menu otwarte");
        analytics.onEnterForeground();
        analytics.onExitForeground();
        List<String> calls = comScoreCalls();
        // Each wrapper call must become exactly one SDK call, in the same order.
        assertEquals(4, calls.size());
        // The stub logs "view " followed by the label map's toString, so each label shows up as
        // key=value.
        assertTrue(calls.get(0).startsWith("view ") && calls.get(0).contains("name=Ekran logowania")
                && calls.get(0).contains("ns_type=view"));
        assertTrue(calls.get(1).startsWith("hidden ") && calls.get(1).contains("ns_type=hidden"));
        assertEquals("onEnterForeground", calls.get(2));
        assertEquals("onExitForeground", calls.get(3));

        // Once consent is withdrawn, none of the four calls may reach the SDK, including the
        // foreground events.
        analytics.setComScoreState(false);
        ShadowLog.clear();
        analytics.sendViewAction("Ekran logowania");
        analytics.sendHiddenAction("Menu otwarte");
        analytics.onEnterForeground();
        analytics.onExitForeground();
        assertTrue(comScoreCalls().isEmpty());
    }

    /** The device's SMS inbox, answering the receiver's "date > ?" query. */
    public static class Inbox extends ContentProvider {
        /**
         * Rows are positional: an empty string, then the date in milliseconds, then the body, so
         * the receiver's projection must have exactly three columns in that order.
         */
        private final List<Object[]> messages = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] message : messages) {
                // The selection text is ignored and args[0] is taken as the cutoff time in
                // milliseconds, so only messages newer than that cutoff are returned.
                if ((Long) message[1] > Long.parseLong(args[0])) cursor.addRow(message);
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Inserting at index 0 keeps the newest message first, and sortOrder is never applied.
            messages.add(0, new Object[]{"", values.getAsLong("date"), values.getAsString("body")});
            return uri;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Dates the message ageMillis before now, so a later cutoff check is done against real time.
     */
    private static void sms(Inbox inbox, long ageMillis, String body) {
        ContentValues values = new ContentValues();
        values.put("date", System.currentTimeMillis() - ageMillis);
        values.put("body", body);
        inbox.insert(Uri.parse("content://sms/inbox"), values);
    }

    @Test
    public void temporaryPasswordSmsHandsOnItsFourCharacters() throws Exception {
        Inbox inbox = Robolectric.setupContentProvider(Inbox.class, "sms");
        String text = "Oto tymczasowe haslo do wpisania na stronie www.telo.example: ";
        // The inbox holds a ten-minute-old password, a one-minute-old password followed by extra
        // words, and a one-second-old message that is not a password. Only "K7x2" may come out:
        // four characters, with the trailing words cut off.
        sms(inbox, 10 * 60 * 1000, text + "OLD1");
        sms(inbox, 60 * 1000, text + "K7x2 wazne 15 minut");
        sms(inbox, 1000, "Twoje saldo to 12,50 zl");
        List<String> pins = new ArrayList<>();
        CountDownLatch received = new CountDownLatch(1);
        // The callback may run on another thread, so the list is guarded and a latch signals the
        // first delivery.
        SMSReceiver receiver = new SMSReceiver(pin -> {
            synchronized (pins) {
                pins.add(pin);
            }
            received.countDown();
        });
        // The boot intent is sent first, yet the list must end with a single pin, so the two
        // broadcasts together may produce only one callback.
        receiver.onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        receiver.onReceive(app(), new Intent(SMSReceiver.SMS_RECEIVED_ACTION));
        assertTrue(received.await(10, TimeUnit.SECONDS));
        // The extra wait lets a late duplicate callback arrive before the list is checked.
        Thread.sleep(500);
        synchronized (pins) {
            assertEquals(List.of("K7x2"), pins);
        }

        // This inbox holds only a six-minute-old password, and parseSMS must not add a pin for it,
        // so six minutes is outside the receiver's date window while one minute is inside it.
        Inbox stale = Robolectric.setupContentProvider(Inbox.class, "sms");
        sms(stale, 6 * 60 * 1000, text + "OLD1");
        receiver.parseSMS(app());
        assertEquals(1, pins.size());
    }

    @Test
    public void encryptionTaskWritesAndReadsCredentialFile() throws Exception {
        // A successful write returns "0" and puts the file under files/njumobile_encrypt, and the
        // file's bytes must not contain the login as plain text.
        assertEquals("0", new EncryptionTask(app()).execute(
                new CryptoFileData("jan.kowalski", AdvancedCrypto.LOGIN_ENCRYPTED_FILE, CryptoOperationType.WRITING)).get());
        File file = new File(app().getFilesDir(), "njumobile_encrypt/" + AdvancedCrypto.LOGIN_ENCRYPTED_FILE);
        assertFalse(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("jan.kowalski"));
        assertEquals("jan.kowalski", new EncryptionTask(app()).execute(
                new CryptoFileData(null, AdvancedCrypto.LOGIN_ENCRYPTED_FILE, CryptoOperationType.READING)).get());
        // Reading a file that was never written gives null rather than an error code.
        assertNull(new EncryptionTask(app()).execute(
                new CryptoFileData(null, AdvancedCrypto.PASSWORD_ENCRYPTED_FILE, CryptoOperationType.READING)).get());

        // After the application's key field is cleared, the same kind of write returns "1013"
        // instead of "0".
        field(NjuApplication.class, "mSecretKey").set(app(), null);
        assertEquals("1013", new EncryptionTask(app()).execute(
                new CryptoFileData("anna.nowak", AdvancedCrypto.LOGIN_ENCRYPTED_FILE, CryptoOperationType.WRITING)).get());
    }

    @Test
    public void securePrefsStoreValuesEncrypted() throws Exception {
        SecurePrefs secure = new SecurePrefs(app());
        secure.Save("pin", "1234");
        assertEquals("1234", secure.Load("pin", null));
        // The raw store must not hold the plain value under the same key.
        assertNotEquals("1234", prefs().Load("pin", ""));
        secure.Save("kod", "1234");
        // Two keys with the same plain value must hold different stored text, which also shows
        // that prefs() can see what SecurePrefs wrote.
        assertNotEquals(prefs().Load("pin", ""), prefs().Load("kod", ""));
        // Reads a private static constant by reflection. A SecurePrefs built with it must not
        // recover the pin: it must either return another value or throw, and a throw is counted as
        // null.
        String constantKey = (String) field(SecurePrefs.class, "INSECURE_DEFAULT_SECRET_KEY").get(null);
        String read;
        try {
            read = new SecurePrefs(app(), constantKey).Load("pin", null);
        } catch (SecurePrefs.SecurePreferencesException e) {
            read = null;
        }
        assertNotEquals("1234", read);
        assertTrue(secure.ContainsKey("pin"));
        secure.Remove("pin");
        assertFalse(secure.ContainsKey("pin"));
        assertEquals("brak", secure.Load("pin", "brak"));

        secure.Save("pin", "1234");
        // Saving null removes the entry instead of storing a null value.
        secure.Save("pin", null);
        assertFalse(secure.ContainsKey("pin"));
        secure.Save("a", "1");
        secure.Save("b", "2");
        secure.Clear();
        assertFalse(secure.ContainsKey("a") || secure.ContainsKey("b"));
    }

    @Test
    public void cryptoUsesFreshIvAndRejectsWrongKeyOrCutInput() throws Exception {
        AdvancedCrypto crypto = AdvancedCrypto.getInstance(app());
        SecretKey key = app().getGeneratedKey();
        // The same plain text encrypted twice must give different ciphertexts, and both must
        // decrypt back to it.
        String first = crypto.encrypt(key, "haslo");
        String second = crypto.encrypt(key, "haslo");
        assertNotEquals(first, second);
        assertEquals("haslo", crypto.decrypt(key, first));
        assertEquals("haslo", crypto.decrypt(key, second));

        // This key is derived from a different passphrase and salt, so it is not the app's
        // generated key.
        SecretKey other = crypto.getSecretKey("inne-urzadzenie", "SALT_PLACEHOLDER");
        try {
            assertNotEquals("haslo", crypto.decrypt(other, first)); // padding may, rarely, pass
        } catch (Exception e) {
            assertEquals("Unable to decrypt", e.getMessage());
        }
        // Keeping only the first 20 characters must fail with the same message as a wrong key.
        assertEquals("Unable to decrypt", assertThrows(Exception.class, () -> crypto.decrypt(key, first.substring(0, 20))).getMessage());
    }
}
