/*
 * user-group-picker.js - adds users and groups to the permissions of an object: ManageSecurity
 * opens SelectUser.html, which hands the chosen entries (G_<group_id>, U_<user_id>) back.
 */

/* Opens the picker for object oi of type oti. */
function selectUser(oti, oi) {
	var w = window.open('SelectUser.html?oti=' + oti + '&oi=' + oi, 'SelectUser',
			'status=no,location=no,menubar=no,toolbar=no,scrollbars=yes,resizable=yes,width=620,height=440');
	if (w != null) {
		w.focus();
	}
	return false;
}

/* Sends the entries chosen in the picker (hidden CSV input or select id) to the permissions form. */
function userSelected(id) {
	var el = document.getElementById(id), value;
	if (el == null) {
		return false;
	}
	value = el.tagName == 'SELECT' ? getSelectedOptionsAsCSVList(el) : el.value;
	if (value !== '' && window.opener != null && !window.opener.closed) {
		var doc = window.opener.document;
		doc.getElementById('IDadd_entities').value = value;
		if (typeof window.opener.unsetChanged == 'function') {
			window.opener.unsetChanged();
		}
		doc.frmMgSec.submit();
	}
	window.close();
	return true;
}
