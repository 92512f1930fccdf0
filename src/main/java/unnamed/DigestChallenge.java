/*
 * Parses a WWW-Authenticate value: the text before the first space is the scheme, and the rest is
 * scanned for realm and nonce parameters. isValid accepts only the Digest scheme with both
 * parameters present.
 */
package unnamed;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The realm and nonce of an HTTP Digest challenge (a WWW-Authenticate header value, RFC 2617). */
public class DigestChallenge {
	/**
	 * Group 2 holds a quoted value and group 3 a bare one, which ends at whitespace or a comma.
	 */
	private static final Pattern PARAM = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|([^\\s,]*))");

	public String scheme;
	public String realm;
	public String nonce;

	public DigestChallenge(String header) {
		String value = header.trim();
		int space = value.indexOf(' ');
		scheme = space > 0 ? value.substring(0, space) : value;
		Matcher m = PARAM.matcher(space > 0 ? value.substring(space) : "");
		while (m.find()) {
			// Example: for Digest realm="home", nonce=ab12, realm is home and nonce is ab12.
			String param = m.group(2) != null ? m.group(2) : m.group(3);
			if (m.group(1).equalsIgnoreCase("realm")) realm = param;
			else if (m.group(1).equalsIgnoreCase("nonce")) nonce = param;
		}
	}

	public boolean isValid() {
		return "Digest".equalsIgnoreCase(scheme) && realm != null && nonce != null;
	}

	public String getRealm() {
		return realm;
	}

	public String getNonce() {
		return nonce;
	}
}
