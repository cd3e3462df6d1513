/*
 * Checks a login by binding over SSL with the Novell LDAP library; only if that bind succeeds does
 * it run a JNDI subtree search as a manager principal. It then reads the requested attributes of
 * each match into a map. Both steps find their hosts in ldap.properties, loaded through the
 * context class loader. Failures are printed and swallowed, so callers get false or a short or
 * empty list instead of an exception. main runs the check and the search with sample arguments and
 * prints every key and value.
 */
package jkt.hms.util;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPJSSESecureSocketFactory;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * LdapSearch:
 *    Authenticates against the ldap server, queries it for the specified 
 *    attributes and collects their values, storing "Not Found"
 *    for attributes that are missing.
 */
public class LDAPAuthAndSearch {
    
    public static List<Map<String, Object>> listLDAPData = new ArrayList<Map<String,Object>>();
    
    public static String INITCTX          = "com.sun.jndi.ldap.LdapCtxFactory";
    /**
     * Left empty so that searchFromLdap takes its provider URL from the ldapHostForSearch
     * property.
     */
    public static String MY_HOST          = "";
    /**
     * Matches the entry whose sAMAccountName is jane.doe, excluding any object whose objectclass
     * is computer.
     */
    public static String MY_FILTER        = "(&(sAMAccountName=jane.doe)(!(objectclass=computer)))";
    public static String[] MY_ATTRS      = {"cn","sn","givenName","distinguishedName","instanceType","whenCreated","displayName","uSNCreated","uSNChanged","name","userAccountControl","badPwdCount",
                                            "codePage","countryCode","badPasswordTime","lastLogoff","lastLogon","pwdLastSet","primaryGroupID","accountExpires","logonCount","sAMAccountName",
                                            "sAMAccountType","objectCategory","dSCorePropagationData","objectGUID","objectSid","apptMain","bloodgroup","branch","department","dob",
                                            "initials","mail","objectClass","rank"};
    public static String MY_SEARCHBASE    = "dc=corp,dc=example"; 
    
    public static void main(String[] args) throws Exception {
        
        System.out.println("Validate--->"+LDAPAuthAndSearch.getAuthentcateUserAndPwd("john.doe","PASSWORD_PLACEHOLDER"));
        List<Map<String, Object>> listLDAPDataTemp = searchFromLdap("john.doe","corp\\john.doe","PASSWORD_PLACEHOLDER",
                MY_FILTER, MY_ATTRS, MY_SEARCHBASE, INITCTX, MY_HOST);
       
        if(listLDAPDataTemp.size()>0){
           for(int i=0; i<listLDAPDataTemp.size(); i++){
              Map<String, Object> mapLDAPDataTemp = listLDAPDataTemp.get(i);
              for (Map.Entry<String,Object> entry : mapLDAPDataTemp.entrySet())  
                System.out.println("Key = " + entry.getKey() + ", Value = " + entry.getValue()); 
           } 
           
        }
       
    }
    
