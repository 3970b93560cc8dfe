/*
 * sms.js - validates a text-message (SMS) number: the dialog IDDialogValidateSMS (SMSUtil) sends
 * a code to the number (JSONRequest SEND_SMS_VALIDATION) and checks the code the user types.
 */
var sSMSValidationCode = null;

function smsDialog() {
	return dijit.registry.byId('IDDialogValidateSMS');
}

/* True when the number in the field changed and is not empty; with showDialog, asks to validate it. */
function isSMSValidationRequired(id, showDialog) {
	var fld = document.getElementById(id);
	if (fld == null || fld.value.replace(/\s/g, '') === '') {
		return false;
	}
	var required = fld.value != fld.getAttribute('data-original-value') && fld.getAttribute('data-validated') != fld.value;
	if (required && showDialog) {
		showSMSValidationDialog();
	}
	return required;
}

function showSMSValidationDialog() {
	sSMSValidationCode = null;
	document.getElementById('IDValidateValue').value = '';
	document.getElementById('IDValidateOK').disabled = true;
	smsDialog().show();
	return false;
}

/* Sends the validation code to the number. */
function sendSMSValidation() {
	var phone = document.getElementById('IDsms_number').value;
	var xhr = new XMLHttpRequest();
	xhr.open('GET', 'json/SMS.html?request_number=SEND_SMS_VALIDATION&phone=' + encodeURIComponent(phone), true);
	xhr.onload = function () {
		var result;
		try {
			result = JSON.parse(xhr.responseText);
		} catch (e) {
			result = { result: -1, message: xhr.statusText };
		}
		if (result.result == 0 && result.validationCode != null) {
			sSMSValidationCode = String(result.validationCode);
			document.getElementById('IDValidateOK').disabled = false;
			document.getElementById('IDValidateValue').focus();
		} else {
			alert(result.message);
		}
	};
	xhr.send();
	return false;
}

/* Checks the code typed against the one sent. */
function checkSMSValidation() {
	var entry = document.getElementById('IDValidateValue');
	if (sSMSValidationCode == null || entry.value.replace(/\s/g, '') != sSMSValidationCode) {
		alert(entry.getAttribute('data-validation-error'));
		return false;
	}
	var fld = document.getElementById('IDsms_number');
	fld.setAttribute('data-validated', fld.value);
	smsDialog().hide();
	return true;
}
