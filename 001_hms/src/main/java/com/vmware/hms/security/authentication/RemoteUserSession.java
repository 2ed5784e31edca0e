/*
 * Immutable holder of a remote user's name, VC session id and locale, exposed as public final
 * fields. Its multi-line toString is meant for diagnostics.
 */
package com.vmware.hms.security.authentication;

import com.vmware.jvsl.util.StringUtil;

/** Holds the user, VC session id and locale of a remote user session. */
public class RemoteUserSession {

	public final String user;
	public final String vcSessionId;
	public final String locale;
	
	public RemoteUserSession(String user, String vcSessionId, String locale) {
		this.user = user;
		this.vcSessionId = vcSessionId;
		this.locale = locale;
	}
	
	@Override
	public String toString() {
		StringBuilder res = new StringBuilder();

		// Header uses the class@hash form; the super.toString() call below yields the same form
		// inside the brackets, and the three fields follow after the closing bracket, one per
		// line.
		res.append(getClass().getName() + "@" + Integer.toHexString(hashCode()));

        res.append(":[");
        res.append(StringUtil.newLine);

		res.append(super.toString());

		res.append(StringUtil.newLine);
        res.append(']');
        
        // Display the rest of the fields
        res.append("user: ");
        res.append(this.user);
        res.append(StringUtil.newLine);
        res.append("vcSessionId: ");
        res.append(this.vcSessionId == null ? "null" : "********");
        res.append(StringUtil.newLine);
        res.append("locale: ");
        res.append(this.locale);
        res.append(StringUtil.newLine);

		return res.toString();
	}

}