    public static List<Map<String, Object>> searchFromLdap(String loginDomainName, String mgrDomainName, String mgrPwd,
                    String my_filter, String[] my_attrs, String my_searchbase, String initCtx, String my_host)throws Exception{
        // Returned on every path, so a failed bind or search gives an empty list rather than null.
        List<Map<String, Object>> listLDAPData = new ArrayList<Map<String,Object>>();
        try{
          // The login name is checked with mgrPwd, the same password later bound as the manager,
          // and nothing is searched unless that check passes.
          if(getAuthentcateUserAndPwd(loginDomainName,mgrPwd)){
        
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, initCtx);
        // an empty host means the search host is read from ldap.properties
        if(my_host.equals("")){
            Properties properties= new Properties();
            URL resourcePathHIC = Thread.currentThread().getContextClassLoader().getResource("ldap.properties");
            String ldapHostForSearch="";
            try{
                // A missing resource makes resourcePathHIC null; the NullPointerException is
                // printed and the URL stays the empty string.
                properties.load(resourcePathHIC.openStream());
                ldapHostForSearch=properties.getProperty("ldapHostForSearch");
            }catch(Exception e){
               e.printStackTrace();
            }
            // A missing key makes getProperty return null, and Hashtable rejects a null value, so
            // the outer catch ends with an empty list.
            env.put(Context.PROVIDER_URL, ldapHostForSearch);
        }else{
	    env.put(Context.PROVIDER_URL, my_host); //our Provider Url
        }
        
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, mgrDomainName);
        env.put(Context.SECURITY_CREDENTIALS, mgrPwd);
        
        DirContext ctx = new InitialDirContext(env);
        try{
        SearchControls constraints = new SearchControls();
        // Searches the base entry and every level below it, not just its direct children.
        constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
        NamingEnumeration results = ctx.search(my_searchbase, my_filter, constraints);
        
        if (results != null) {
         try{
            while (results.hasMoreElements()) {
                Map<String, Object> mapLDAPData = new HashMap<String, Object>();
                
                SearchResult sr = (SearchResult) results.next();
                // The result name is relative to the search base, so "cn=Jane Doe,ou=Users"
                // becomes "cn=Jane Doe,ou=Users,dc=corp,dc=example".
                String dn = sr.getName()+","+my_searchbase;
                
                // A second request per entry fetches only the named attributes.
                Attributes ar = ctx.getAttributes(dn, my_attrs);
                
                if (ar == null) {
                    System.out.println("Entry "+dn+" has none of the specified attributes\n");
                } else {
                    int attrLen = my_attrs.length;
                    // An empty attribute array adds no map for the entry.
                    if(attrLen>0){
                        for (int i = 0; i < attrLen; i++) {                             
                            Attribute cnAttr1=ar.get(my_attrs[i]);
                            if(cnAttr1!=null){
                                // Only the first value is kept. A non-String value throws
                                // ClassCastException, which the RuntimeException handler catches,
                                // ending the loop with the maps collected so far.
                                String cnStr = (String) cnAttr1.get(0);
                                mapLDAPData.put(my_attrs[i], cnStr);
                            }else{
                                mapLDAPData.put(my_attrs[i], "Not Found");
                            }
                        }
                    listLDAPData.add(mapLDAPData);
                    }
                }
            }
         }catch(RuntimeException e){
            
            e.printStackTrace();
         }finally{
            // Closed whether the loop finishes or is cut short; the context is closed by the outer
            // finally.
            results.close();
         }
        }
        }finally{
            ctx.close();
        }
          }
        }catch(Exception e){
            // Catches checked failures such as a rejected manager bind, keeping whatever was
            // collected before.
            e.printStackTrace();
        }
        System.out.println("listLDAPData.size()--->"+listLDAPData.size());
        return listLDAPData;
    }
    
    /** 
	 * Validates a login id and password by binding to the ldap host configured in ldap.properties.*/
        public static boolean getAuthentcateUserAndPwd(String loginDN,String password){
            Properties properties= new Properties();
            URL resourcePathHIC = Thread.currentThread().getContextClassLoader().getResource("ldap.properties");
            
            try{
                // If the resource is missing, the exception is printed and the properties stay
                // empty, so ldapHost is null.
                properties.load(resourcePathHIC.openStream());
                
            }catch(Exception e){
               e.printStackTrace();
            }
            String ldapHost="";
            ldapHost=properties.getProperty("ldapHost");
            String ldapDomain="";
            ldapDomain=properties.getProperty("ldapDomain");
            String loginDomain="";
            loginDomain=loginDN+ldapDomain;
            
            
		// The SSL socket factory needs the LDAPS port, not the plain one.
		int ldapPort = LDAPConnection.DEFAULT_SSL_PORT;
		int ldapVersion  = LDAPConnection.LDAP_V3;
		
		boolean authenticationFlag=false;
		
		
		
		LDAPConnection lc = new LDAPConnection(new LDAPJSSESecureSocketFactory());
		try{
			lc.connect(ldapHost, ldapPort);
			// A null password throws NullPointerException, which none of these catches handle, so
			// it reaches the caller.
			lc.bind(ldapVersion, loginDomain, password.getBytes("UTF8"));
			try{
				authenticationFlag = lc.isBound();
			}catch(Exception e){
			}
		}catch (LDAPException e) {
			// Only these two result codes are reported; any other failure, such as wrong
			// credentials, just leaves the flag false.
			if ( e.getResultCode() ==  LDAPException.NO_SUCH_OBJECT ){
			System.err.println( "Error: No such entry" );
			}else if ( e.getResultCode() ==  LDAPException.NO_SUCH_ATTRIBUTE  ){
			System.err.println( "Error: No such attribute" );
			}
		} catch(UnsupportedEncodingException e) {
		}finally{
			try{
				// Runs whether or not the bind succeeded, so the connection is always released.
				lc.disconnect();
			}catch(LDAPException e){
			}
		}
		// True only when bind returned and the connection reports itself bound.
		return authenticationFlag;
              
	}

}
