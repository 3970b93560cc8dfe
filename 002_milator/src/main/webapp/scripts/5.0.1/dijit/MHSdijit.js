/*
 * MHSdijit.js - the layer loaded after dojo/dojo.js on every page that uses Dijit.
 * In this plain form it is no built layer: the Dojo modules load on demand. It tells the
 * loader where the non-Dojo modules live (intro.js, CDailyTour, xstyle and the intro.js style
 * sheets, all in scripts/5.0.1/) and holds the confirmation-dialog helpers of the pages.
 */
require({ paths: {
	"intro": "../intro.min",
	"introjs.min": "../introjs.min",
	"introjs-nassim": "../introjs-nassim",
	"CDailyTour": "../CDailyTour",
	"xstyle": "../xstyle"
} });

/*
 * Shows a confirmation dialog (a dijit/Dialog from an instructions snippet, see
 * /instructions/en/Delete*Confirm.html) for the button or check box that was clicked.
 * Returns true once the dialog has confirmed that element (attribute data-confirmed),
 * otherwise shows the dialog and returns false so the click does nothing yet.
 */
function displayConfirmationDialog(dlg) {
	var target = dlg.TargetButton ? document.getElementById(dlg.TargetButton) : null;
	if (target == null) {
		target = (window.event && window.event.target) || document.activeElement;
		if (target && target.id) {
			dlg.TargetButton = target.id;
		}
	}
	if (target && target.getAttribute('data-confirmed')) {
		return true;
	}
	var code = dlg.domNode.querySelector('.ConfirmCodeEntry');
	if (code) {
		code.value = '';
	}
	dlg.show();
	return false;
}

/*
 * The OK button of a confirmation dialog: checks the code typed against the one shown,
 * copies the choices made in the dialog (move_action, the destination drop-down as
 * move_destination_id) into the target's form, and clicks the target again.
 */
function acceptConfirmationDialog(dlg) {
	var code = dlg.domNode.querySelector('.ConfirmCodeEntry');
	if (code && code.value.replace(/\s/g, '').toUpperCase() != String(code.getAttribute('data-code')).toUpperCase()) {
		code.focus();
		code.style.borderColor = 'red';
		return false;
	}
	var target = document.getElementById(dlg.TargetButton);
	if (target == null) {
		dlg.hide();
		return false;
	}
	var form = target.form;
	if (form) {
		var fields = dlg.domNode.querySelectorAll('input[name],select[name]');
		for (var i = 0; i < fields.length; i++) {
			var f = fields[i];
			if ((f.type == 'radio' || f.type == 'checkbox') && !f.checked) {
				continue;
			}
			setFormValue(form, f.tagName == 'SELECT' ? 'move_destination_id' : f.name, f.value);
		}
	}
	target.setAttribute('data-confirmed', '1');
	dlg.hide();
	target.click();
	return true;
}

/* Sets (adding a hidden input when needed) the value of a named field of a form. */
function setFormValue(form, name, value) {
	var fld = form.elements[name];
	if (fld == null || fld.length) {
		fld = document.createElement('INPUT');
		fld.type = 'hidden';
		fld.name = name;
		form.appendChild(fld);
	}
	fld.value = value;
}
