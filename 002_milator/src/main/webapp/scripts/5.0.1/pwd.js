/*
 * pwd.js - checks the new password of the change-password dialog before it is sent.
 * Returns 0 when both entries are filled in and equal, 1 otherwise.
 */
function confirmPwd() {
	var pw = document.getElementById('password'), confirm = document.getElementById('confirmPassword');
	if (pw == null || confirm == null) {
		return 1;
	}
	if (pw.value === '') {
		pw.focus();
		return 1;
	}
	if (pw.value !== confirm.value) {
		alert('The passwords do not match.');
		confirm.value = '';
		confirm.focus();
		return 1;
	}
	return 0;
}
