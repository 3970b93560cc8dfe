/*
 * manage-security-popper.js - opens the permissions window (ManageSecurity.html) of an object.
 */
function popManageSecurityWindow(url) {
	var w = window.open(url, 'ManageSecurity', 'status=no,location=no,menubar=no,toolbar=no,scrollbars=yes,resizable=yes,width=760,height=560');
	if (w != null) {
		w.focus();
	}
	return false;
}

/* The permissions of object oi of type oti. */
function popManageSecurity(oti, oi) {
	return popManageSecurityWindow('ManageSecurity.html?oti=' + oti + '&oi=' + oi);
}

/* The permissions of object oi of type oti, showing the entry of user/group ei of type eti. */
function popManageSecurityFromEntity(oti, oi, eti, ei) {
	return popManageSecurityWindow('ManageSecurity.html?oti=' + oti + '&oi=' + oi + '&eti=' + eti + '&ei=' + ei);
}
