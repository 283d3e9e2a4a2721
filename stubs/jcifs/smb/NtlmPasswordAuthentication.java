// Stand-in for the jcifs client (jcifs.smb), which no registry serves in the form the project calls:
// the credentials handed to SmbFile, with the LM compatibility level that SambaContext retries at.
package jcifs.smb;

public class NtlmPasswordAuthentication {
    private final String domain;
    private final String username;
    private final String password;
    private final int lmCompatibility;

    public NtlmPasswordAuthentication(String domain, String username, String password) {
        this(domain, username, password, 3);
    }

    private NtlmPasswordAuthentication(String domain, String username, String password, int lmCompatibility) {
        this.domain = domain;
        this.username = username;
        this.password = password == null ? "" : password;
        this.lmCompatibility = lmCompatibility;
    }

    /** The same credentials at LM compatibility 2. */
    public static NtlmPasswordAuthentication createLMC2Auth(NtlmPasswordAuthentication auth) {
        return new NtlmPasswordAuthentication(auth.domain, auth.username, auth.password, 2);
    }

    public String getDomain() {
        return domain;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public int getLmCompatibility() {
        return lmCompatibility;
    }
}
