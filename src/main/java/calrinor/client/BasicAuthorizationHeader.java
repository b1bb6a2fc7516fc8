package calrinor.client;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.client.methods.HttpRequestBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import calrinor.util.StringUtil;

/**
 * Represents the default <code>AuthorizationInfo</code> 
 * implementation.  The authorization is set in the
 * HTTP header using the BASIC authentication scheme.
 */
public class BasicAuthorizationHeader
        implements AuthorizationInfo {

    private static final Logger log = LoggerFactory.getLogger(BasicAuthorizationHeader.class);

    private final String name;
    private final String password;

    /**
     * Constructs an authorization header based on a BASIC username and password pair.
     *
     * @param name     HTTP handshake user name
     * @param password HTTP handshake password
     */
    public BasicAuthorizationHeader(String name, String password) {
        this.name = name;
        this.password = password;
    }

    /**
     * Gets the basic name.
     *
     * @return the basic name
     */
    public String getUsername() {
        return name;
    }

    /**
     * Gets the basic password.
     *
     * @return the basic password
     */
    public String getPassword() {
        return password;
    }

    @Override
    public void setAuthorizationHeader(HttpRequestBase httpRequest) {

        // No header is set when either the name or the password is null or empty.
        if (StringUtil.isNullOrEmpty(name) || StringUtil.isNullOrEmpty(password))
            return;

        byte[] encodedPassword = null;
        try {
            // Encodes "name:password" as UTF-8 and then Base64. Example: "a:b" becomes "YTpi".
            encodedPassword = Base64.encodeBase64((name + ":" + password).getBytes("UTF8"));
        } catch (UnsupportedEncodingException e) {
            log.warn("Unexpected exception", e);
        }
        // If encoding failed, encodedPassword is still null when it reaches this line.
        httpRequest.setHeader("Authorization", "Basic " + new String(encodedPassword));
    }
}
