/*
 * Decides whether a user passes a menu privilege constraint, given as a comma-separated list of
 * Group=name or User=name elements. An element that matches makes the whole constraint pass. The
 * user's group list is fetched once, on the first group check, and reused by later checks on the
 * same instance.
 */
package com.milator.cdaily.support.menu;

import com.MilaTor.servlet.menu.HVMenuPrivilegeChecker;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.groupusers;

import java.util.StringTokenizer;
import java.util.Vector;

public class HVMPCImpl implements HVMenuPrivilegeChecker {

	private final User u;
	/**
	 * Stays null until isMemberOf first runs, then holds the user's groups for this instance's
	 * lifetime.
	 */
	private Vector vGroups = null;

	public HVMPCImpl(User u) {
		this.u = u;
	}

	public boolean isMemberOf(String GroupName) {
		if (vGroups == null)
			vGroups = u.getUserGroups();
		for (int i = 0; i < vGroups.size(); i++)
			if (GroupName.equalsIgnoreCase(((groupusers) vGroups.elementAt(i)).group_name))
				return true;
		return false;
	}

	@Override
	public boolean checkConstraint(String Constraint) {

		StringTokenizer t = new StringTokenizer(Constraint, ",");

		while (t.hasMoreElements()) {
			String sElem = (String) t.nextElement();

			// Key=value constraint
			int equalsPos;
			// A result above zero skips elements with no '=' or with '=' first, such as "=Admin".
			if ((equalsPos = sElem.indexOf('=')) > 0) {
				String lhs = sElem.substring(0, equalsPos);
				String rhs = sElem.substring(equalsPos + 1);
				// The key must match case exactly, but names are compared ignoring case, so
				// "Group=admins" matches a group named "Admins".
				if ("Group".equals(lhs)) {
					if (isMemberOf(rhs))
						return true;
				} else if ("User".equals(lhs))
					if (u.user_name.equalsIgnoreCase(rhs))
						return true;
			}
		}
		// An empty string, or one with no matching element, denies access.
		return false;
	}
}
