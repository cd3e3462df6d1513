// Stand-in for the organisation's Active Directory, which can't be had here: an UnboundID
// in-memory LDAP server on the LDAPS port that ldap.properties names, loaded from stubs/directory.ldif,
// that takes Active Directory's bind names (user@domain, DOMAIN\login) as well as DNs. Its certificate
// is self-signed, made at each start in KEYSTORE, which clients take as their trust store.
package jkt.hms.util;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.cert.ManageCertificates;

import java.io.File;

public class DirectoryStub extends InMemoryOperationInterceptor {

    public static final int PORT = 10636;
    public static final String KEYSTORE = "target/directory-stub.jks";
    private static final String KEYSTORE_PIN = "directory-stub";

    private InMemoryDirectoryServer server;

    public static InMemoryDirectoryServer start() throws Exception {
        new File(KEYSTORE).delete();
        ManageCertificates.main(null, null, System.err, "generate-self-signed-certificate", "--keystore", KEYSTORE,
                "--keystore-password", KEYSTORE_PIN, "--keystore-type", "JKS", "--alias", "server",
                "--subject-dn", "CN=localhost", "--subject-alternative-name-dns", "localhost");
        SSLUtil ssl = new SSLUtil(new KeyStoreKeyManager(KEYSTORE, KEYSTORE_PIN.toCharArray(), "JKS", "server"), null);
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(LDAPAuthAndSearch.MY_SEARCHBASE);
        // Schema checking is off, so entries may carry any attribute, unlike Active Directory,
        // which holds entries to its schema.
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPSConfig("ldaps", PORT, ssl.createSSLServerSocketFactory()));
        DirectoryStub bindNames = new DirectoryStub();
        config.addInMemoryOperationInterceptor(bindNames);
        bindNames.server = new InMemoryDirectoryServer(config);
        bindNames.server.importFromLDIF(true, "stubs/directory.ldif");
        bindNames.server.startListening();
        return bindNames.server;
    }

    /** Replaces an Active Directory bind name by the DN of the entry it names, where one does. */
    @Override
    public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
        SimpleBindRequest bind = request.getRequest();
        String name = bind.getBindDN();
        Filter filter = name.contains("\\")
                ? Filter.createEqualityFilter("sAMAccountName", name.substring(name.indexOf('\\') + 1))
                : Filter.createEqualityFilter("userPrincipalName", name);
        SearchResultEntry entry = server.searchForEntry(LDAPAuthAndSearch.MY_SEARCHBASE, SearchScope.SUB, filter);
        if (entry != null) {
            request.setRequest(new SimpleBindRequest(entry.getDN(), bind.getPassword().getValue()));
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Directory stand-in listening on port " + PORT);
    }
}
