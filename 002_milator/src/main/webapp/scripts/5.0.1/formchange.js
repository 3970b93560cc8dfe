/*
 * formchange.js - warns before the user leaves a form with unsaved changes.
 * registerChangeHandler(form, message) watches the form's fields; fChanged is set on any change
 * (pages may also set it themselves) and cleared when the form is submitted or unsetChanged() is called.
 */
var fChanged = false;
var sFormChangeWarning = null;

/* Adds an event listener (useCapture optional). */
function attachEventListener(obj, evt, fn, useCapture) {
	if (obj == null) {
		return;
	}
	if (obj.addEventListener) {
		obj.addEventListener(evt, fn, !!useCapture);
	} else if (obj.attachEvent) {
		obj.attachEvent('on' + evt, fn);
	}
}

function formFieldChanged() {
	fChanged = true;
	return true;
}

/* Watches form for changes; message is shown when the user would leave with changes unsaved. */
function registerChangeHandler(form, message) {
	sFormChangeWarning = message;
	if (form != null) {
		attachEventListener(form, 'change', formFieldChanged, true);
		attachEventListener(form, 'input', formFieldChanged, true);
		attachEventListener(form, 'submit', function (e) {
			if (!e.defaultPrevented) {
				fChanged = false;
			}
		});
	}
	if (!window.formChangeRegistered) {
		window.formChangeRegistered = true;
		attachEventListener(window, 'beforeunload', function (e) {
			if (fChanged) {
				e.preventDefault();
				e.returnValue = sFormChangeWarning;
				return sFormChangeWarning;
			}
		});
	}
	return true;
}

/* Forgets the changes (e.g. before a Cancel that closes the window). */
function unsetChanged() {
	fChanged = false;
	return true;
}
