/*
 * Tests LDAPAuthAndSearch against the in-memory LDAPS directory from DirectoryStub, which is
 * started once before all tests and shut down after them. The tests cover password validation, a
 * search that returns the first value of each asked attribute, an empty result when the bind
 * fails, that no connection stays open afterwards, and what main prints.
 */
package jkt.hms.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs the class against the directory stand-in (stubs/), started in this JVM. */
public class LDAPAuthAndSearchTest {

    private static final String PASSWORD = "PASSWORD_PLACEHOLDER";
    /**
     * The test expects lastLogon to come back as "Not Found" rather than being left out of the
     * map.
     */
    private static final String[] ATTRS = {"givenName", "mail", "rank", "lastLogon"};

    private static InMemoryDirectoryServer directory;

    @BeforeClass
    public static void startDirectory() throws Exception {
        // This is set before the server starts and before any client connects, so the client
        // trusts the self-signed certificate that start() writes to this keystore.
        System.setProperty("javax.net.ssl.trustStore", DirectoryStub.KEYSTORE);
        directory = DirectoryStub.start();
    }

    @AfterClass
    public static void stopDirectory() {
        // Passing true also closes the client connections that are still open.
        directory.shutDown(true);
    }

    @Test
    public void validatesLoginIdAndPassword() {
        assertTrue(LDAPAuthAndSearch.getAuthentcateUserAndPwd("john.doe", PASSWORD));
        assertFalse(LDAPAuthAndSearch.getAuthentcateUserAndPwd("john.doe", "wrong"));
        // An empty password would make a simple bind unauthenticated, and such a bind can succeed,
        // so this checks that it is not taken as valid.
        assertFalse(LDAPAuthAndSearch.getAuthentcateUserAndPwd("john.doe", ""));
    }

    @Test
    public void searchGivesFirstValuesOfAskedAttributesOrNotFound() throws Exception {
        search(PASSWORD); // an earlier search's entries are not given again
        List<Map<String, Object>> entries = search(PASSWORD);
        assertEquals(1, entries.size());
        Map<String, Object> entry = entries.get(0);
        assertEquals("Jane", entry.get("givenName"));
        assertEquals("jane.doe@corp.example", entry.get("mail"));
        assertEquals("Major", entry.get("rank"));
        assertEquals("Not Found", entry.get("lastLogon"));
    }

    @Test
    public void searchGivesNoEntriesWhenValidationFails() throws Exception {
        assertTrue(search("wrong").isEmpty());
    }

    @Test
    public void validationAndSearchLeaveNoConnectionOpen() throws Exception {
        LDAPAuthAndSearch.getAuthentcateUserAndPwd("john.doe", "wrong");
        // Even a failed validation must close its connection.
        assertEquals(0, openConnectionsAfterAWhile());
        search(PASSWORD);
        assertEquals(0, openConnectionsAfterAWhile());
    }

    @Test
    public void mainPrintsValidationAndFoundValues() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes sure all output reaches the buffer; the finally block restores
        // System.out even if main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            LDAPAuthAndSearch.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String text = printed.toString();
        assertTrue(text, text.contains("Validate--->true"));
        assertTrue(text, text.contains("listLDAPData.size()--->1"));
        assertTrue(text, text.contains("Key = sAMAccountName, Value = jane.doe"));
        assertTrue(text, text.contains("Key = lastLogon, Value = Not Found"));
    }

    private static List<Map<String, Object>> search(String password) throws Exception {
        // The Java escape yields corp\john.doe, which DirectoryStub resolves by sAMAccountName to
        // the bind DN.
        return LDAPAuthAndSearch.searchFromLdap("john.doe", "corp\\john.doe", password, "(sAMAccountName=jane.doe)",
                ATTRS, LDAPAuthAndSearch.MY_SEARCHBASE, LDAPAuthAndSearch.INITCTX, "ldaps://localhost:" + DirectoryStub.PORT);
    }

    /** Connections the directory stand-in holds open (one reader thread each), once closed ones have ended. */
    private static long openConnectionsAfterAWhile() throws InterruptedException {
        // The wait lets the reader threads of closed connections end, so they are not counted.
        Thread.sleep(500);
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().startsWith("LDAPListener client connection reader")).count();
    }
}
